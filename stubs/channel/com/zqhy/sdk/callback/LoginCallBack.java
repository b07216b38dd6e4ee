/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.callback;

public interface LoginCallBack {
	void onLoginSuccess(String username, String token, int age, String realname, String sdk_custom_notice_message);

	void onLoginFailure(String fromString);

	void onLoginCancel();
}
