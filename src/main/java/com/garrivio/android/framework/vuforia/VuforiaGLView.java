package com.garrivio.android.framework.vuforia;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES 2.0 surface the AR renderers draw on.
 */
public class VuforiaGLView extends GLSurfaceView {

	public VuforiaGLView(Context context) {
		super(context);
	}

	/**
	 * A translucent surface gets an alpha channel; depth and stencil are buffer sizes in bits.
	 */
	public void init(boolean translucent, int depth, int stencil) {
		if (translucent)
			getHolder().setFormat(PixelFormat.TRANSLUCENT);

		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
	}
}
