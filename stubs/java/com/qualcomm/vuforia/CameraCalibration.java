/*
 * Stand-in for Vuforia's camera calibration (see CameraDevice.java): image size and focal
 * length in pixels; the principal point is the image centre.
 */
package com.qualcomm.vuforia;

public final class CameraCalibration {
	private final Vec2F mSize;
	private final Vec2F mFocalLength;

	CameraCalibration(float width, float height, float focalX, float focalY) {
		mSize = new Vec2F(width, height);
		mFocalLength = new Vec2F(focalX, focalY);
	}

	public Vec2F getSize() {
		return mSize;
	}

	public Vec2F getFocalLength() {
		return mFocalLength;
	}

	public Vec2F getPrincipalPoint() {
		return new Vec2F(mSize.getData()[0] / 2, mSize.getData()[1] / 2);
	}
}
