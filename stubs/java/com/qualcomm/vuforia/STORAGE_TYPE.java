/*
 * Stand-in for Vuforia's dataset storage types (see Vuforia.java): inside the app's assets, or
 * an absolute path.
 */
package com.qualcomm.vuforia;

public class STORAGE_TYPE {
	public static final int STORAGE_APPRESOURCE = 1;
	public static final int STORAGE_ABSOLUTE = 2;
}
