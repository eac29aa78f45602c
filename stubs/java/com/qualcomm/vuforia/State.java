/*
 * Stand-in for Vuforia's frame state (see Vuforia.java): the trackables seen in one frame.
 */
package com.qualcomm.vuforia;

import java.util.List;

public class State {
	private final List<TrackableResult> mResults;

	State(List<TrackableResult> results) {
		mResults = results;
	}

	public int getNumTrackableResults() {
		return mResults.size();
	}

	public TrackableResult getTrackableResult(int index) {
		return mResults.get(index);
	}
}
