/*
 * Runs a Vuforia image-tracking session and plays a video when a configured marker is recognised,
 * either on the marker in the camera view or in a fullscreen player. onPostCreate reads the
 * subclass configuration and, if the marker file exists, startEngine shows a splash view, creates
 * the session with this activity as its control listener, loads textures, parses the marker JSON
 * asynchronously and creates the video helper. Once initialisation succeeds, onInitARDone builds
 * the GL view and renderer, replaces the splash with the UI view, starts the camera and calls
 * onARReady. Recognition callbacks then pick the matching marker entry, and a per-entry processed
 * flag stops it from being handled again until tracking is lost or the activity resumes.
 */
package com.garrivio.android.framework.ar;

import android.content.Intent;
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
import com.garrivio.android.framework.ar.renderer.ARVideoRenderer;
import com.garrivio.android.framework.vuforia.FileUtility;
import com.garrivio.android.framework.vuforia.Texture;
import com.garrivio.android.framework.vuforia.VuforiaControlListener;
import com.garrivio.android.framework.vuforia.VuforiaException;
import com.garrivio.android.framework.vuforia.VuforiaGLView;
import com.garrivio.android.framework.vuforia.VuforiaSession;
import com.garrivio.android.framework.vuforia.entry.ShareEntry;
import com.garrivio.android.framework.vuforia.entry.ShareFacebookEntry;
import com.garrivio.android.framework.vuforia.entry.ShareTwitterEntry;
import com.garrivio.android.framework.vuforia.entry.ShareWebViewEntry;
import com.garrivio.android.framework.vuforia.entry.VuforiaMarkerEntry;
import com.garrivio.android.framework.vuforia.entry.VuforiaVideoMarkerEntry;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.ImageTracker;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses provide the dataset, the marker configuration file, the orientation and the
 * fullscreen choice, and receive the ready, re-setup and fullscreen callbacks.
 */
