/*
 * Wraps a single private SharedPreferences file with typed getters and setters. Every setter
 * commits synchronously. When a key is absent, the getters return 0, false or null. Because
 * resetting writes zeros rather than removing the keys, the values read afterwards match those of
 * a fresh install.
 */
package com.garrivio.android.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	
	/**
	 * 1000 × 60 × 3 = 180000 ms, which is three minutes.
	 */
	public static final int SETUP_CHECK_UPDATES_INTERVAL = 1000 * 60 * 3;
	
	private SharedPreferences mSharedPreferences;
	
	public Preferences(Context context) {
		mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Set media version.
	 */
	public void setMediaVersion(int version) {
		// commit writes to disk on the caller's thread. Its boolean result is ignored.
		mSharedPreferences.edit().putInt("setup_media_version", version).commit();
	}
	
	/**
	 * Get media version.
	 */
	public int getMediaVersion() {
		return mSharedPreferences.getInt("setup_media_version", 0);
	}
	
	/**
	 * Set media timestamp.
	 */
	public void setMediaTimestamp(long timestamp) {
		mSharedPreferences.edit().putLong("setup_media_timestamp", timestamp).commit();
	}
	
	/**
	 * Get media timestamp.
	 */
	public long getMediaTimestamp() {
		return mSharedPreferences.getLong("setup_media_timestamp", 0);
	}
	
	/**
	 * Set last check update timestamp.
	 */
	public void setLastCheckUpdate(long time) {
		mSharedPreferences.edit().putLong("setup_last_check_update", time).commit();
	}
	
	/**
	 * Get last check update timestamp.
	 */
	public long getLastCheckUpdate() {
		return mSharedPreferences.getLong("setup_last_check_update", 0);
	}
	
	/**
	 * Reset all setup information.
	 */
	public void resetAllSetupInformation() {
		// These are three separate commits, so the reset is not a single atomic write.
		setLastCheckUpdate(0);
		setMediaTimestamp(0);
		setMediaVersion(0);
	}
	
	public void setOneTimeAction(String action, boolean enable) {
		// The key is the prefix plus the action name. For example, "intro" becomes
		// "one_time_action_intro".
		mSharedPreferences.edit().putBoolean("one_time_action_" + action, enable).commit();
	}
	
	public boolean getOneTimeAction(String action) {
		return mSharedPreferences.getBoolean("one_time_action_" + action, false);
	}
	
	public void setActionValue(String key, String value) {
		// The key is stored exactly as given, in the same file as the setup_ and one_time_action_
		// keys, so callers must avoid those names.
		mSharedPreferences.edit().putString(key, value).commit();
	}
	
	public String getActionValue(String key) {
		return mSharedPreferences.getString(key, null);
	}
}
