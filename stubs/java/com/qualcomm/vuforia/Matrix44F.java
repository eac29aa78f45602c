/*
 * Stand-in for Vuforia's 4x4 matrix (see Vuforia.java), in OpenGL's column-major order.
 */
package com.qualcomm.vuforia;

public class Matrix44F {
	private float[] mData = new float[16];

	public float[] getData() {
		return mData;
	}

	public void setData(float[] data) {
		mData = data;
	}
}
