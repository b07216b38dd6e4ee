/*
 * _65SDK hands each result unchanged to the listener passed to its init, and login verification
 * reports code 4 for success and 5 for failure.
 */
package com._65.sdk;

/** The game's listener: every result of the SDK, as a code and a message. */
public interface I65SDKListener {
	void onInitResult(int code, String msg);

	void onLoginResult(int code, String msg);

	void onPayResult(int code, String msg);

	void onLogoutResult(int code, String msg);

	void onSwitchAccount(int code, String msg);

	void onAntiAddiction(int code, String msg);
}
