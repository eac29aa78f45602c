/*
 * Stand-in for Vuforia's engine hints (see Vuforia.java): the hint the app sets.
 */
package com.qualcomm.vuforia;

public class HINT {
	public static final int HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS = 0;
}
