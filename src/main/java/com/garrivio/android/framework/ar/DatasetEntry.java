package com.garrivio.android.framework.ar;

/**
 * Where a marker dataset's XML lies: inside the app's assets (embedded) or at an absolute path.
 */
public class DatasetEntry {
	private boolean embedded;
	private String path;

	public DatasetEntry(boolean embedded, String path) {
		this.embedded = embedded;
		this.path = path;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public String getPath() {
		return path;
	}
}
