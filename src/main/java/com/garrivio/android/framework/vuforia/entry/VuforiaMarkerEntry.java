/*
 * Holds the base state for a marker: its name, a processed flag and the list of share entries
 * offered for it. Subclasses supply the type description.
 */
package com.garrivio.android.framework.vuforia.entry;

import java.util.ArrayList;

public abstract class VuforiaMarkerEntry {
	private String name;
	private boolean process;
	private ArrayList<ShareEntry> shareEntries = new ArrayList<ShareEntry>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isProcessed() {
		return process;
	}

	public void setProcess(boolean process) {
		this.process = process;
	}

	public ArrayList<ShareEntry> getShareEntries() {
		return shareEntries;
	}

	/**
	 * Replaces the list reference itself. getShareEntries returns the live list, so edits a caller
	 * makes to it change this marker.
	 */
	public void setShareEntries(ArrayList<ShareEntry> shareEntries) {
		this.shareEntries = shareEntries;
	}

	public abstract String getTypeDescription();
}
