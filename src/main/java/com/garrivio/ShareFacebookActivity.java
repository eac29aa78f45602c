/*
 * Lets a signed-in Facebook user post an image with an editable caption. onCreate reads the
 * message and image-path extras, shows the decoded image and prefilled text, and wires the Post
 * button. mSession is the shared state: the session open and close callbacks set and clear it and
 * switch the button and profile picture on or off. A Post tap posts through the inherited
 * performUploadPhotoWithCaption when a session exists, and otherwise starts the login flow.
 */
package com.garrivio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.R;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.nineoldandroids.view.ViewHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Lint is silenced for newer APIs because View.setAlpha, which needs API 11, is only called behind
 * a HONEYCOMB version check.
 */
@SuppressLint("NewApi")
public class ShareFacebookActivity extends FacebookGarrivioActivity {

	/**
	 * Extra keys for the caption and image path; onCreate reads either one only when both are
	 * present.
	 */
	public static final String EXTRA_MESSAGE = "extra_message"; // String
	public static final String EXTRA_IMAGE = "extra_image"; // Absolute Path of Bitmap

	private EditText mContentEditText;

	private String mExtraMessage;
	private String mExtraImage;
	private Bitmap mExtraImageBitmap;
	private Button mPostButton;
	private LoginButton mLoginButton;
	private ProfilePictureView mProfilePictureView;
	private ProgressDialog mProgressDialog;

	/**
	 * Non-null only between onFacebookSessionOpenned and onFacebookSessionClosed; the Post click
	 * handler reads it to choose between posting and logging in.
	 */
	private Session mSession;
	private ImageView mContentImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_garrivio_activity_share_facebook);

		mPostButton = (Button) findViewById(R.id.share_facebook_post_button);
		mContentImageView = (ImageView) findViewById(R.id.share_facebook_content_imageview);
		mContentEditText = (EditText) findViewById(R.id.share_facebook_content_edittext);
		mLoginButton = (LoginButton) findViewById(R.id.share_facebook_login_button);
		mProfilePictureView = (ProfilePictureView) findViewById(R.id.share_facebook_profile_picture_view);

		Bundle extras = getIntent().getExtras();
		// finish() only schedules the close, so the rest of onCreate still runs with both extras
		// null.
		if (extras == null) {
			Log.e(mTAG, "No Extras");
			finish();
		} else {
			if (extras.containsKey(EXTRA_MESSAGE) && extras.containsKey(EXTRA_IMAGE)) {
				mExtraMessage = extras.getString(EXTRA_MESSAGE);
				mExtraImage = extras.getString(EXTRA_IMAGE);
			} else {
				// Both fields stay null here, so the preview step below is skipped.
				Log.e(mTAG, "Missing Extras");
			}
		}

		if (mExtraImage != null && mExtraMessage != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;

			// decodeFile returns null for a missing or undecodable file, which leaves the image
			// view empty.
			mExtraImageBitmap = BitmapFactory.decodeFile(mExtraImage, options);
			mContentImageView.setImageBitmap(mExtraImageBitmap);
			mContentEditText.setText(mExtraMessage);

			// Only a request to the VM to collect garbage; it may be ignored.
			System.gc();
		}

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("Posting...");

		mPostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed first, so a caption of only spaces, such as "   ", has length 0 and gets
				// the toast instead of a post.
				String strMessage = mContentEditText.getText().toString().trim();
				if (strMessage.length() == 0) {
					Toast.makeText(mContext, "Please enter sharing message.", Toast.LENGTH_SHORT).show();
				} else if (mSession != null) {

					performUploadPhotoWithCaption(mSession, mExtraImageBitmap, strMessage, new UploadPhotoListener() {

						@Override
						public void onStarted() {
							mPostButton.setEnabled(false);
							// The isShowing checks keep a repeated start or finish callback from
							// showing or dismissing the dialog twice.
							if (!mProgressDialog.isShowing()) {
								mProgressDialog.show();
							}
						}

						@Override
						public void onCompleted() {
							mPostButton.setEnabled(true);
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							Toast.makeText(mContext, "Post successful.", Toast.LENGTH_SHORT).show();
							// The screen closes only on success; onFailed re-enables the button so
							// the user can tap Post again.
							finish();
						}

						@Override
						public void onFailed(String message) {
							mPostButton.setEnabled(true);
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							Toast.makeText(mContext, "Something went wrong, please try again.", Toast.LENGTH_SHORT).show();
						}

					});
				} else {
					// Only starts login; once onFacebookSessionOpenned stores the session, the
					// user must tap Post again to post.
					mLoginButton.performClick();
				}
			}

		});
	}

	@Override
	public List<String> getPublishPermission() {
		// Permission names handed to the base activity for the Facebook session.
		return Arrays.asList("publish_actions", "publish_stream");
	}

	@Override
	public List<String> getReadPermission() {
		return Arrays.asList("email");
	}

	@Override
	public boolean getAutoConnect() {
		return true;
	}

	@Override
	public void onFacebookSessionOpenned(Session session, SessionState state) {
		mSession = session;

		// The null check lets this callback run even when the views are not bound.
		if (mPostButton != null) {
			mPostButton.setEnabled(true);
			// Below API 11 View.setAlpha is unavailable, so the NineOldAndroids ViewHelper sets
			// the alpha instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mPostButton.setAlpha(1.0f);
			} else {
				ViewHelper.setAlpha(mPostButton, 1.0f);
			}
		}

		if (isConnectivity()) {
			// Asynchronous request for the signed-in user; the picture is set only when the
			// response has no error.
			Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (response.getError() == null) {
						if (mProfilePictureView != null) {
							mProfilePictureView.setProfileId(user.getId());
						}
					}
				}
			}).executeAsync();
		}

	}

	@Override
	public void onFacebookSessionClosed(Session session, SessionState state) {
		// Clearing the session sends the next Post tap to the login button.
		mSession = null;

		if (mPostButton != null) {
			mPostButton.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// 0.2 alpha dims the disabled button; the open callback restores it to 1.0.
				mPostButton.setAlpha(0.2f);
			} else {
				ViewHelper.setAlpha(mPostButton, 0.2f);
			}
		}

		if (mProfilePictureView != null) {
			mProfilePictureView.setProfileId(null);
		}
	}

	@Override
	protected void onDestroy() {
		// An upload still running loses its progress dialog with the screen.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		System.gc();
		super.onDestroy();
	}
}
