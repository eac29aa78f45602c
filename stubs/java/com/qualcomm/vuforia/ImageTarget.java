/*
 * Stand-in for Vuforia's image target (see Vuforia.java): a name and the size given in the
 * dataset XML, in scene units.
 */
package com.qualcomm.vuforia;

public class ImageTarget extends Trackable {
	private final Vec2F mSize;

	ImageTarget(String name, float width, float height) {
		super(name);
		mSize = new Vec2F(width, height);
	}

	public Vec2F getSize() {
		return mSize;
	}
}