public abstract class ARVideoActivity extends BaseActivity
        implements
        VuforiaControlListener,
        ARVideoRenderer.VideoPlaybackListener {
    
    /**
     * Passed as the simultaneous image target hint in doStartTrackers, so at most one target is
     * tracked at a time; onTouchEvent only tests target index 0 to match.
     */
    private static final int MAXIMUM_TARGETS_DETECTION = 1;
    
    /**
     * Cached in onPostCreate. When true, fullscreen playback goes to
     * onRequestFullscreenVideoPlayer instead of starting ARVideoFullscreenActivity.
     */
    private boolean mIsHandleExternalFullscreenVideoPlayer;
    
    private DatasetEntry mDatasetEntry;
    /**
     * Created and activated in doLoadTrackersData and kept so doUnloadTrackersData can deactivate
     * and destroy the same data set.
     */
    private DataSet mDataset;
    private File mMarkersConfigFile;
    /**
     * Filled on the completion callback of the asynchronous file load, so it stays empty until the
     * JSON has been parsed; only video entries are ever added.
     */
    private ArrayList<VuforiaMarkerEntry> mMarkerEntries;
    
    /**
     * Loaded once in startEngine, handed to the renderer in initApplicationAR and dropped in
     * onDestroy.
     */
    private Vector<Texture> mTextures;

    private VuforiaSession vuforiaAppSession;
    /**
     * The GL view and renderer stay null until onInitARDone succeeds; onResume and onPause check
     * mGLView for that reason.
     */
    private VuforiaGLView mGLView;
    private ARVideoRenderer mRenderer;

    private View mSplashView;
    private View mUIView;

    /**
     * Set by getUIView; hidden while a target is tracked and shown again when tracking is lost. An
     * override of getUIView that does not set it leaves it null, which the tracking callbacks
     * tolerate.
     */
    protected ImageView mCrossHairImageView;
    
    private FrameLayout mGLFrameLayout;
    private FrameLayout mUIFrameLayout;

    private ARVideoPlayerHelper mVideoPlayerHelper;

    /**
     * Becomes true only after the camera has started, and guards onTouchEvent, which uses
     * mRenderer and the camera device.
     */
    private boolean mReady;
    
    protected abstract boolean isHandleExternalFullscreenVideoPlayer();
    
    protected abstract DatasetEntry getDatasetEntry();
    
    protected abstract File getDatasetConfigFile();
    
    protected abstract int getScreenOrientation();
    
    /**
     * Called once, after startAR succeeds and focus mode is set.
     */
    protected abstract void onARReady();
    
    /**
     * Called when the marker configuration file is missing, after the stored setup information has
     * been reset; the engine is not started in that case.
     */
    protected abstract void onRequestResetupApplication();
    
    /**
     * Used instead of ARVideoFullscreenActivity when isHandleExternalFullscreenVideoPlayer
     * returned true; the AR session is already paused when this is called.
     */
    protected abstract void onRequestFullscreenVideoPlayer(VuforiaVideoMarkerEntry entry);
    
    /**
     * Inflates the activity layout and keeps its two frames: the OpenGL frame later receives the
     * camera view and the UI frame holds the splash and then the UI view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.framework_activity_ar_video);
        
        mGLFrameLayout = (FrameLayout) findViewById(R.id.framework_activity_ar_video_opengl_frame_layout);
        mUIFrameLayout = (FrameLayout) findViewById(R.id.framework_activity_ar_video_ui_frame_layout);
    }

    /**
     * Subclass hooks are read once here, after onCreate. Both the dataset entry and the config
     * file must be non-null, otherwise the activity finishes without starting anything.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        mIsHandleExternalFullscreenVideoPlayer = isHandleExternalFullscreenVideoPlayer();
        mDatasetEntry = getDatasetEntry();
        mMarkersConfigFile = getDatasetConfigFile();
        mReady = false;
        
        if(mDatasetEntry != null && mMarkersConfigFile != null) {
            if(!mMarkersConfigFile.exists()) {
                Log.e(mTAG, "[File not found] Dataset / Marker Configuration");
                // Because startEngine is not run on this path, no session, helper or marker list
                // exists, and the lifecycle methods see null fields.
                mPreferences.resetAllSetupInformation();
                onRequestResetupApplication();
            } else {
                startEngine();
            }
        } else {
            Log.e(mTAG, "[Null] Dataset / Marker Configuration");
            finish();
        }
    }
    
    /**
     * Overridable; the view is inflated without a parent so startEngine can add it to the UI frame
     * itself.
     */
    protected View getSplashView() {
        return LayoutInflater.from(mContext)
                .inflate(R.layout.framework_activity_ar_video_splash, null);
    }
    
    /**
     * Overrides that still want the crosshair behaviour must assign mCrossHairImageView
     * themselves.
     */
    protected View getUIView() {
        View view = LayoutInflater.from(mContext)
            .inflate(R.layout.framework_activity_ar_video_ui, null);
        
        mCrossHairImageView = (ImageView) view.findViewById(
            R.id.framework_activity_ar_video_ui_crosshair_imageview);
        
        return view;
    }
    
    /**
     * Order matters: the splash is visible while initialising, the UI view is only inflated here
     * and attached later by onInitARDone, and the textures and video helper must exist before
     * onInitARDone passes them to the renderer.
     */
    private void startEngine() {
        // Add Splash View
        mSplashView = getSplashView();
        // removeAllViews in onInitARDone later takes this splash out again.
        mUIFrameLayout.addView(mSplashView);
        
        // Add UI View
        mUIView = getUIView();
        
        // Initialize Session
        vuforiaAppSession = new VuforiaSession(this);
        vuforiaAppSession.initAR(this, getScreenOrientation());
        
        mTextures = loadTextures();
        
        // Loading Markers
        mMarkerEntries = new ArrayList<VuforiaMarkerEntry>();
        
        // The load runs asynchronously, so startEngine returns before any marker is known;
        // onRequestMarkerContent finds nothing to match until onCompleted has run.
        FileUtility.loadContentFileAsync(
            mMarkersConfigFile, new FileUtility.FileUtilityListener() {

                @Override
                public void onStarted() {
                    // Nothing Yet
                }

                @Override
                public void onFailed(String reason) {
                    // A failed load is only logged, leaving mMarkerEntries empty.
                    Log.e(mTAG, reason);
                }

                @Override
                public void onCompleted(String message) {
                    try {
                        // Only the first element of the top-level array is read, so the expected
                        // shape is
                        // [{"markers":[{"type":"video","name":"poster","video":"clips/a.mp4"}]}];
                        // further elements are ignored.
                        JSONArray array = new JSONArray(message);
                        JSONObject root = array.getJSONObject(0);
                        
                        // Loading Markers
                        JSONArray markersArray = root.getJSONArray("markers");
                        
                        for(int i=0;i<markersArray.length();i++) {
                            try {
                                JSONObject markerObject = markersArray.getJSONObject(i);
                        
                                // Only markers whose trimmed type is "video", in any case, are kept;
                                // other types are skipped. A missing "name" or "video" throws, and
                                // that marker is skipped.
                                if(markerObject.getString("type").trim().equalsIgnoreCase("video")) {
                                    String name = markerObject.getString("name");
                                    String video = markerObject.getString("video");
                                
                                    VuforiaVideoMarkerEntry markerEntry = new VuforiaVideoMarkerEntry();
                                
                                    if(markerObject.has("play_mode")) {
                                        String playMode = markerObject.getString("play_mode");
                                        markerEntry.setPlayMode(playMode);
                                    }
                                
                                    markerEntry.setName(name);
                                
                                    // The video path is relative to mExternalStorage:
                                    // "clips/a.mp4" becomes the absolute path of clips/a.mp4 under
                                    // that directory. The file is not checked here;
                                    // onRequestMarkerContent checks it on each recognition.
                                    File file = new File(mExternalStorage, video);
                                    markerEntry.setAbsoluteVideoPath(file.getAbsolutePath());
                                
                                    // Without "share_type" no share list is set on the entry.
                                    if(markerObject.has("share_type")) {
                                        JSONArray shareArray = markerObject.getJSONArray("share_type");
                                        markerEntry.setShareEntries(getShareEntry(shareArray));
                                    }
                                
                                    mMarkerEntries.add(markerEntry);
                                }
                            } catch (JSONException e) {
                                // A marker that lacks a required field is skipped; the others
                                // are still read.
                                Log.e(mTAG, "Skipped marker " + i + ": " + e.getMessage());
                            }
                       }     
                        
                        Log.e(mTAG, "Having " + mMarkerEntries.size() + " marker entries.");
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                    
            });
        
        // Created and initialised before any renderer exists; initApplicationAR hands this same
        // helper to the renderer.
        mVideoPlayerHelper = new ARVideoPlayerHelper();
        mVideoPlayerHelper.init();
        mVideoPlayerHelper.setActivity(this);
    }

    /**
     * Builds share entries for "webview", "facebook" and "twitter", in any case; other types are
     * skipped. A missing required field throws JSONException, which onCompleted catches for that
     * marker.
     */
    private ArrayList<ShareEntry> getShareEntry(JSONArray shareArray) 
            throws JSONException {
        ArrayList<ShareEntry> shareEntries = new ArrayList<ShareEntry>();
        
        // Entries keep the array order, which later becomes the share_1, share_2, ... numbering of
        // the fullscreen intent. The share "type" is compared without trimming, unlike the marker
        // "type".
        for(int j=0;j<shareArray.length();j++) {
            JSONObject shareObject = shareArray.getJSONObject(j);
            String shareType = shareObject.getString("type");
            
            if(shareType.equalsIgnoreCase("webview")) {
                String shareTitle = shareObject.getString("title");
                String shareUrl = shareObject.getString("url");
                
                ShareWebViewEntry shareEntry = new ShareWebViewEntry();
                shareEntry.setTitle(shareTitle);
                shareEntry.setUrl(shareUrl);
                
                shareEntries.add(shareEntry);
                
            } else if(shareType.equalsIgnoreCase("facebook")) {
                // Facebook and Twitter entries read the same three fields; any of them missing
                // throws.
                String shareTitle = shareObject.getString("title");
                String shareImage = shareObject.getString("image");
                String shareText = shareObject.getString("text");
                
                ShareFacebookEntry shareEntry = new ShareFacebookEntry();
                shareEntry.setImagePath(shareImage);
                shareEntry.setText(shareText);
                shareEntry.setTitle(shareTitle);
                
                shareEntries.add(shareEntry);
                
            } else if(shareType.equalsIgnoreCase("twitter")) {
                String shareTitle = shareObject.getString("title");
                String shareImage = shareObject.getString("image");
                String shareText = shareObject.getString("text");
                
                ShareTwitterEntry shareEntry = new ShareTwitterEntry();
                shareEntry.setImagePath(shareImage);
                shareEntry.setText(shareText);
                shareEntry.setTitle(shareTitle);
                
                shareEntries.add(shareEntry);
            }
        }
        
        return shareEntries;
    }
    
    /**
     * Acts only on a finger lift once AR is ready. Every such tap triggers one autofocus; if it
     * lands inside target 0, on-texture playback is preferred and fullscreen is tried only when
     * the texture path is not playable. The event is always passed to the superclass as well.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mReady && (event.getAction() == MotionEvent.ACTION_UP)) {
            
            CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
            
            if (mRenderer.isTapOnScreenInsideTarget(0, event.getX(), event.getY())) {
                
                if (mVideoPlayerHelper != null) {
                    if (mVideoPlayerHelper.isPlayableOnTexture()) {
                        mVideoPlayerHelper.play(false, -1);
                    } else {
                        if (mVideoPlayerHelper.isPlayableFullscreen())
                            mVideoPlayerHelper.play(true, -1);
                    }
                }
            }
        }
        
        return super.onTouchEvent(event);
    }

    /**
     * Five textures are loaded from the APK assets in a fixed order, the thumbnail twice; the
     * renderer receives them in this order.
     */
    private Vector<Texture> loadTextures() {
        Vector<Texture> textures = new Vector<Texture>();
        
        textures.add(Texture.loadTextureFromApk("VideoPlayback/thumbnail.png", getAssets()));
        textures.add(Texture.loadTextureFromApk("VideoPlayback/thumbnail.png", getAssets()));
        textures.add(Texture.loadTextureFromApk("VideoPlayback/play.png", getAssets()));
        textures.add(Texture.loadTextureFromApk("VideoPlayback/busy.png", getAssets()));
        textures.add(Texture.loadTextureFromApk("VideoPlayback/error.png", getAssets()));
        
        return textures;
    }

    /**
     * Resumes the session and the GL view if they exist, then clears every processed flag so a
     * marker still in view is handled again, for example after returning from the fullscreen
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        try {
            if (vuforiaAppSession != null)
                vuforiaAppSession.resumeAR();
        } catch (VuforiaException e) {
            Log.e(mTAG, e.getString());
        }
        
        if (mGLView != null) {
            mGLView.setVisibility(View.VISIBLE);
            mGLView.onResume();
        }
        
        if (mMarkerEntries != null) {
            for (VuforiaMarkerEntry entry : mMarkerEntries)
                entry.setProcess(false);
        }
    }

    /**
     * The GL view is hidden and paused, then the video helper is unloaded, and only after that is
     * the AR session paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        if (mGLView != null) {
            mGLView.setVisibility(View.INVISIBLE);
            mGLView.onPause();
        }
        
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.unload();
        }
        
        try {
            if (vuforiaAppSession != null)
                vuforiaAppSession.pauseAR();
        } catch (VuforiaException e) {
            Log.e(mTAG, e.getString());
        }
    }

    /**
     * The helper is deinitialised and nulled before the session is stopped; textures are cleared
     * and a garbage collection is requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.deinit();
            mVideoPlayerHelper = null;
        }
        
        try {
            if(vuforiaAppSession != null)
                vuforiaAppSession.stopAR();
        } catch (VuforiaException e) {
            Log.e(mTAG, e.getString());
        }
        
        // Unload texture
        if(mTextures != null) {
            mTextures.clear();
            mTextures = null;
        }
        
        System.gc();
    }
    
    /**
     * Builds the GL view with a 16-bit depth buffer, no stencil buffer, and translucency as
     * Vuforia.requiresAlpha reports. The renderer receives textures and the video helper before it
     * is attached to the view.
     */
    private void initApplicationAR() {
        final int depthSize = 16;
        final int stencilSize = 0;
        final boolean translucent = Vuforia.requiresAlpha();
        
        mGLView = new VuforiaGLView(this);
        mGLView.init(translucent, depthSize, stencilSize);
        
        mRenderer = new ARVideoRenderer(this, vuforiaAppSession, this);
        mRenderer.setTextures(mTextures);
        mRenderer.setVideoPlayerHelper(mVideoPlayerHelper);
        mGLView.setRenderer(mRenderer);
        
        // The renderer starts with zero target dimensions and -1 in the first video texture ID
        // slot.
        mRenderer.targetPositiveDimensions.setData(new float[]{0.0f, 0.0f}); 
        mRenderer.videoPlaybackTextureID[0] = -1;
    }

    @Override
    public boolean doInitTrackers() {
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker;
        
        // Trying to initialize the image tracker
        tracker = tManager.initTracker(ImageTracker.getClassType());
        if (tracker == null) {
            Log.e(mTAG, "Failed to initialize ImageTracker.");
            result = false;
        }
        
        return result;
    }

    @Override
    public boolean doLoadTrackersData() {
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        
        ImageTracker imageTracker = (ImageTracker) 
                tManager.getTracker(ImageTracker.getClassType());
        
        if (imageTracker == null) {
            Log.e(mTAG, "Failed to load tracking data set because the ImageTracker has not been initialized.");
            result = false;
            
        } else {
            // Create the data sets:
            mDataset = imageTracker.createDataSet();
            
            if (mDataset == null) {
                Log.e(mTAG, "Failed to create a new tracking data.");
                result = false;
            }
            
            else {
                // Load the data sets:
                int resId = mDatasetEntry.isEmbedded() ? DataSet.STORAGE_APPRESOURCE : DataSet.STORAGE_ABSOLUTE;
                
                if (!mDataset.load(mDatasetEntry.getPath(), resId)) {
                    Log.e(mTAG, "Failed to load data set.");
                    result = false;
                    
                } else if (!imageTracker.activateDataSet(mDataset)) { // Activate the data set:
                    Log.e(mTAG, "Failed to activate data set.");
                    result = false;
                }
            }
        }
        
        return result;
    }

    @Override
    public boolean doStartTrackers() {
        boolean result = true;
        Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());
        
        if (imageTracker != null) {        
            imageTracker.start();
            Vuforia.setHint(Vuforia.HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, MAXIMUM_TARGETS_DETECTION);
            
        } else {
            result = false;
        }
        
        return result;
    }

    @Override
    public boolean doStopTrackers() {
        boolean result = true;
        
        Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());
        if (imageTracker != null) {
            // Stop the tracker:
            imageTracker.stop();
        } else {
            result = false;
        }
        
        return result;
    }

    @Override
    public boolean doUnloadTrackersData() {
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        
        ImageTracker imageTracker = (ImageTracker) tManager.getTracker(ImageTracker.getClassType());
        if (imageTracker == null) {
            Log.e(mTAG, "Failed to destroy the tracking data set because the ImageTracker has not been initialized.");
            result = false;
            
        } else if (mDataset != null) {
            if (imageTracker.getActiveDataSet() == mDataset && !imageTracker.deactivateDataSet(mDataset)) {
                Log.e(mTAG, "Failed to destroy the tracking dataset because the data set could not be deactivated.");
                result = false;
                
            } else if (!imageTracker.destroyDataSet(mDataset)) {
                Log.e(mTAG, "Failed to destroy the tracking dataset.");
                result = false;
            }
            
            mDataset = null;
        }
        
        return result;
    }

    @Override
    public boolean doDeinitTrackers() {
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ImageTracker.getClassType());
        
        return result;
    }

    @Override
    public void onInitARDone(VuforiaException e) {
        if (e == null) { // NO EXCEPTION
            initApplicationAR();
            
            // The renderer is activated before its view is added, so it is active from the first
            // drawn frame.
            mRenderer.mIsActive = true;
            
            mGLFrameLayout.addView(mGLView);
            
            // Removes the splash added in startEngine before the UI view, and its crosshair, go on
            // screen.
            mUIFrameLayout.removeAllViews();
            mUIFrameLayout.addView(mUIView);

            try {
                vuforiaAppSession.startAR(CameraDevice.CAMERA.CAMERA_DEFAULT);
                
                // Continuous autofocus is used on Android 4.0 (API 14) and above; older versions
                // get a one-off triggered focus.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
                } else {
                    CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
                }
                
                // Set only after startAR succeeds. If it throws, onARReady is never called and,
                // as after an initialisation error, the activity closes.
                mReady = true;
                onARReady();
                
            } catch (VuforiaException e2) {
                Log.e(mTAG, e2.getString());
                // A camera start failure closes the activity without mReady being set.
                finish();
            }
            
        } else {
            Log.e(mTAG, e.getString());
            finish();
        }
    }

    @Override
    public synchronized void onRequestMarkerContent(String markerName) {
        for(VuforiaMarkerEntry entry : mMarkerEntries) {
            
            if(entry.isProcessed()) {
                continue;
            }

            Log.i(mTAG, 
                "Checking marker entry: " 
                + entry.getName() + " VS " + markerName);
            
            if(!entry.getName().equalsIgnoreCase(markerName)) {
                Log.e(mTAG, "Missed Match");
                continue;
            } else {
                Log.i(mTAG, "Matched name");
            }
            
            if(!(entry instanceof VuforiaVideoMarkerEntry)) {
                continue;
            }
            
            final VuforiaVideoMarkerEntry target = (VuforiaVideoMarkerEntry) entry;
            Log.e(mTAG, "" + target.getAbsoluteVideoPath());
            final File file = new File(target.getAbsoluteVideoPath());
            
            if(file.exists()) {
                // Marked before playback so further recognitions of the same marker are ignored
                // until onResume or onLossTracking clears the flag.
                entry.setProcess(true);
                
                // Video on the marker texture needs Android 4.0 (API 14) or above;
                // older devices always play the video fullscreen.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        // AR is paused before fullscreen playback; onResume resumes it after the
                        // user returns.
                        vuforiaAppSession.pauseAR();
                    } catch (VuforiaException e) {
                        Log.e(mTAG, e.getString());
                    }
                    
                    if(mIsHandleExternalFullscreenVideoPlayer) {
                        onRequestFullscreenVideoPlayer(target);
                    } else {
                        Intent intent = new Intent(mContext, ARVideoFullscreenActivity.class);
                        // The fullscreen activity gets a start position of 0, the absolute video
                        // path, the media player flag, the share count and one bundle per share
                        // entry; with two entries that is shareCount 2, share_1 and share_2,
                        // numbered from 1.
                        intent.putExtra("currentSeekPosition", 0);
                        intent.putExtra("movieName", file.getAbsolutePath());
                        intent.putExtra("requireMediaPlayer", target.isRequiredMediaPlayer());
                        intent.putExtra("shareCount", target.getShareEntries().size());
                        
                        int x = 1;
                        for (ShareEntry shareEntry : target.getShareEntries()) {
                            intent.putExtra(("share_" + x), shareEntry.getBundle());
                            x++;
                        }
                        
                        startActivity(intent);
                    }
                    
                    // Ends the search, as the break below does on the other path.
                    return;
                } else {
                    // On API 14 and above the play mode decides: the auto fullscreen modes pause
                    // AR and open a fullscreen player, align-marker loads the video onto the
                    // target, and align-marker-and-auto-fullscreen loads it with the last argument
                    // true. Any other mode leaves the entry marked processed with nothing played.
                    if (target.isPlayModeAutoFullscreen() 
                            || target.isPlayModeAutoFullscreenWithMediaPalyer()) {
                        try {
                            vuforiaAppSession.pauseAR();
                        } catch (VuforiaException e) {
                            Log.e(mTAG, e.getString());
                        }
                        
                        if(mIsHandleExternalFullscreenVideoPlayer) {
                            onRequestFullscreenVideoPlayer(target);
                        } else {
                            Intent intent = new Intent(mContext, ARVideoFullscreenActivity.class);
                            intent.putExtra("currentSeekPosition", 0);
                            intent.putExtra("movieName", file.getAbsolutePath());
                            intent.putExtra("requireMediaPlayer", target.isRequiredMediaPlayer());
                            intent.putExtra("shareCount", target.getShareEntries().size());
                            
                            int x = 1;
                            for (ShareEntry shareEntry : target.getShareEntries()) {
                                intent.putExtra(("share_" + x), shareEntry.getBundle());
                                x++;
                            }
                            
                            startActivity(intent);
                        }
                        
                    } else if (target.isPlayModeAlignMarker()) {
                        mRenderer.requestLoad(
                            target, 
                            mIsHandleExternalFullscreenVideoPlayer, 
                            false);
                    } else if (target.isPlayModeAlignMarkerAndAutoFullscreen() 
                            || target.isPlayModeAlignMarkerAndAutoFullscreenWithMediaPalyer()) {
                        mRenderer.requestLoad(
                            target, 
                            mIsHandleExternalFullscreenVideoPlayer, 
                            true);
                    }
                        
                }
            }
            
            break;
            
        }
    }

    @Override
    public void onTracking() {
        // Visibility is checked on the calling thread and the change is posted to the UI thread,
        // so a runnable is posted only when the crosshair is not already gone.
        if(mCrossHairImageView != null
            && mCrossHairImageView.getVisibility() != View.GONE) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCrossHairImageView.setVisibility(View.GONE);
                }
                
            });
        }
    }

    @Override
    public void onLossTracking() {
        // Shows the crosshair again only when it is not already visible.
        if(mCrossHairImageView != null
            && mCrossHairImageView.getVisibility() != View.VISIBLE) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCrossHairImageView.setVisibility(View.VISIBLE);
                }
                
            });
        }
        
        // Clearing the flags lets the same marker trigger onRequestMarkerContent again when it is
        // detected anew.
        if (mMarkerEntries != null) {
            for (VuforiaMarkerEntry entry : mMarkerEntries)
                entry.setProcess(false);
        }
    }

    @Override
    public void onQCARUpdate(State state) {
        // Nothing yet
    }

    @Override
    public void onClick(View v) {
        // Nothing yet
    }

}
