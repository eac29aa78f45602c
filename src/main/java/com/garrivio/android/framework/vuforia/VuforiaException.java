package com.garrivio.android.framework.vuforia;

/**
 * A failure of the Vuforia session; getString gives what went wrong.
 */
public class VuforiaException extends Exception {
	private static final long serialVersionUID = 1L;

	private String mString;

	public VuforiaException(String string) {
		super(string);
		mString = string;
	}

	public String getString() {
		return mString;
	}
}
