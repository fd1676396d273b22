/*
 * Thin wrapper over FlurryAgent; each method forwards only while ENABLED is true. Activities call
 * start in onStart and stop in onStop to bracket a session.
 */
package com.zalretra.lightracer3dbasic;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class AppStatsMgr {
	public static final boolean ENABLED = true;
	public static final String EVENT_REFERRAL_SEARCH = "Referral Search - ";
	public static final String EVENT_UPSELL = "Upsell";
	
	public static void start(Context context) {
		if(ENABLED) {
			FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
		}
	}
	
	public static void stop(Context context) {
		if(ENABLED) {
			FlurryAgent.onEndSession(context);			
		}
	}
	
	/**
	 * The context argument is not passed on; only the event name reaches FlurryAgent.
	 */
	public static void doEvent(Context context, String event) {
		if(ENABLED) {
			FlurryAgent.onEvent(event);
		}
	}

}
