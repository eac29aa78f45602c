package com.garrivio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.R;
import com.facebook.widget.LoginButton;
import com.garrivio.android.framework.BaseActivity;

import java.util.List;

/**
 * Base for screens that use Facebook. It keeps the active Session through the activity's
 * lifecycle and results, and reports each change of the session's state to the subclass. The
 * screen's LoginButton (share_facebook_login_button) logs in with getReadPermission().
 */
public abstract class FacebookGarrivioActivity extends BaseActivity {

	public interface UploadPhotoListener {
		public void onStarted();

		public void onCompleted();

		public void onFailed(String message);
	}

	private Session.StatusCallback mSessionStatusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				onFacebookSessionOpenned(session, state);
			} else if (state.isClosed()) {
				onFacebookSessionClosed(session, state);
			}
		}
	};

	public abstract List<String> getPublishPermission();

	public abstract List<String> getReadPermission();

	/** Whether a session in the token cache is opened on start, without a login prompt. */
	public abstract boolean getAutoConnect();

	public abstract void onFacebookSessionOpenned(Session session, SessionState state);

	public abstract void onFacebookSessionClosed(Session session, SessionState state);

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass sets its layout after super.onCreate, so the LoginButton exists only now.
		// It follows the active session, including the ones it opens, and reports their changes.
		LoginButton loginButton = (LoginButton) findViewById(R.id.share_facebook_login_button);
		loginButton.setReadPermissions(getReadPermission());
		loginButton.setSessionStatusCallback(mSessionStatusCallback);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Session session = Session.getActiveSession();
		if (getAutoConnect() && (session == null || !session.isOpened())) {
			session = Session.openActiveSessionFromCache(mContext);
		}
		if (session != null && session.isOpened()) {
			onFacebookSessionOpenned(session, session.getState());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Posts the bitmap to the user's photos with the caption. A session without the publish
	 * permissions asks for them first and posts once the request completes.
	 */
	protected void performUploadPhotoWithCaption(Session session, final Bitmap bitmap, final String caption,
			final UploadPhotoListener listener) {
		if (!session.getPermissions().containsAll(getPublishPermission())) {
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, getPublishPermission())
					.setCallback(new Session.StatusCallback() {

						@Override
						public void call(Session session, SessionState state, Exception exception) {
							session.removeCallback(this);
							if (exception == null && state.isOpened()) {
								uploadPhotoWithCaption(session, bitmap, caption, listener);
							} else {
								listener.onFailed(exception == null ? state.toString() : exception.getMessage());
							}
						}
					}));
		} else {
			uploadPhotoWithCaption(session, bitmap, caption, listener);
		}
	}

	private void uploadPhotoWithCaption(Session session, Bitmap bitmap, String caption, final UploadPhotoListener listener) {
		listener.onStarted();
		Request request = Request.newUploadPhotoRequest(session, bitmap, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					listener.onCompleted();
				} else {
					listener.onFailed(response.getError().getErrorMessage());
				}
			}
		});
		request.getParameters().putString("message", caption);
		request.executeAsync();
	}

	@Override
	protected String getFlurryAPIKey() {
		return null;
	}

	@Override
	public void onClick(View v) {
	}
}
