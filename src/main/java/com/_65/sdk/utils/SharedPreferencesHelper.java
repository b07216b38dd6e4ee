/*
 * A singleton with no state of its own, created on first use. Each call opens the app-private
 * preferences file named by NAME through the given Context, so any Context of the app sees the
 * same values. The getters return "" until a login has been verified.
 */
package com._65.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the verified login: the back end's uid and the channel's user id. */
public class SharedPreferencesHelper {
	private static final String NAME = "_65sdk";
	private static SharedPreferencesHelper instance;

	public static SharedPreferencesHelper getInstance() {
		if (instance == null) {
			instance = new SharedPreferencesHelper();
		}
		return instance;
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getUserUId(Context context) {
		return preferences(context).getString("uid", "");
	}

	public void setUserUId(Context context, String uid) {
		// apply updates the in-memory values at once and writes to disk asynchronously, so a read
		// right after already sees the new uid.
		preferences(context).edit().putString("uid", uid).apply();
	}

	public String getUserChannelId(Context context) {
		return preferences(context).getString("channel_id", "");
	}

	public void setUserChannelId(Context context, String channelId) {
		preferences(context).edit().putString("channel_id", channelId).apply();
	}
}
