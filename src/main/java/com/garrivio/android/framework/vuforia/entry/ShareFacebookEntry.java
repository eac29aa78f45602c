/*
 * Carries a title, image path and text for a Facebook share and converts them to and from an
 * Android Bundle. getBundle tags the data with type "facebook", and the Bundle constructor and
 * fromBundle read back the same key names, so those names must match on both sides.
 */
package com.garrivio.android.framework.vuforia.entry;

import android.os.Bundle;

public class ShareFacebookEntry extends ShareEntry {
	private String imagePath;
	private String text;

	public ShareFacebookEntry() {
		setTitle("Facebook");
	}

	/**
	 * Skips the "Facebook" default, so a Bundle without "title" leaves the title null.
	 */
	public ShareFacebookEntry(Bundle bundle) {
		setTitle(bundle.getString("title"));
		setImagePath(bundle.getString("imagePath"));
		setText(bundle.getString("text"));
	}

	@Override
	public String getTypeDescription() {
		return "Share Image and Text via Facebook";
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
		bundle.putString("type", "facebook");
		bundle.putString("title", getTitle());
		bundle.putString("imagePath", imagePath);
		bundle.putString("text", text);
		return bundle;
	}

	@Override
	public ShareEntry fromBundle(Bundle bundle) {
		// Returns a new entry and leaves this one unchanged.
		ShareFacebookEntry entry = new ShareFacebookEntry();
		entry.setTitle(bundle.getString("title"));
		entry.setImagePath(bundle.getString("imagePath"));
		entry.setText(bundle.getString("text"));
		return entry;
	}

}
