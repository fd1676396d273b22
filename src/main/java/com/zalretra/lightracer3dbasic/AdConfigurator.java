/*
 * Builds a text-ad request with fixed identity, colours and test setting, then hands it to the
 * given ad view to display. Each call picks one keyword at random from KEYWORDS, so repeated calls
 * can target different terms.
 */
package com.zalretra.lightracer3dbasic;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.util.Random;

public class AdConfigurator {
	private static final String CHANNEL_ID = "YOUR_CHANNEL_ID";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	
	private static final String COMPANY_NAME = "Sample Studio Co";
	private static final String APP_NAME = "Light Racer 3D Basic";
	/**
	 * Keyword is drawn uniformly from these 13 entries; "android" appears twice, so it is chosen
	 * with probability 2/13 and every other entry with 1/13.
	 */
	private static final String[] KEYWORDS = {"light+racer+3d", "android", "android", "mobile+phone+games",
		"htc+phone", "games+puzzle", "puzzle+games", "mobile+games", "htc+smartphone", "htc+cell+phone",
		"htc+phones", "htc+mobile", "htc"};
	
	private static final String BG_COLOR = "#010101";
	private static final String TEXT_COLOR = "#FFFFFF";
	private static final String LINK_COLOR = "#FFFF74";
	private static final String URL_COLOR = "#FFFF74";
	private static final String BORDER_COLOR = "#010101";
	
	/**
	 * Passed to setAdTestEnabled; false requests live ads rather than test ads.
	 */
	private static final boolean TEST_MODE = false;
	
	public static final void configureAd(final GoogleAdView adView) {
        // A new Random is created on every call, and nextInt(KEYWORDS.length) yields an index from
        // 0 to 12.
        AdSenseSpec adSpec = new AdSenseSpec(CLIENT_ID).setCompanyName(COMPANY_NAME).
    	        setAppName(APP_NAME).
    	        setKeywords(KEYWORDS[new Random().nextInt(KEYWORDS.length)]).
    	        setChannel(CHANNEL_ID).setAdType(AdSenseSpec.AdType.TEXT).
    	        setColorBackground(BG_COLOR).
    	        setColorText(TEXT_COLOR).
    	        setColorLink(LINK_COLOR).
    	        setColorUrl(URL_COLOR).
    	        setColorBorder(BORDER_COLOR).
    	        setAdTestEnabled(TEST_MODE);

        adView.showAds(adSpec);
	}

}
