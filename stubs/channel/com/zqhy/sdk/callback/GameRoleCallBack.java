/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.callback;

public interface GameRoleCallBack {
	void reFreshOk();

	void reFreshFailure(String fromString);
}
