package com.garrivio.android.framework.vuforia;

import android.app.Activity;
import android.os.AsyncTask;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Vuforia;

/**
 * Runs Vuforia for an activity and drives its VuforiaControlListener: initAR initialises Vuforia,
 * the trackers and their data off the main thread and answers onInitARDone on it; startAR opens
 * the camera and starts the trackers; pauseAR and resumeAR stop and restart them; stopAR tears
 * everything down. Every frame is passed on through onQCARUpdate.
 */
public class VuforiaSession implements Vuforia.UpdateCallbackInterface {
	private VuforiaControlListener mSessionControl;
	private Activity mActivity;
	private int mCamera = CameraDevice.CAMERA.CAMERA_DEFAULT;
	// Set by startAR and cleared by stopAR, so resumeAR restarts only a started camera.
	private boolean mStarted;

	public VuforiaSession(VuforiaControlListener sessionControl) {
		mSessionControl = sessionControl;
	}

	public void initAR(Activity activity, int screenOrientation) {
		mActivity = activity;
		mActivity.setRequestedOrientation(screenOrientation);

		new AsyncTask<Void, Void, VuforiaException>() {

			@Override
			protected VuforiaException doInBackground(Void... params) {
				if (Vuforia.init(mActivity) < 100)
					return new VuforiaException("Failed to initialize Vuforia.");
				Vuforia.registerCallback(VuforiaSession.this);

				if (!mSessionControl.doInitTrackers())
					return new VuforiaException("Failed to initialize trackers.");
				if (!mSessionControl.doLoadTrackersData())
					return new VuforiaException("Failed to load tracker data.");
				return null;
			}

			@Override
			protected void onPostExecute(VuforiaException e) {
				mSessionControl.onInitARDone(e);
			}
		}.execute();
	}

	public void startAR(int camera) throws VuforiaException {
		mCamera = camera;

		if (!CameraDevice.getInstance().init(camera))
			throw new VuforiaException("Unable to open camera device: " + camera);
		if (!CameraDevice.getInstance().start())
			throw new VuforiaException("Unable to start camera device: " + camera);

		mStarted = true;
		mSessionControl.doStartTrackers();
	}

	public void stopAR() throws VuforiaException {
		if (mStarted)
			stopCamera();
		mStarted = false;

		boolean unloaded = mSessionControl.doUnloadTrackersData();
		boolean deinitialized = mSessionControl.doDeinitTrackers();
		Vuforia.deinit();

		if (!unloaded)
			throw new VuforiaException("Failed to unload trackers' data.");
		if (!deinitialized)
			throw new VuforiaException("Failed to deinitialize trackers.");
	}

	public void resumeAR() throws VuforiaException {
		Vuforia.onResume();

		if (mStarted)
			startAR(mCamera);
	}

	public void pauseAR() throws VuforiaException {
		if (mStarted)
			stopCamera();

		Vuforia.onPause();
	}

	private void stopCamera() {
		mSessionControl.doStopTrackers();
		CameraDevice.getInstance().stop();
		CameraDevice.getInstance().deinit();
	}

	/** Called by the renderer on the GL thread. */
	public void onSurfaceCreated() {
		Vuforia.onSurfaceCreated();
	}

	/** Called by the renderer on the GL thread. */
	public void onSurfaceChanged(int width, int height) {
		Vuforia.onSurfaceChanged(width, height);
	}

	@Override
	public void QCAR_onUpdate(State state) {
		mSessionControl.onQCARUpdate(state);
	}
}
