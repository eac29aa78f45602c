package com.garrivio.android.framework.vuforia.entry;

import android.os.Bundle;

/**
 * A share target of a marker. Each subclass writes itself to a Bundle with its "type" and reads
 * itself back from one.
 */
public abstract class ShareEntry {
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public abstract String getTypeDescription();

	public abstract Bundle getBundle();

	public abstract ShareEntry fromBundle(Bundle bundle);
}
