// Stand-in for the AdSense ad request spec of the ad view SDK (com.google.ads): keeps the values
// the game sets through chained setters; nothing reads them (there is no ad service to send them to).
package com.google.ads;

public class AdSenseSpec {
	public enum AdType {
		TEXT
	}

	private final String clientId;
	private String companyName;
	private String appName;
	private String keywords;
	private String channel;
	private AdType adType;
	private String colorBackground;
	private String colorText;
	private String colorLink;
	private String colorUrl;
	private String colorBorder;
	private boolean adTestEnabled;

	public AdSenseSpec(String clientId) {
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		this.keywords = keywords;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		this.channel = channel;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		this.adType = adType;
		return this;
	}

	public AdSenseSpec setColorBackground(String color) {
		this.colorBackground = color;
		return this;
	}

	public AdSenseSpec setColorText(String color) {
		this.colorText = color;
		return this;
	}

	public AdSenseSpec setColorLink(String color) {
		this.colorLink = color;
		return this;
	}

	public AdSenseSpec setColorUrl(String color) {
		this.colorUrl = color;
		return this;
	}

	public AdSenseSpec setColorBorder(String color) {
		this.colorBorder = color;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		this.adTestEnabled = adTestEnabled;
		return this;
	}
}
