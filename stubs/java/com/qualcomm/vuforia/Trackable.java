/*
 * Stand-in for Vuforia's trackable (see Vuforia.java): a target known by its name.
 */
package com.qualcomm.vuforia;

public class Trackable {
	private final String mName;

	Trackable(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
