/*
 * Plays a local video file full screen, with a top bar (back, share) and a bottom bar (play,
 * pause, replay, seek bar) that a 100 ms timer hides after 30 ticks without interaction. onCreate
 * reads intent extras for the start position, optional share entries that become a list dialog,
 * and the movie path, and finishes when extras are absent or the file does not exist. onPause,
 * onSaveInstanceState and onRestoreInstanceState keep mSeekPosition current, and onResume seeks
 * back to it and starts the timer that onPause cancels. Choosing a share entry opens an in-page
 * web view or fires a send intent, and back closes that web view before it leaves the activity.
 */
package com.garrivio.android.framework.ar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrivio.android.framework.BaseActivity;
import com.garrivio.android.framework.R;
import com.garrivio.android.framework.vuforia.entry.ShareEntry;
import com.garrivio.android.framework.vuforia.entry.ShareFacebookEntry;
import com.garrivio.android.framework.vuforia.entry.ShareTwitterEntry;
import com.garrivio.android.framework.vuforia.entry.ShareWebViewEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ARVideoFullscreenActivity.
 */

@SuppressLint("SetJavaScriptEnabled")
public class ARVideoFullscreenActivity extends BaseActivity implements View.OnTouchListener {
    /** the number of timer ticks before the control bars hide. **/
    private static final int TICKER_TIME = 30;
    /** counter of timer ticks since the last interaction. **/
    protected int mCounter = 0;
    /** the current seek position. **/
    protected int mSeekPosition = -1;
    /** Flag for require media player **/
    protected boolean mRequiredMediaPlayer = true;

    /** the video view. **/
    protected VideoView mVideoView;
    /** the seek bar. **/
    protected SeekBar mSeekBar;

    /** the top layout. **/
    protected FrameLayout mTopLayout;
    /** the bottom layout. **/
    protected FrameLayout mBottomLayout;

    /** the back button. **/
    protected ImageView mBackImageView;
    /** the share button. **/
    protected ImageView mShareImageView;

    /** the play button. **/
    protected ImageView mPlayImageView;
    /** the pause button. **/
    protected ImageView mPauseImageView;
    /** the replay button. **/
    protected ImageView mReplayImageView;

    /** the timer. **/
    protected Timer mTimer;

    /** flag indicate close on finished event. **/
    protected boolean mCloseOnFinished;

