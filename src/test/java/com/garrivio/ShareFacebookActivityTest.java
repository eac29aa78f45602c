/*
 * Drives ShareFacebookActivity under Robolectric against a GraphServer that is built once for the
 * class and whose token and user id "4" the tests expect back. Each test builds the activity
 * through start. start points the SDK's Facebook domain at the server, can open an active session
 * with a given token, writes a 6x4 PNG into the cache, and passes that PNG's path and a caption as
 * extras. Graph connections go through ShadowFacebookRequest, which opens them without chunked
 * streaming. Await runs the main looper until the results of the asynchronous requests reach the
 * views.
 */
package com.garrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.android.R;
import com.facebook.widget.ProfilePictureView;
import com.garrivio.android.Await;
import com.garrivio.stub.GraphServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * ConscryptMode OFF keeps Robolectric from installing Conscrypt as the security provider, so these
 * connections use the JVM's default provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFacebookRequest.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareFacebookActivityTest {
	/**
	 * Built once per class, so its photos list carries over from one test to the next.
	 */
	private static GraphServer sGraph;

	@BeforeClass
	public static void startGraph() throws Exception {
		// This token is what start opens the session with, and "4" is the id the profile view is
		// expected to show.
		sGraph = new GraphServer("graph-token", "4", "Graph Tester");
		sGraph.trust();
	}

	private ShareFacebookActivity start(String token) throws Exception {
		// The domain is set again on every start because refusesEmptyCaptionFailsAndLogsIn moves
		// it away in the middle of a test.
		Settings.setFacebookDomain(sGraph.getDomain());
		if (token != null) {
			// Opening the session from an existing token with publish permissions lets
			// postsImageWithCaption post straight away, with no login step.
			Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken(
					token, null, null, AccessTokenSource.TEST_USER, Arrays.asList("email", "publish_actions", "publish_stream")), null);
		}
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The 6-pixel width is the marker that the displayed drawable and the uploaded bytes
			// are both checked against, to show that this file went through.
			Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareFacebookActivity.class)
				.putExtra(ShareFacebookActivity.EXTRA_MESSAGE, "Seen in SpicyAR")
				.putExtra(ShareFacebookActivity.EXTRA_IMAGE, png.getAbsolutePath());
		// setup() takes the activity through create, start, resume and visible, so it can be
		// clicked at once.
		return Robolectric.buildActivity(ShareFacebookActivity.class, intent).setup().get();
	}

	@Test
	public void postsImageWithCaption() throws Exception {
		final ShareFacebookActivity activity = start(sGraph.token);
		final ProfilePictureView profile = (ProfilePictureView) activity.findViewById(R.id.share_facebook_profile_picture_view);
		// The profile id arrives only after the server answers, so it is polled instead of read
		// immediately.
		Await.until("profile", () -> "4".equals(profile.getProfileId()));
		assertEquals(6, ((ImageView) activity.findViewById(R.id.share_facebook_content_imageview)).getDrawable().getIntrinsicWidth());
		EditText caption = (EditText) activity.findViewById(R.id.share_facebook_content_edittext);
		assertEquals("Seen in SpicyAR", caption.getText().toString());
		// The trailing space is deliberate: the photo is expected with "Marker found", which shows
		// the caption is trimmed before posting.
		caption.setText("Marker found ");
		// Recorded before the click so the new photo is found by its index even if earlier tests
		// added photos.
		int posted = sGraph.photos.size();

		activity.findViewById(R.id.share_facebook_post_button).performClick();
		// The progress dialog has to be showing right after the click, before the upload's result
		// is handled.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Finishing the activity is the success signal, and the success toast is checked after it.
		Await.until("post", activity::isFinishing);
		assertEquals("Post successful.", ShadowToast.getTextOfLatestToast());
		GraphServer.Photo photo = sGraph.photos.get(posted);
		assertEquals("Marker found", photo.caption);
		assertEquals(6, BitmapFactory.decodeByteArray(photo.image, 0, photo.image.length).getWidth());
	}

	@Test
	public void refusesEmptyCaptionFailsAndLogsIn() throws Exception {
		final ShareFacebookActivity activity = start(sGraph.token);
		final ProfilePictureView profile = (ProfilePictureView) activity.findViewById(R.id.share_facebook_profile_picture_view);
		final View post = activity.findViewById(R.id.share_facebook_post_button);
		EditText caption = (EditText) activity.findViewById(R.id.share_facebook_content_edittext);
		// A blank caption is refused before anything is posted.
		caption.setText("  ");
		post.performClick();
		assertEquals("Please enter sharing message.", ShadowToast.getTextOfLatestToast());
		// Robolectric resets the latest dialog between tests, so null means this activity showed
		// no dialog at all, not even the one a post opens.
		assertNull(ShadowDialog.getLatestDialog());

		// With Graph out of reach the post fails and the screen stays.
		Await.until("profile", () -> profile.getProfileId() != null);
		// The profile wait above lets the start-up requests finish against the server first, so
		// this switch affects only the post.
		Settings.setFacebookDomain("localhost:1");
		caption.setText("Marker found");
		post.performClick();
		Await.until("failure", () -> "Something went wrong, please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the screen stays open for another try, unlike the success path, which
		// finishes.
		assertFalse(activity.isFinishing());

		// Closing the session dims the button and clears the profile.
		Session.getActiveSession().closeAndClearTokenInformation();
		// The button is disabled only after the main looper handles the session change, hence the
		// wait.
		Await.until("closed", () -> !post.isEnabled());
		assertEquals(0.2f, post.getAlpha(), 0);
		assertNull(profile.getProfileId());

		// With no session the tap starts Facebook's login.
		ShareFacebookActivity loggedOut = start(null);
		// start(null) leaves the just-closed session as it is, so the tap has no open session and
		// must start the SDK's LoginActivity.
		loggedOut.findViewById(R.id.share_facebook_post_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
	}
}
