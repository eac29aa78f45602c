/*
 * Stand-in for Vuforia's tracker (see Vuforia.java): started and stopped by the app.
 */
package com.qualcomm.vuforia;

public abstract class Tracker {
	private boolean mStarted;

	public synchronized boolean start() {
		mStarted = true;
		return true;
	}

	public synchronized void stop() {
		mStarted = false;
	}

	synchronized boolean isStarted() {
		return mStarted;
	}
}
