/*
 * Stand-in for Vuforia's renderer (see Vuforia.java). begin() makes the frame's State: while the
 * camera and the image tracker run, the target held before the camera (CameraDevice.showTarget),
 * when the active dataset has it, is found with a plain pose: facing the camera, unrotated,
 * centred, at twice its larger side from the camera. The stand-in camera has no picture, so
 * drawVideoBackground draws nothing.
 */
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

public final class Renderer {
	private static final Renderer sInstance = new Renderer();

	public static Renderer getInstance() {
		return sInstance;
	}

	public State begin() {
		List<TrackableResult> results = new ArrayList<TrackableResult>();
		ImageTracker tracker = (ImageTracker) TrackerManager.getInstance()
				.getTracker(ImageTracker.getClassType());
		String name = CameraDevice.getTargetInView();
		if (name != null && tracker != null && tracker.isStarted()
				&& CameraDevice.getInstance().isStarted() && tracker.getActiveDataSet() != null) {
			ImageTarget target = tracker.getActiveDataSet().findTarget(name);
			if (target != null) {
				float[] size = target.getSize().getData();
				Matrix34F pose = new Matrix34F();
				pose.setData(new float[] {
						1, 0, 0, 0,
						0, 1, 0, 0,
						0, 0, 1, 2 * Math.max(size[0], size[1]) });
				results.add(new TrackableResult(target, pose));
			}
		}
		State state = new State(results);
		Vuforia.UpdateCallbackInterface callback;
		synchronized (Vuforia.class) {
			callback = Vuforia.sCallback;
		}
		if (callback != null)
			callback.QCAR_onUpdate(state);
		return state;
	}

	public void drawVideoBackground() {
	}

	public void end() {
	}
}
