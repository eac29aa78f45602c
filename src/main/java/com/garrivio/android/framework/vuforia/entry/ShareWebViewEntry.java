/*
 * Carries a title and URL for showing a website and converts them to and from an Android Bundle
 * tagged with type "webview". The Bundle constructor and fromBundle read the "title" and "url"
 * keys that getBundle writes.
 */
package com.garrivio.android.framework.vuforia.entry;

import android.os.Bundle;

public class ShareWebViewEntry extends ShareEntry {
	private String url;

	public ShareWebViewEntry() {
		setTitle("Website");
	}

	public ShareWebViewEntry(Bundle bundle) {
		setTitle(bundle.getString("title"));
		setUrl(bundle.getString("url"));
	}

	@Override
	public String getTypeDescription() {
		return "WebView";
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("type", "webview");
		bundle.putString("title", getTitle());
		bundle.putString("url", url);
		return bundle;
	}

	@Override
	public ShareEntry fromBundle(Bundle bundle) {
		// Returns a fresh entry, so the receiver's own url and title are not touched.
		ShareWebViewEntry entry = new ShareWebViewEntry();
		entry.setTitle(bundle.getString("title"));
		entry.setUrl(bundle.getString("url"));
		return entry;
	}

}
