/* Stand-in for the channel SDK (sign-in and billing service), written for this project from its callers; not the channel's code. */
package com.zqhy.sdk.ui;

import android.content.Context;

/** The channel's float window over the game; it keeps whether it is created and shown. */
public class FloatWindowManager {
	private static FloatWindowManager instance;
	private boolean created;
	private boolean shown;

	public static FloatWindowManager getInstance(Context context) {
		if (instance == null) {
			instance = new FloatWindowManager();
		}
		return instance;
	}

	public void createFloat() {
		created = true;
	}

	public void showFloat() {
		shown = created;
	}

	public void hideFloat() {
		shown = false;
	}

	public void destroyFloat(Context context) {
		created = false;
		shown = false;
	}

	public boolean isShown() {
		return shown;
	}
}
