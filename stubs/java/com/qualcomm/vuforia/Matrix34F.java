/*
 * Stand-in for Vuforia's 3x4 pose matrix (see Vuforia.java): rotation and translation, row by
 * row, in camera space (x right, y down, z away from the camera).
 */
package com.qualcomm.vuforia;

public class Matrix34F {
	private float[] mData = new float[12];

	public float[] getData() {
		return mData;
	}

	public void setData(float[] data) {
		mData = data;
	}
}
