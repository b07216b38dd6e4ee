/*
 * Intended as the ReqTask delegate for login verification. It runs on the main thread and writes
 * through the _65SDK singleton, so _65SDK.init must already have supplied the Activity and
 * listener.
 */
package com._65.sdk.utils;

import android.app.Activity;
import android.util.Log;

import com._65.sdk._65SDK;

import org.json.JSONObject;

/**
 * Takes the back end's answer to the login verification: on success it stores the uid and the
 * channel's user id and reports the login (4, with the answer's data) to the game; otherwise
 * login failed (5).
 */
public class AsynTaskDelegateBase implements AsynTaskDelegate {
	@Override
	public void execute(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// Compared as text; optString turns a numeric 0 into "0", so both forms match, and a
			// missing code gives "" and falls through to failure.
			if ("0".equals(json.optString("code"))) {
				// getJSONObject and getString throw when data or uid is missing; the catch then
				// leads to the failure report.
				JSONObject data = json.getJSONObject("data");
				String uid = data.getString("uid");
				Activity context = _65SDK.getInstance().getContext();
				SharedPreferencesHelper.getInstance().setUserUId(context, uid);
				SharedPreferencesHelper.getInstance().setUserChannelId(context, data.optString("username"));
				_65SDK.getInstance().setUid(uid);
				_65SDK.getInstance().onLoginResult(4, data.toString());
				// Skips the failure report below; every other path ends in it.
				return;
			}
		} catch (Exception e) {
			// An empty body from a failed request doesn't parse and also ends here.
			Log.e("AsynTaskDelegateBase", "login verification answer: " + result, e);
		}
		_65SDK.getInstance().onLoginResult(5, "login failed");
	}
}
