// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): sends nothing anywhere,
// only logs each call at debug level.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context);
	}

	public static void onEvent(String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}
}
