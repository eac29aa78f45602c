package com.garrivio.android.framework.vuforia;

import com.qualcomm.vuforia.State;

/**
 * What VuforiaSession asks of its activity: set up, start, stop and tear down the trackers, and
 * hear when initialisation ends and of each frame. The do* methods return false on failure.
 */
public interface VuforiaControlListener {
	boolean doInitTrackers();

	boolean doLoadTrackersData();

	boolean doStartTrackers();

	boolean doStopTrackers();

	boolean doUnloadTrackersData();

	boolean doDeinitTrackers();

	/** Called on the main thread with null on success, else with the failure. */
	void onInitARDone(VuforiaException e);

	void onQCARUpdate(State state);
}
