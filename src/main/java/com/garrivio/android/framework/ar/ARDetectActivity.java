/*
 * Runs image-target detection with Vuforia on top of BaseActivity. onPostCreate asks the subclass
 * for a DatasetEntry. If there is none, the activity finishes. Otherwise it shows a splash view
 * and starts a VuforiaSession, with this activity as its listener. As that listener, the activity
 * supplies the tracker steps (the do* methods). When the session reports the result in
 * onInitARDone, the activity builds the GL view and renderer, replaces the splash with the UI
 * overlay, starts the camera and calls onARReady. The renderer reports detection, which toggles
 * the crosshair and is forwarded to the subclass hooks.
 */
package com.garrivio.android.framework.ar;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrivio.android.framework.BaseActivity;
import com.garrivio.android.framework.R;
import com.garrivio.android.framework.ar.renderer.ARDetectRenderer;
import com.garrivio.android.framework.vuforia.VuforiaControlListener;
import com.garrivio.android.framework.vuforia.VuforiaException;
import com.garrivio.android.framework.vuforia.VuforiaGLView;
import com.garrivio.android.framework.vuforia.VuforiaSession;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.HINT;
import com.qualcomm.vuforia.ImageTracker;
import com.qualcomm.vuforia.STORAGE_TYPE;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;

