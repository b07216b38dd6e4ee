/*
 * Declares operations with no shared state or code; each channel supplies its own. The game can
 * ask isSupportMethod by method name before calling one.
 */
package com._65.sdk;

/** The user side of a channel adapter, as the game calls it. */
public abstract class _65UserAdapter {
	public abstract void login();

	public abstract void logout();

	public abstract boolean isSupportMethod(String methodName);

	public abstract void submitExtraData(UserExtraData extraData);

	public abstract String get65Uid();

	public abstract void exit();

	public abstract void queryAntiAddiction();

	public abstract void switchLogin();

	public abstract void hideSdkFloatWindow();

	public abstract void showSdkFloatWindow();
}
