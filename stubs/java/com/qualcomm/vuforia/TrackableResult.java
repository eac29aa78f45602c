/*
 * Stand-in for Vuforia's trackable result (see Vuforia.java): a tracked target and its pose in
 * one frame.
 */
package com.qualcomm.vuforia;

public class TrackableResult {
	private final Trackable mTrackable;
	private final Matrix34F mPose;

	TrackableResult(Trackable trackable, Matrix34F pose) {
		mTrackable = trackable;
		mPose = pose;
	}

	public Trackable getTrackable() {
		return mTrackable;
	}

	public Matrix34F getPose() {
		return mPose;
	}
}
