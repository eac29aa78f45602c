/*
 * Renders Vuforia's camera frame on a GL surface and reports tracking to an ARDetectListener once
 * per drawn frame.
 */
package com.garrivio.android.framework.ar.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Vuforia;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera frame and tells its listener, each frame, the name of the tracked target or
 * that none is tracked.
 */
public class ARDetectRenderer implements GLSurfaceView.Renderer {

	public interface ARDetectListener {
		void onDetectedMarker(String name);

		void onUndetectedMarker();
	}

	/**
	 * Set by the owner to start drawing; while false, each frame returns before Vuforia's begin,
	 * so the listener hears nothing.
	 */
	public boolean mIsActive = false;

	private ARDetectListener mListener;

	public ARDetectRenderer(ARDetectListener listener) {
		mListener = listener;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Vuforia.onSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Vuforia.onSurfaceChanged(width, height);
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!mIsActive)
			return;

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// begin and end bracket the frame; the state read between them holds this frame's
		// trackable results.
		State state = Renderer.getInstance().begin();
		Renderer.getInstance().drawVideoBackground();

		// With several targets tracked, only the first result's name is reported, and it is called
		// on the GL thread every frame, not only on change.
		if (state.getNumTrackableResults() > 0)
			mListener.onDetectedMarker(state.getTrackableResult(0).getTrackable().getName());
		else
			mListener.onUndetectedMarker();

		Renderer.getInstance().end();
	}
}
