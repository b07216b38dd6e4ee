/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.callback;

public interface PayCallBack {
	void onPaySuccess(String fromString);

	void onPayFailure(String fromString);

	void onPayCancel();
}