    /** the web view layout. **/
    private LinearLayout mWebViewLayout;
    /** the web view. **/
    private WebView mWebView;
    /** the progressbar for title. **/
    private ProgressBar mWebViewTitleProgressbar;
    /** the text view for title. **/
    private TextView mWebViewTitleTextView;
    /**
     * Built in onCreate only when shareCount is nonzero, otherwise it stays null and the share
     * button does nothing because onClick checks for null.
     */
    private AlertDialog mShareDialog;
    /**
     * Holds the parsed entries in the order share_1 to share_N, and both the dialog click handler
     * and SharingListAdapter index this list by row position.
     */
    private ArrayList<ShareEntry> mShareEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the intent carries currentSeekPosition it overrides the value restored here,
        // because the same intent is read again when the activity is recreated.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt returns 0 if the key is missing, so a saved state without "last_frame" starts
            // from the beginning.
            mSeekPosition = savedInstanceState.getInt("last_frame");
        }
        // initiate content view.
        setContentView(R.layout.framework_activity_ar_video_fullscreen);
        // init member.
        mShareEntries = new ArrayList<ShareEntry>();
        // init video view container.
        mVideoView = (VideoView) findViewById(R.id.framework_activity_ar_video_fullscreen_videoview);
        // init top and bottom layout.
        mTopLayout = (FrameLayout) findViewById(R.id.framework_activity_ar_video_fullscreen_top_layout);
        mBottomLayout = (FrameLayout) findViewById(R.id.framework_activity_ar_video_fullscreen_botom_layout);
        // init web view layout.
        mWebViewLayout = (LinearLayout) findViewById(R.id.framework_activity_ar_video_fullscreen_webview_layout);
        mWebView = (WebView) findViewById(R.id.framework_activity_ar_video_fullscreen_webview);
        mWebViewTitleTextView = (TextView) findViewById(R.id.framework_activity_ar_video_fullscreen_webview_title_textview);
        mWebViewTitleProgressbar = (ProgressBar) findViewById(R.id.framework_activity_ar_video_fullscreen_webview_title_right_progressbar);
        // The web view starts hidden, performShareWebView shows it, and onBackPressed hides it
        // again.
        mWebViewLayout.setVisibility(View.GONE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // MWebViewClient only toggles the title progress bar while a page loads.
        mWebView.setWebViewClient(new MWebViewClient());
        // the bottom layout shows the seek bar by this flag, so it is read first.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("requireMediaPlayer")) {
            // Defaults to true when the key is absent, and false makes getBottomLayoutView hide
            // the seek bar while keeping its space.
            mRequiredMediaPlayer = extras.getBoolean("requireMediaPlayer", true);
        }
        // add layouts.
        mTopLayout.addView(getTopLayoutView());
        // These two calls inflate the bars and assign the button and seek bar fields, so they must
        // run before any listener or lifecycle method uses mPlayImageView, mPauseImageView or
        // mSeekBar.
        mBottomLayout.addView(getBottomLayoutView());
        // play the video.
        if (extras == null) {
            // finish only schedules the close, so onCreate returns with no video path set while
            // the bars are already built.
            finish();
        } else {
            if (extras.containsKey("currentSeekPosition")) {
                mSeekPosition = extras.getInt("currentSeekPosition");
            }
            if (extras.containsKey("shareCount")) {
                // Entries are read from share_1 up to share_shareCount, so with shareCount 3 the
                // keys share_1, share_2 and share_3 are checked, a missing key is skipped and an
                // unrecognised type adds nothing.
                int shareCount = extras.getInt("shareCount", 0);
                if (shareCount != 0) {
                    for (int shareNo = 1; shareNo <= shareCount; shareNo++) {
                        if (extras.containsKey("share_" + shareNo)) {
                            Bundle bundleShare = extras.getBundle("share_" + shareNo);
                            String type = bundleShare.getString("type");
                            // The type comparison ignores case, so "WebView" and "webview" both
                            // pick the web view entry.
                            if (type.equalsIgnoreCase("webview")) {
                                mShareEntries.add(new ShareWebViewEntry(bundleShare));
                            } else if (type.equalsIgnoreCase("facebook")) {
                                mShareEntries.add(new ShareFacebookEntry(bundleShare));
                            } else if (type.equalsIgnoreCase("twitter")) {
                                mShareEntries.add(new ShareTwitterEntry(bundleShare));
                            }
                        }
                    }
                    // create share dialog.
                    mShareDialog = createSharingDialog();
                }
            }
            // Set to true on every path that plays a video, so the completion listener finishes
            // the activity unless a subclass clears the flag.
            mCloseOnFinished = true;
            File loadMovie = new File(extras.getString("movieName"));
            if (!loadMovie.exists()) {
                finish();
            } else {
                // With mCloseOnFinished false the activity stays open, and the controls switch
                // back to the play button so the user can restart.
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mCloseOnFinished) {
                            finish();
                        } else {
                            if (mVideoView.isPlaying()) {
                                mVideoView.pause();
                            }
                            mPlayImageView.setVisibility(View.VISIBLE);
                            mPauseImageView.setVisibility(View.GONE);
                        }
                    }
                });
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the activity simply closes.
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        finish();
                        return true;
                    }

                });
                mVideoView.setVideoPath(loadMovie.getAbsolutePath());
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The seek bar's maximum is the duration in milliseconds, so progress
                        // values are positions that seekTo and getCurrentPosition use directly.
                        mSeekBar.setMax(mVideoView.getDuration());
                        mSeekBar.setProgress(mVideoView.getCurrentPosition());
                    }
                });
                // Playback begins at the position taken from extras or saved state, and onResume
                // repeats this start and seek right after onCreate.
                mVideoView.start();
                mVideoView.seekTo(mSeekPosition);
            }
        }
    }

    /** get the top layout view. **/
    protected View getTopLayoutView() {
        // Inflated with a null parent and added to mTopLayout by onCreate.
        View view = mLayoutInflater.inflate(R.layout.framework_layout_ar_video_fullscreen_top, null);
        // find control.
        mBackImageView = (ImageView) view.findViewById(R.id.framework_activity_ar_video_fullscreen_back_imageview);
        mShareImageView = (ImageView) view.findViewById(R.id.framework_activity_ar_video_fullscreen_share_imageview);
        // add listener.
        mBackImageView.setOnClickListener(this);
        mShareImageView.setOnClickListener(this);
        // set onTouch listener.
        mBackImageView.setOnTouchListener(this);
        mShareImageView.setOnTouchListener(this);
        return (view);
    }

    /** get the bottom layout view. **/
    protected View getBottomLayoutView() {
        View view = mLayoutInflater.inflate(R.layout.framework_layout_ar_video_fullscreen_bottom, null);
        // find control.
        mPlayImageView = (ImageView) view.findViewById(R.id.framework_activity_ar_video_fullscreen_play_imageview);
        mPauseImageView = (ImageView) view.findViewById(R.id.framework_activity_ar_video_fullscreen_pause_imageview);
        mReplayImageView = (ImageView) view.findViewById(R.id.framework_activity_ar_video_fullscreen_replay_imageview);
        mSeekBar = (SeekBar) view.findViewById(R.id.framework_activity_ar_video_fullscreen_seekbar);
        // set visibility.
        mPlayImageView.setVisibility(View.GONE);
        mPauseImageView.setVisibility(View.VISIBLE);
        // add listener.
        mPlayImageView.setOnClickListener(this);
        mPauseImageView.setOnClickListener(this);
        mReplayImageView.setOnClickListener(this);
        // set onTouch listener.
        mPlayImageView.setOnTouchListener(this);
        mReplayImageView.setOnTouchListener(this);
        mPauseImageView.setOnTouchListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing.
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing.
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the video, while the timer's own setProgress calls arrive
                // with fromUser false and cause no seek, and resetting mCounter keeps the bars
                // visible while dragging.
                if (fromUser) {
                    mCounter = 0;
                    mVideoView.seekTo(progress);
                }
            }
        });
        // onCreate reads the requireMediaPlayer extra before this runs.
        if (mRequiredMediaPlayer) {
            mSeekBar.setVisibility(View.VISIBLE);
        } else {
            mSeekBar.setVisibility(View.INVISIBLE);
        }
        return (view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // The position is stored before pausing so that onResume and onSaveInstanceState use
            // the point where the user left.
            mSeekPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            mPlayImageView.setVisibility(View.VISIBLE);
            mPauseImageView.setVisibility(View.GONE);
        }
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and onResume
            // creates a fresh one.
            mTimer.cancel();
            mTimer = null;
        }
        mCounter = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mVideoView != null) {
            // Pauses and resets the controls again without updating mSeekPosition, which onPause
            // has already stored.
            mVideoView.pause();
            mPlayImageView.setVisibility(View.VISIBLE);
            mPauseImageView.setVisibility(View.GONE);
        }
        mCounter = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mPlayImageView.setVisibility(View.GONE);
            mPauseImageView.setVisibility(View.VISIBLE);
            // Starts playback and then seeks to the stored position, using the value from onPause
            // or onRestoreInstanceState.
            mVideoView.start();
            mVideoView.seekTo(mSeekPosition);
        }
        mCounter = 0;
        if (mTimer == null) {
            // The timer thread must not touch views, so each tick posts its work to the UI thread
            // with runOnUiThread.
            mTimer = new Timer();
            // update the seek bar and hide the control bars after a period without interaction.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Moves the seek bar to the current playback position in milliseconds.
                            mSeekBar.setProgress(mVideoView.getCurrentPosition());
                            mCounter++;
                            // With a 100 ms period, 30 ticks is about three seconds: after a tap
                            // resets mCounter to 0, the bars stay visible through tick 29 and hide
                            // on tick 30.
                            if (mCounter >= TICKER_TIME) {
                                // The visibility checks skip setVisibility calls when the state is
                                // already correct on each 100 ms tick.
                                if (mTopLayout.getVisibility() != View.GONE) {
                                    mTopLayout.setVisibility(View.GONE);
                                }
                                if (mBottomLayout.getVisibility() != View.GONE) {
                                    mBottomLayout.setVisibility(View.GONE);
                                }
                            } else {
                                if (mTopLayout.getVisibility() != View.VISIBLE) {
                                    mTopLayout.setVisibility(View.VISIBLE);
                                }
                                if (mBottomLayout.getVisibility() != View.VISIBLE) {
                                    mBottomLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }, 0, 100);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the position that onPause recorded, which onCreate and onRestoreInstanceState read
        // back under the same key.
        outState.putInt("last_frame", mSeekPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, so the following onResume seeks to this restored
        // position.
        mSeekPosition = savedInstanceState.getInt("last_frame");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumes reach this method, and resetting the counter
        // makes the next timer tick show the bars again.
        mCounter = 0;
        return (super.onTouchEvent(event));
    }

    @Override
    public void onClick(View v) {
        if (v == mBackImageView) {
            finish();
        } else if (v == mShareImageView) {
            // Shown only when the dialog exists and is not already on screen, so repeated taps do
            // not stack dialogs.
            if (mShareDialog != null && !mShareDialog.isShowing()) {
                mShareDialog.show();
            }
        } else if (v == mPauseImageView) {
            mCounter = 0;
            // Pause acts only while playing, so a second tap on a stale pause button changes
            // nothing.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mPlayImageView.setVisibility(View.VISIBLE);
                mPauseImageView.setVisibility(View.GONE);
            }
        } else if (v == mPlayImageView) {
            mCounter = 0;
            if (!mVideoView.isPlaying()) {
                mVideoView.start();
                mPlayImageView.setVisibility(View.GONE);
                mPauseImageView.setVisibility(View.VISIBLE);
            }
        } else if (v == mReplayImageView) {
            mCounter = 0;
            // Replay rewinds to 0 and plays regardless of the current state, then shows the
            // playing controls.
            mVideoView.seekTo(0);
            mVideoView.start();
            mPlayImageView.setVisibility(View.GONE);
            mPauseImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getFlurryAPIKey() {
        return (null);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the click listener on the same view
        // still receives it.
        handleViewAlphaTouchEvent(event, v);
        return false;
    }

    protected void performShareWebView(ShareWebViewEntry webView) {
        // Does nothing unless the entry and both web views exist, and the caller sets the title
        // before the page loads.
        if (webView != null && mWebViewLayout != null && mWebView != null) {
            if (mWebViewLayout.getVisibility() != View.VISIBLE) {
                mWebViewLayout.setVisibility(View.VISIBLE);
            }
            // load.
            mWebView.loadUrl(webView.getUrl());
        }
    }

    protected void performShareFacebook(ShareFacebookEntry facebook) {

    }

    protected void performShareTwitter(ShareTwitterEntry twitter) {
        // Builds a send intent that carries the entry text and a PNG file URI under
        // mExternalStorage, and FLAG_ACTIVITY_NEW_TASK lets it start as a separate task.
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, twitter.getText());
        File imagePath = new File(mExternalStorage, twitter.getImagePath());
        Uri uri = Uri.parse("file://" + imagePath.getAbsolutePath());
        tweetIntent.putExtra(Intent.EXTRA_STREAM, uri);
        tweetIntent.setType("image/png");
        tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager = getPackageManager();
        // Lists the activities that can handle the send intent, so a specific handler can be
        // targeted with an explicit class name.
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;
        for (ResolveInfo resolveInfo : list) {
            // indexOf returns -1 when the prefix is absent, so the first activity whose class name
            // contains it anywhere is chosen and the loop stops.
            if (resolveInfo.activityInfo.name.indexOf("com.twitter.") != -1) {
                tweetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }

        }
        if (resolved) {
            startActivity(tweetIntent);
        } else {
            // When no matching activity is installed, a view intent opens the app store listing
            // instead of sending.
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.twitter.android"));
            startActivity(i);
        }
    }

    private AlertDialog createSharingDialog() {
        // init builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // set list adapter.
        builder.setAdapter(new SharingListAdapter(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first, then the entry's concrete type picks the action.
                dialog.dismiss();
                if (mShareEntries.get(which) instanceof ShareWebViewEntry) {
                    // Pauses the video so it does not play behind the page, and onBackPressed
                    // resumes it when the page is closed.
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    }
                    // A null title leaves whatever text the title view already shows.
                    if (((ShareWebViewEntry) mShareEntries.get(which)).getTitle() != null) {
                        mWebViewTitleTextView.setText(((ShareWebViewEntry) mShareEntries.get(which)).getTitle());
                    }
                    performShareWebView((ShareWebViewEntry) mShareEntries.get(which));
                } else if (mShareEntries.get(which) instanceof ShareFacebookEntry) {
                    performShareFacebook((ShareFacebookEntry) mShareEntries.get(which));
                } else if (mShareEntries.get(which) instanceof ShareTwitterEntry) {
                    performShareTwitter((ShareTwitterEntry) mShareEntries.get(which));
                }
            }
        });
        // create dialog.
        return (builder.create());
    }

    @Override
    public void onBackPressed() {
        // While the web view is showing, back hides it and resumes playback instead of leaving the
        // activity.
        if (mWebViewLayout.getVisibility() != View.GONE) {
            mWebViewLayout.setVisibility(View.GONE);
            if (!mVideoView.isPlaying()) {
                mVideoView.start();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lists the share entries in the dialog, showing one centred black TextView per row with that
     * entry's title.
     */
    private class SharingListAdapter extends BaseAdapter {

        public int getCount() {
            return (mShareEntries.size());
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the entry, because the dialog handler reads
            // mShareEntries by index.
            return (position);
        }

        public long getItemId(int position) {
            return (position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is created for every row, and convertView is not reused.
            TextView view = new TextView(mContext);
            view.setText(mShareEntries.get(position).getTitle());
            view.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            // The padding values are pixels, passed straight to setPadding.
            view.setPadding(10, 20, 10, 20);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.BLACK);
            return (view);
        }

    }

    private class MWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // show progressbar.
            mWebViewTitleProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // hide progressbar.
            mWebViewTitleProgressbar.setVisibility(View.INVISIBLE);
        }

    }

}
