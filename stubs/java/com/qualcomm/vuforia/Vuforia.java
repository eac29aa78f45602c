/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia, which no registry serves): written
 * from the app's calls, it keeps the engine's state for the other stand-in classes here. Init
 * always succeeds; the callback registered here is told of every frame Renderer.begin makes.
 */
package com.qualcomm.vuforia;

import android.app.Activity;
import android.content.res.AssetManager;

public final class Vuforia {

	public static final class HINT extends com.qualcomm.vuforia.HINT {
	}

	public interface UpdateCallbackInterface {
		void QCAR_onUpdate(State state);
	}

	static AssetManager sAssets;
	static boolean sInitialized;
	static UpdateCallbackInterface sCallback;

	private Vuforia() {
	}

	/** Returns 100 once initialised, as the engine reports its progress in percent. */
	public static synchronized int init(Activity activity) {
		sAssets = activity.getAssets();
		sInitialized = true;
		return 100;
	}

	public static synchronized void deinit() {
		sInitialized = false;
		sCallback = null;
	}

	/** Renderer.begin finds at most the one target before the camera, so the hint only answers. */
	public static boolean setHint(int hint, int value) {
		return hint == HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS && value >= 1;
	}

	/** The stand-in camera gives an opaque background, so no alpha surface is needed. */
	public static boolean requiresAlpha() {
		return false;
	}

	public static synchronized void registerCallback(UpdateCallbackInterface callback) {
		sCallback = callback;
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onSurfaceCreated() {
	}

	public static void onSurfaceChanged(int width, int height) {
	}
}
