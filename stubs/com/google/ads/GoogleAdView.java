// Stand-in for the AdSense ad view SDK (com.google.ads): a plain View that shows no ads, since no
// ad service is reachable here. Only the members the game calls are present.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GoogleAdView extends View {
	private static final String TAG = "GoogleAdView";

	public GoogleAdView(Context context) {
		super(context);
	}

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows nothing: there is no ad service.
	 */
	public void showAds(AdSenseSpec spec) {
		Log.d(TAG, "showAds: no ad service, nothing shown");
	}

	/**
	 * An empty ad takes no room unless the layout gives it an exact size (a plain View would fill
	 * all the room a wrap_content parent offers).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
