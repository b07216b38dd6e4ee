/*
 * A process-wide singleton that holds what init was given: the game's Activity, its params and its
 * listener. Results from adapters and verification helpers pass through the on*Result methods
 * unchanged to that listener. Lifecycle calls go to the optional IActivityCallback, together with
 * the stored Activity. AsynTaskDelegateBase, ParamsUtil and _65SDKAdapter2 all reach the Activity
 * and params through getInstance, so init has to run before any of them.
 */
package com._65.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/** The game's entry to the SDK: its params, its listener, and its Activity's lifecycle. */
public class _65SDK {
	/**
	 * Created by the first getInstance call; every later call returns the same object, so state
	 * set by init is shared everywhere.
	 */
	private static _65SDK instance;
	/**
	 * The Activity from init; helpers also use it as the Context for SharedPreferencesHelper.
	 */
	private Activity context;
	private SDKParams sdkParams;
	private I65SDKListener listener;
	private IActivityCallback activityCallback;
	/**
	 * Held in memory only; AsynTaskDelegateBase sets it and also persists the same value through
	 * SharedPreferencesHelper.
	 */
	private String uid;

	public static _65SDK getInstance() {
		if (instance == null) {
			instance = new _65SDK();
		}
		return instance;
	}

	/**
	 * Each call replaces all three values; the result methods call the stored listener without a
	 * check, so init must come before any of them.
	 */
	public void init(Activity context, SDKParams params, I65SDKListener listener) {
		this.context = context;
		this.sdkParams = params;
		this.listener = listener;
	}

	public Activity getContext() {
		return context;
	}

	public SDKParams getSDKParams() {
		return sdkParams;
	}

	/** The uid that the back end gave the verified login. */
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setActivityCallback(IActivityCallback callback) {
		this.activityCallback = callback;
	}

	/**
	 * Each result method forwards code and message as they are, for example onLoginResult(4, data)
	 * from a verified login.
	 */
	public void onInitResult(int code, String msg) {
		listener.onInitResult(code, msg);
	}

	public void onLoginResult(int code, String msg) {
		listener.onLoginResult(code, msg);
	}

	public void onPayResult(int code, String msg) {
		listener.onPayResult(code, msg);
	}

	public void onLogoutResult(int code, String msg) {
		listener.onLogoutResult(code, msg);
	}

	public void onSwitchAccount(int code, String msg) {
		listener.onSwitchAccount(code, msg);
	}

	public void onAntiAddiction(int code, String msg) {
		listener.onAntiAddiction(code, msg);
	}

	/**
	 * Each lifecycle method does nothing until setActivityCallback has been called, so events
	 * before then are dropped, not queued.
	 */
	public void onCreate(Bundle bundle) {
		if (activityCallback != null) activityCallback.onCreate(bundle, context);
	}

	public void onStart() {
		if (activityCallback != null) activityCallback.onStart(context);
	}

	public void onRestart() {
		if (activityCallback != null) activityCallback.onRestart(context);
	}

	public void onResume() {
		if (activityCallback != null) activityCallback.onResume(context);
	}

	public void onPause() {
		if (activityCallback != null) activityCallback.onPause(context);
	}

	public void onStop() {
		if (activityCallback != null) activityCallback.onStop(context);
	}

	public void onDestroy() {
		if (activityCallback != null) activityCallback.onDestroy(context);
	}

	public void onNewIntent(Intent intent) {
		if (activityCallback != null) activityCallback.onNewIntent(intent, context);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (activityCallback != null) activityCallback.onActivityResult(requestCode, resultCode, data, context);
	}

	public void onBackPressed() {
		if (activityCallback != null) activityCallback.onBackPressed(context);
	}

	public void onConfigurationChanged(Configuration configuration) {
		if (activityCallback != null) activityCallback.onConfigurationChanged(configuration, context);
	}
}
