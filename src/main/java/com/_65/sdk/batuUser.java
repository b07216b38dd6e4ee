/*
 * Forwards each user-facing _65UserAdapter call to the batuSDK singleton.
 */
package com._65.sdk;

import android.app.Activity;

import com._65.sdk.utils.Arrays;

public class batuUser extends _65UserAdapter
{
    /**
     * isSupportMethod answers only from this list, so exit, switchLogin and the other forwarded
     * calls are not listed even though they are overridden.
     */
    private String[] supportedMethods = {"login", "logout", "submitExtraData"};
    private Activity context;

    /**
     * Initializes the vendor SDK as soon as the adapter is built, through the two-argument initSDK
     * with the params that _65SDK holds.
     */
    public batuUser(Activity context)
    {
        this.context = context;
        batuSDK.getInstance().initSDK(this.context, _65SDK.getInstance().getSDKParams());
    }

    @Override
    public void login()
    {
        batuSDK.getInstance().login(context);
    }


    @Override
    public void logout()
    {
        batuSDK.getInstance().logout(this.context);
    }


    @Override
    public boolean isSupportMethod(String methodName)
    {
        return Arrays.contain(supportedMethods, methodName);
    }


    @Override
    public void submitExtraData(UserExtraData extraData)
    {
        batuSDK.getInstance().submitExtraData(extraData);
    }

	@Override
	public String get65Uid() {
		return batuSDK.getInstance().get65Uid();
	}

	@Override
	public void exit() {
		batuSDK.getInstance().exit();
	}

	@Override
	public void queryAntiAddiction() {
		batuSDK.getInstance().onAntiAddiction();
	}

	@Override
	public void switchLogin()
	{
		batuSDK.getInstance().switchLogin();
	}

	@Override
	public void hideSdkFloatWindow()
	{
		batuSDK.getInstance().hideSdkFloatWindow();
	}

	@Override
	public void showSdkFloatWindow()
	{
		batuSDK.getInstance().showSdkFloatWindow();
	}
}
