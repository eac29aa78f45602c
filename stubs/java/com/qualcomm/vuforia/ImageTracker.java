/*
 * Stand-in for Vuforia's image tracker (see Vuforia.java): makes datasets and keeps the one
 * that is active; Renderer.begin finds targets only in that one.
 */
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

public class ImageTracker extends Tracker {
	private final List<DataSet> mDataSets = new ArrayList<DataSet>();
	private DataSet mActiveDataSet;

	public static int getClassType() {
		return 1;
	}

	public synchronized DataSet createDataSet() {
		DataSet dataSet = new DataSet();
		mDataSets.add(dataSet);
		return dataSet;
	}

	/** Fails for a dataset this tracker did not make or that is still active. */
	public synchronized boolean destroyDataSet(DataSet dataSet) {
		return dataSet != mActiveDataSet && mDataSets.remove(dataSet);
	}

	/** Only a loaded dataset of this tracker can be activated, and only one at a time. */
	public synchronized boolean activateDataSet(DataSet dataSet) {
		if (mActiveDataSet != null || !mDataSets.contains(dataSet) || !dataSet.isLoaded())
			return false;
		mActiveDataSet = dataSet;
		return true;
	}

	public synchronized boolean deactivateDataSet(DataSet dataSet) {
		if (dataSet != mActiveDataSet)
			return false;
		mActiveDataSet = null;
		return true;
	}

	public synchronized DataSet getActiveDataSet() {
		return mActiveDataSet;
	}
}
