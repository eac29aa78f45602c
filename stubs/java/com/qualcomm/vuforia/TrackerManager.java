/*
 * Stand-in for Vuforia's tracker manager (see Vuforia.java): holds the image tracker once it
 * is initialised, which needs Vuforia initialised.
 */
package com.qualcomm.vuforia;

public final class TrackerManager {
	private static final TrackerManager sInstance = new TrackerManager();

	private ImageTracker mImageTracker;

	public static TrackerManager getInstance() {
		return sInstance;
	}

	public synchronized Tracker initTracker(int type) {
		if (!Vuforia.sInitialized || type != ImageTracker.getClassType())
			return null;
		if (mImageTracker == null)
			mImageTracker = new ImageTracker();
		return mImageTracker;
	}

	public synchronized Tracker getTracker(int type) {
		return type == ImageTracker.getClassType() ? mImageTracker : null;
	}

	public synchronized boolean deinitTracker(int type) {
		if (mImageTracker == null || type != ImageTracker.getClassType())
			return false;
		mImageTracker = null;
		return true;
	}
}