public abstract class ARDetectActivity extends BaseActivity 
	implements VuforiaControlListener, ARDetectRenderer.ARDetectListener {
	
	/**
	 * This is created only in startEngine. It stays null when there is no dataset entry.
	 */
	private VuforiaSession vuforiaAppSession;
	
	private DatasetEntry mDatasetEntry;
	private DataSet mDataset;
	
	/**
	 * This stays false until startAR succeeds. It gates tap-to-focus.
	 */
	private boolean mReady;
	
	/**
	 * This value is passed as HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, so only one target is tracked
	 * at a time.
	 */
	private static final int MAXIMUM_TARGETS_DETECTION = 1;
	
	// layout
	private FrameLayout mGLFrameLayout;
	private FrameLayout mUIFrameLayout;
	private View mSplashView;
	private View mUIView;
	
	protected ImageView mCrossHairImageView;
	
	private VuforiaGLView mGLView;
	private ARDetectRenderer mRenderer;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain both frames. The GL frame receives the GL view, and the UI frame
        // holds the splash and then the overlay.
        setContentView(R.layout.framework_activity_ar_video);
        
        mGLFrameLayout = (FrameLayout) findViewById(R.id.framework_activity_ar_video_opengl_frame_layout);
        mUIFrameLayout = (FrameLayout) findViewById(R.id.framework_activity_ar_video_ui_frame_layout);
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// This runs after the subclass's onCreate, so getDatasetEntry can rely on state set up
		// there.
		mDatasetEntry = getDatasetEntry();
		mReady = false;
		
		if (mDatasetEntry != null) {
			startEngine();
		}
		else {
			finish();
		}
	}
	
	protected View getSplashView() {
		// Subclasses can override this to show their own view while initAR runs.
		return LayoutInflater.from(mContext).inflate(R.layout.framework_activity_ar_video_splash, null);
	}
	protected View getUIView() {
		// An override should set mCrossHairImageView. If it is left null, the detection callbacks
		// skip the crosshair.
		View view = LayoutInflater.from(mContext).inflate(R.layout.framework_activity_ar_video_ui, null);
		
		mCrossHairImageView = (ImageView) view.findViewById(R.id.framework_activity_ar_video_ui_crosshair_imageview);
		
		return view;
	}
	
	/**
	 * Start app launching engine.
	 */
	private void startEngine() {
		mSplashView = getSplashView();
		mUIFrameLayout.addView(mSplashView);
		
		// The UI view is inflated now but attached only in onInitARDone.
		mUIView = getUIView();
		
		vuforiaAppSession = new VuforiaSession(this);
        // The outcome arrives through onInitARDone.
        vuforiaAppSession.initAR(this, getScreenOrientation());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the camera starts, taps do nothing. Afterwards, each ACTION_UP triggers one
		// autofocus pass.
		if (mReady) if (event.getAction() == MotionEvent.ACTION_UP) {
			CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        try {
			// A failure here is only logged, and the activity keeps running.
			vuforiaAppSession.resumeAR();
		}
		catch (VuforiaException e) {
			Log.e(mTAG, e.getString());
		}
        
        if (mGLView != null) {
            mGLView.setVisibility(View.VISIBLE);
            mGLView.onResume();
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
        // The order is the reverse of onResume: here the GL view pauses before Vuforia, while
        // onResume resumes Vuforia first.
        if (mGLView != null) {
            mGLView.setVisibility(View.INVISIBLE);
            mGLView.onPause();
        }

        try {
			vuforiaAppSession.pauseAR();
		}
		catch (VuforiaException e) {
			Log.e(mTAG, e.getString());
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (vuforiaAppSession != null) {
			try {
				vuforiaAppSession.stopAR();
			}
			catch (VuforiaException e) {
				Log.e(mTAG, e.getString());
			}
        }
        
        // This is only a request for garbage collection after the AR session stops.
        System.gc();
    }
	
	private void initApplicationAR() {
        // Uses a 16-bit depth buffer and no stencil buffer. Translucency follows
        // Vuforia.requiresAlpha.
        int depthSize = 16;
        int stencilSize = 0;
        boolean translucent = Vuforia.requiresAlpha();
        
        mGLView = new VuforiaGLView(this);
        mGLView.init(translucent, depthSize, stencilSize);
        mRenderer = new ARDetectRenderer(this);
        mGLView.setRenderer(mRenderer);
    }
	
	@Override
	public boolean doInitTrackers() {
		boolean result = true;
		
		TrackerManager tManager = TrackerManager.getInstance();
	    // initTracker returns null on failure. The boolean result is reported back to the session.
	    Tracker tracker = tManager.initTracker(ImageTracker.getClassType());
	    if (tracker == null)
	    {
	        Log.e(mTAG, "Failed to initialize ImageTracker.");
	        result = false;
	    }
	    
	    return result;
	}
	
	@Override
	public boolean doLoadTrackersData()
	{
	    TrackerManager tManager = TrackerManager.getInstance();
	    ImageTracker imageTracker = (ImageTracker) tManager.getTracker(
	        ImageTracker.getClassType());
	    if (imageTracker == null)
	    {
	        Log.e(mTAG, "Failed to load tracking data set because the ImageTracker has not"
	            + " been initialized.");
	        return false;
	    }
	    
	    // Create the data sets:
	    mDataset = imageTracker.createDataSet();
	    if (mDataset == null)
	    {
	        Log.e(mTAG, "Failed to create a new tracking data.");
	        return false;
	    }
	    
	    // Load the data sets:
	    if (!mDataset.load(mDatasetEntry.getPath(), mDatasetEntry.isEmbedded() ? STORAGE_TYPE.STORAGE_APPRESOURCE : STORAGE_TYPE.STORAGE_ABSOLUTE))
	    {
	        Log.e(mTAG, "Failed to load data set.");
	        return false;
	    }
	    
	    // Activate the data set:
	    if (!imageTracker.activateDataSet(mDataset))
	    {
	        Log.e(mTAG, "Failed to activate data set.");
	        return false;
	    }
	    
	    return true;
	}
	
	@Override
	public boolean doStartTrackers()
	{
	    // Indicate if the trackers were started correctly
	    boolean result = true;
	    
	    Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());
	    if(imageTracker != null) {
	        imageTracker.start();
	        // The hint is applied after the tracker starts.
	        Vuforia.setHint(HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, MAXIMUM_TARGETS_DETECTION);
	    }
	    else
	        result = false;
	    
	    return result;
	}
	
	@Override
	public boolean doStopTrackers()
	{
	    // Indicate if the trackers were stopped correctly
	    boolean result = true;
	    
	    Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());
	    if(imageTracker != null)
	        imageTracker.stop();
	    else
	        result = false;
	    
	    return result;
	}
	
	@Override
	public boolean doUnloadTrackersData()
	{
	    // Indicate if the trackers were unloaded correctly
	    boolean result = true;
	    
	    // Get the image tracker:
	    TrackerManager tManager = TrackerManager.getInstance();
	    ImageTracker imageTracker = (ImageTracker) tManager.getTracker(
	        ImageTracker.getClassType());
	    
	    if (imageTracker == null)
	    {
	        Log.e(mTAG, "Failed to destroy the tracking data set because the ImageTracker has not"
	                + " been initialized.");
	        result = false;
	    }
	    else if (mDataset != null)
	    {
	        // The dataset is deactivated only if it is the active one. If deactivation fails,
	        // destroy is skipped, but mDataset is still cleared below.
	        if (imageTracker.getActiveDataSet() == mDataset
	            && !imageTracker.deactivateDataSet(mDataset))
	        {
	            Log.e(mTAG, "Failed to destroy the tracking dataset because the data set "
	                + "could not be deactivated.");
	            result = false;
	        }
	        else if (!imageTracker.destroyDataSet(mDataset))
	        {
	            Log.e(mTAG, "Failed to destroy the tracking dataset.");
	            result = false;
	        }
	        
	        mDataset = null;
	    }
	    
	    return result;
	}
	
	@Override
	public boolean doDeinitTrackers()
	{
	    // Indicate if the trackers were deinitialized correctly
	    boolean result = true;
	    
	    TrackerManager tManager = TrackerManager.getInstance();
	    // The result is true whatever deinitTracker does.
	    tManager.deinitTracker(ImageTracker.getClassType());
	    
	    return result;
	}
	
	@Override
	public void onInitARDone(VuforiaException e) {
		if (e == null) {
			// The GL view exists only after initialisation succeeds, which is why onResume and
			// onPause check mGLView for null.
			initApplicationAR();
            mRenderer.mIsActive = true;
            
            mGLFrameLayout.addView(mGLView);
            // Removing all views drops the splash.
            mUIFrameLayout.removeAllViews();
            mUIFrameLayout.addView(mUIView);

            try {
                vuforiaAppSession.startAR(CameraDevice.CAMERA.CAMERA_DEFAULT);
                
                // API 14 and above use continuous autofocus. Older devices fall back to triggered
                // autofocus, which taps repeat through onTouchEvent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                	CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
                }
                else {
                	CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
                }
                
                // Set only once startAR succeeds. If startAR throws, the error is logged and, as
                // after an initialisation error, the activity closes.
                mReady = true;
                
                onARReady();
            }
            catch (VuforiaException ex) {
                Log.e(mTAG, ex.getString());
                finish();
            }
        }
        else {
        	Log.e(mTAG, e.getString());
        	finish();
        }
	}
	
	/**
	 * If getDatasetEntry returns null, the activity closes before the engine starts.
	 */
	protected abstract DatasetEntry getDatasetEntry();
	protected abstract int getScreenOrientation();
	protected abstract void onARReady();
	protected abstract void onARUndetectedMarker();
	protected abstract void onARDetectedMarker(String name);
	
	@Override
	public void onQCARUpdate(State state) {
		
	}
	
	@Override
	public void onUndetectedMarker() {
		// Checking the visibility first avoids posting a runnable on every report when nothing has
		// changed. The change itself is posted to the UI thread. When the marker is lost, the
		// crosshair is shown.
		if (mCrossHairImageView != null) if (mCrossHairImageView.getVisibility() != View.VISIBLE) {
			runOnUiThread(new Runnable() {
				public void run() {
					mCrossHairImageView.setVisibility(View.VISIBLE);
				}
			});
		}
		
		onARUndetectedMarker();
	}
	
	@Override
	public void onDetectedMarker(String name) {
		// When a marker is found, the crosshair is removed (GONE) and the marker's name is passed
		// to the subclass.
		if (mCrossHairImageView != null) if (mCrossHairImageView.getVisibility() != View.GONE) {
			runOnUiThread(new Runnable() {
				public void run() {
					mCrossHairImageView.setVisibility(View.GONE);
				}
			});
		}
		
		onARDetectedMarker(name);
	}
	
	@Override
	public void onClick(View view) {
		
	}
}
