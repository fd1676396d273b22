// Stand-in for the haptics SDK's helper (com.dortara.android.VibeSystem): plays named patterns of
// {wait, ms, wait, ms, ...} through android.os.Vibrator. The vendor's IVT effect files are not
// interpreted, so effects that exist only in an IVT file are unknown here.
package com.dortara.android;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import java.util.HashMap;

@SuppressWarnings("deprecation") // Vibrator.vibrate(long[], int) and VIBRATOR_SERVICE: the plain calls for old API levels
public class VibeSystem {
	private static final String TAG = "VibeSystem";

	/** playEffect result: played. */
	public static final int SUCCESS = 0;
	/** playEffect result: no effect of that name. */
	public static final int ERROR_UNKNOWN_EFFECT = -1;
	/** playEffect result: no vibrator (not created, destroyed, or none on this device). */
	public static final int ERROR_NO_VIBRATOR = -2;

	private final HashMap<String, long[]> patterns = new HashMap<String, long[]>();
	private Vibrator vibrator;

	public VibeSystem() {
	}

	public synchronized void onCreate(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** No vendor haptics hardware is known here. */
	public boolean isGalaxy() {
		return false;
	}

	/**
	 * Takes an IVT effect set in the vendor's format. It is not interpreted, so it adds no
	 * playable effects; patterns set by name are kept.
	 */
	public synchronized void setEffects(byte[] ivt) {
		Log.d(TAG, "IVT effect set not interpreted (" + (ivt == null ? 0 : ivt.length) + " bytes)");
	}

	/**
	 * Adds (or replaces) named patterns: patterns[i] is played for names[i]. Each pattern is
	 * {wait, ms, wait, ms, ...} as android.os.Vibrator takes it. The arrays are copied.
	 */
	public synchronized void setEffects(long[][] patterns, String[] names) {
		int count = Math.min(patterns.length, names.length);
		for (int i = 0; i < count; i++) {
			if (names[i] != null && patterns[i] != null)
				this.patterns.put(names[i], patterns[i].clone());
		}
	}

	/**
	 * Plays the named pattern once. Returns SUCCESS, or a negative error: ERROR_UNKNOWN_EFFECT
	 * for a name with no pattern, ERROR_NO_VIBRATOR when there is nothing to play it on.
	 */
	public synchronized int playEffect(String name) {
		long[] pattern = patterns.get(name);
		if (pattern == null)
			return ERROR_UNKNOWN_EFFECT;
		if (vibrator == null)
			return ERROR_NO_VIBRATOR;
		vibrator.vibrate(pattern, -1);
		return SUCCESS;
	}

	/** Stops a vibration still running when the activity leaves the screen. */
	public synchronized void onPause(Context context) {
		if (vibrator != null)
			vibrator.cancel();
	}

	public synchronized void onResume(Context context) {
	}

	/** Stops any vibration and lets go of the vibrator; later effects report ERROR_NO_VIBRATOR. */
	public synchronized void onDestroy(Context context) {
		if (vibrator != null)
			vibrator.cancel();
		vibrator = null;
	}
}
