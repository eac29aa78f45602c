/*
 * Carries a title, image path and text for a Twitter share and converts them to and from an
 * Android Bundle. getBundle stores type "twitter" alongside the three fields, and the Bundle
 * constructor and fromBundle read them back under the same key names.
 */
package com.garrivio.android.framework.vuforia.entry;

import android.os.Bundle;

public class ShareTwitterEntry extends ShareEntry {
	private String imagePath;
	private String text;

	public ShareTwitterEntry() {
		setTitle("Twitter");
	}

	/**
	 * Unlike the no-argument constructor, this sets no "Twitter" default, so any missing key gives
	 * a null field.
	 */
	public ShareTwitterEntry(Bundle bundle) {
		setTitle(bundle.getString("title"));
		setImagePath(bundle.getString("imagePath"));
		setText(bundle.getString("text"));
	}

	@Override
	public String getTypeDescription() {
		return "Share Image and Text via Twitter";
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("type", "twitter");
		bundle.putString("title", getTitle());
		bundle.putString("imagePath", imagePath);
		bundle.putString("text", text);
		return bundle;
	}

	@Override
	public ShareEntry fromBundle(Bundle bundle) {
		// The no-argument constructor's "Twitter" title is replaced by the Bundle's title, even
		// when that is null.
		ShareTwitterEntry entry = new ShareTwitterEntry();
		entry.setTitle(bundle.getString("title"));
		entry.setImagePath(bundle.getString("imagePath"));
		entry.setText(bundle.getString("text"));
		return entry;
	}

}
