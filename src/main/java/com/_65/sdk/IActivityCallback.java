/*
 * Each method mirrors one Activity lifecycle event. _65SDK calls it only after setActivityCallback
 * has set an implementation. It passes the Activity stored by init as the last argument, so the
 * implementation sees that Activity, not whichever one triggered the event.
 */
package com._65.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/** The game's Activity lifecycle, as _65SDK forwards it to the adapter. */
public interface IActivityCallback {
	void onCreate(Bundle bundle, Activity context);

	void onStart(Activity context);

	void onRestart(Activity context);

	void onResume(Activity context);

	void onPause(Activity context);

	void onStop(Activity context);

	void onDestroy(Activity context);

	void onNewIntent(Intent intent, Activity context);

	void onActivityResult(int requestCode, int resultCode, Intent data, Activity context);

	void onBackPressed(Activity context);

	void onConfigurationChanged(Configuration configuration, Activity context);
}
