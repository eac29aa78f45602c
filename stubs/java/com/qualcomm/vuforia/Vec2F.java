/*
 * Stand-in for Vuforia's two-float vector (see Vuforia.java).
 */
package com.qualcomm.vuforia;

public class Vec2F {
	private float[] mData = new float[2];

	public Vec2F() {
	}

	public Vec2F(float x, float y) {
		mData[0] = x;
		mData[1] = y;
	}

	public float[] getData() {
		return mData;
	}

	public void setData(float[] data) {
		mData = data;
	}
}
