/*
 * The shared base that each channel adapter extends. initSDK reads the common keys, records the
 * screen orientation, then calls the subclass's parseSDKParams and initSDK(context) in that order,
 * so subclasses can rely on these fields. subRoleMsg builds a form from the role data and the
 * stored uid, and posts it with ReqTask to roleUrl; the answer is only logged.
 */
package com._65.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import com._65.sdk.utils.AsynTaskDelegate;
import com._65.sdk.utils.ReqTask;
import com._65.sdk.utils.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

/** The base of a channel adapter: the common SDK params and the role report to the back end. */
public abstract class _65SDKAdapter2 {
	/** The API version in the back end's paths. */
	public static String cver = "v1";

	protected String loginUrl;
	protected String gid;
	protected String ctype;
	protected boolean isLandscape;
	private String roleUrl;

	/**
	 * A missing key leaves the matching field null; nothing here checks for it.
	 */
	public void initSDK(Activity context, SDKParams params) {
		loginUrl = params.getString("loginUrl");
		roleUrl = params.getString("roleUrl");
		gid = params.getString("gid");
		ctype = params.getString("ctype");
		// Read once at init, so a later rotation doesn't update it.
		isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Runs after the common fields are set, and before the subclass's own initSDK.
		parseSDKParams(params);
		initSDK(context);
	}

	/** Reports the role data to the back end. */
	public void subRoleMsg(UserExtraData extraData) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("gid", gid);
		map.put("ctype", ctype);
		// Read from preferences, so it is "" when no login has been verified yet.
		map.put("uid", SharedPreferencesHelper.getInstance().getUserUId(_65SDK.getInstance().getContext()));
		map.put("dataType", extraData.getDataType() + "");
		map.put("roleid", extraData.getRoleID());
		map.put("rolename", extraData.getRoleName());
		map.put("rolelevel", extraData.getRoleLevel());
		// With serverID 12 the form carries "12"; with serverID 0 and serverIDStr "s1" it carries
		// "s1".
		map.put("serverid", extraData.getServerID() != 0 ? extraData.getServerID() + "" : extraData.getServerIDStr());
		map.put("servername", extraData.getServerName());
		// The answer is only logged; a failed request logs "" because ReqTask passes that on
		// error.
		new ReqTask(new AsynTaskDelegate() {
			@Override
			public void execute(String result) {
				Log.d("_65SDK", "role report: " + result);
			}
		}, map, roleUrl).execute();
	}

	public abstract void login(Activity context);

	public abstract void logout(Activity activity);

	public abstract void pay(Activity context, PayParams params);

	public abstract void exit();

	public abstract void switchLogin();

	public abstract void submitExtraData(UserExtraData extraData);

	public abstract void showSdkFloatWindow();

	public abstract void hideSdkFloatWindow();

	public abstract void onAntiAddiction();

	protected abstract void parseSDKParams(SDKParams params);

	protected abstract void initSDK(Activity context);
}
