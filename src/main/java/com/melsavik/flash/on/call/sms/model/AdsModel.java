/*
 * Holds an ad's image URL and app URL as two string properties with plain getters and setters.
 */
package com.melsavik.flash.on.call.sms.model;

public class AdsModel {

	private String imageUrl;
	private String urlApp;

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrlApp() {
		return urlApp;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrlApp(String urlApp) {
		this.urlApp = urlApp;
	}

}
