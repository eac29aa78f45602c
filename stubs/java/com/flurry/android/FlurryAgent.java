/*
 * Stand-in for the Flurry analytics service (its served versions lack
 * onStartSession(Context, String)). It keeps the open session and logs each event with its
 * parameters under the tag "FlurryAgent", so a run shows what the app reported.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static String apiKey;
	private static int openSessions;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		openSessions++;
		Log.i(TAG, "session started: " + key);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0 && --openSessions == 0) {
			Log.i(TAG, "session ended: " + apiKey);
			apiKey = null;
		}
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters)
				+ (apiKey == null ? " (no session)" : ""));
	}
}
