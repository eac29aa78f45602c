/*
 * Stand-in for Vuforia's camera (see Vuforia.java). It has no picture: what it sees is the
 * image target named by showTarget, until hideTarget, for runs and tests. Its calibration is a
 * fixed 640x480 pinhole camera with about 60 degrees of horizontal view.
 */
package com.qualcomm.vuforia;

public final class CameraDevice {

	public static final class CAMERA {
		public static final int CAMERA_DEFAULT = 0;
	}

	public static final class FOCUS_MODE {
		public static final int FOCUS_MODE_TRIGGERAUTO = 1;
		public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
	}

	private static final CameraDevice sInstance = new CameraDevice();
	private static String sTargetInView;

	private boolean mOpen;
	private boolean mStarted;
	private final CameraCalibration mCalibration = new CameraCalibration(640, 480, 554, 554);

	public static CameraDevice getInstance() {
		return sInstance;
	}

	/** Puts the image target with this name in front of the camera. */
	public static synchronized void showTarget(String name) {
		sTargetInView = name;
	}

	/** Takes the target away: the camera sees no target. */
	public static synchronized void hideTarget() {
		sTargetInView = null;
	}

	static synchronized String getTargetInView() {
		return sTargetInView;
	}

	public synchronized boolean init(int camera) {
		mOpen = Vuforia.sInitialized && camera == CAMERA.CAMERA_DEFAULT;
		return mOpen;
	}

	public synchronized boolean deinit() {
		mStarted = false;
		mOpen = false;
		return true;
	}

	public synchronized boolean start() {
		mStarted = mOpen;
		return mStarted;
	}

	public synchronized boolean stop() {
		boolean wasStarted = mStarted;
		mStarted = false;
		return wasStarted;
	}

	synchronized boolean isStarted() {
		return mStarted;
	}

	public synchronized boolean setFocusMode(int focusMode) {
		return mOpen;
	}

	public CameraCalibration getCameraCalibration() {
		return mCalibration;
	}
}
