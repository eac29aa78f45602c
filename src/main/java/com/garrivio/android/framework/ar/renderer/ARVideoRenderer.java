package com.garrivio.android.framework.ar.renderer;

import android.app.Activity;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.garrivio.android.framework.ar.ARVideoPlayerHelper;
import com.garrivio.android.framework.ar.ARVideoPlayerHelper.MEDIA_STATE;
import com.garrivio.android.framework.vuforia.Texture;
import com.garrivio.android.framework.vuforia.VuforiaSession;
import com.garrivio.android.framework.vuforia.entry.VuforiaVideoMarkerEntry;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.ImageTarget;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tool;
import com.qualcomm.vuforia.TrackableResult;
import com.qualcomm.vuforia.Vec2F;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera frame and, on the tracked target, the video playing on it or the keyframe
 * with a status icon (play, busy or error). Each frame it tells its listener whether a target is
 * tracked and asks for the tracked target's content. A video loaded by requestLoad plays on the
 * target after a tap; with autoFullscreen, losing the target while it plays continues it
 * fullscreen from the position reached.
 */
public class ARVideoRenderer implements GLSurfaceView.Renderer {

	public interface VideoPlaybackListener {
		void onTracking();

		void onLossTracking();

		void onRequestMarkerContent(String markerName);

		void onRequestFullscreenVideoPlayer(VuforiaVideoMarkerEntry entry, long seekPosition);
	}

	// Slots of the textures ARVideoActivity loads. Slot 1 would be a second target's keyframe;
	// one target is tracked at a time, so slot 0 is the keyframe.
	private static final int TEXTURE_KEYFRAME = 0;
	private static final int TEXTURE_PLAY = 2;
	private static final int TEXTURE_BUSY = 3;
	private static final int TEXTURE_ERROR = 4;

	private static final String VERTEX_SHADER = "uniform mat4 uMVP;\nuniform mat4 uTexMatrix;\n"
			+ "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nvarying vec2 vTexCoord;\n"
			+ "void main() {\n  gl_Position = uMVP * aPosition;\n  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
	private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 vTexCoord;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "void main() {\n  gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n";
	private static final String VIDEO_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\nvarying vec2 vTexCoord;\nuniform samplerExternalOES sTexture;\n"
			+ "void main() {\n  gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n";

	// A square of side 2 around the target's centre; the target's y runs down, as a bitmap's rows
	// do, so texture coordinate (0, 0) is the image's top left.
	private static final FloatBuffer QUAD_VERTICES = floatBuffer(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0);
	private static final FloatBuffer QUAD_TEXCOORDS = floatBuffer(0, 0, 1, 0, 1, 1, 0, 1);
	private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	// A video frame's t runs up, so t is flipped before the SurfaceTexture's transform.
	private static final float[] FLIP_T = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

	public boolean mIsActive = false;
	public Vec2F targetPositiveDimensions = new Vec2F();
	public int[] videoPlaybackTextureID = new int[1];

	private VuforiaSession mSession;
	private VideoPlaybackListener mListener;
	private Vector<Texture> mTextures;
	private ARVideoPlayerHelper mVideoPlayerHelper;

	private boolean mHandleExternalFullscreen;
	private boolean mAutoFullscreen;

	private volatile boolean mIsTracking;
	private volatile float[] mModelViewMatrix = new float[16];
	private float[] mProjectionMatrix;
	private int mViewWidth;
	private int mViewHeight;

	private int mProgram;
	private int mVideoProgram;
	private float[] mVideoTextureMatrix = new float[16];

	public ARVideoRenderer(Activity activity, VuforiaSession session, VideoPlaybackListener listener) {
		mSession = session;
		mListener = listener;
		Matrix.setIdentityM(mVideoTextureMatrix, 0);
	}

	public void setTextures(Vector<Texture> textures) {
		mTextures = textures;
	}

	public void setVideoPlayerHelper(ARVideoPlayerHelper videoPlayerHelper) {
		mVideoPlayerHelper = videoPlayerHelper;
	}

	/**
	 * Loads the entry's video to play on the target. handleExternal: the listener plays it
	 * fullscreen (onRequestFullscreenVideoPlayer), else the helper does.
	 */
	public void requestLoad(VuforiaVideoMarkerEntry entry, boolean handleExternal, boolean autoFullscreen) {
		mHandleExternalFullscreen = handleExternal;
		mAutoFullscreen = autoFullscreen;
		mVideoPlayerHelper.load(entry);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mSession.onSurfaceCreated();
		GLES20.glClearColor(0, 0, 0, 1);

		mProgram = createProgram(FRAGMENT_SHADER);
		mVideoProgram = createProgram(VIDEO_FRAGMENT_SHADER);

		for (Texture texture : mTextures) {
			if (texture == null)
				continue;
			GLES20.glGenTextures(1, texture.mTextureID, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureID[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.mBitmap, 0);
		}

		GLES20.glGenTextures(1, videoPlaybackTextureID, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoPlaybackTextureID[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		mVideoPlayerHelper.setupSurfaceTexture(videoPlaybackTextureID[0]);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mSession.onSurfaceChanged(width, height);
		GLES20.glViewport(0, 0, width, height);
		mViewWidth = width;
		mViewHeight = height;
		mProjectionMatrix = Tool.getProjectionGL(
				CameraDevice.getInstance().getCameraCalibration(), 0.01f, 10000f).getData();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!mIsActive)
			return;

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		State state = Renderer.getInstance().begin();
		Renderer.getInstance().drawVideoBackground();

		if (state.getNumTrackableResults() > 0) {
			TrackableResult result = state.getTrackableResult(0);
			ImageTarget target = (ImageTarget) result.getTrackable();
			targetPositiveDimensions.setData(target.getSize().getData().clone());
			mModelViewMatrix = Tool.convertPose2GLMatrix(result.getPose()).getData();
			mIsTracking = true;

			mListener.onTracking();
			mListener.onRequestMarkerContent(target.getName());
			drawTarget();
		} else {
			if (mIsTracking && mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING) {
				// The target was lost while its video played: pause it, or go on fullscreen.
				int position = mVideoPlayerHelper.getCurrentPosition();
				if (mAutoFullscreen && !mHandleExternalFullscreen) {
					mVideoPlayerHelper.play(true, position);
				} else {
					VuforiaVideoMarkerEntry entry = mVideoPlayerHelper.getEntry();
					mVideoPlayerHelper.pause();
					if (mAutoFullscreen)
						mListener.onRequestFullscreenVideoPlayer(entry, position);
				}
			}
			mIsTracking = false;
			mListener.onLossTracking();
		}

		Renderer.getInstance().end();
	}

	/**
	 * Whether the screen point (x, y) lies on the target tracked at index target in the last
	 * frame. One target is tracked at a time, so only index 0 can hold one.
	 */
	public boolean isTapOnScreenInsideTarget(int target, float x, float y) {
		if (target != 0 || !mIsTracking || mProjectionMatrix == null)
			return false;

		float[] mvp = new float[16];
		Matrix.multiplyMM(mvp, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);
		float[] size = targetPositiveDimensions.getData();
		float[] corner = new float[4];
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			float[] point = {(i % 2 == 0 ? -size[0] : size[0]) / 2, (i < 2 ? -size[1] : size[1]) / 2, 0, 1};
			Matrix.multiplyMV(corner, 0, mvp, 0, point, 0);
			float screenX = (corner[0] / corner[3] + 1) / 2 * mViewWidth;
			float screenY = (1 - corner[1] / corner[3]) / 2 * mViewHeight;
			minX = Math.min(minX, screenX);
			maxX = Math.max(maxX, screenX);
			minY = Math.min(minY, screenY);
			maxY = Math.max(maxY, screenY);
		}
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	private void drawTarget() {
		float halfWidth = targetPositiveDimensions.getData()[0] / 2;
		MEDIA_STATE status = mVideoPlayerHelper.getStatus();

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		if ((status == MEDIA_STATE.PLAYING || status == MEDIA_STATE.PAUSED || status == MEDIA_STATE.REACHED_END)
				&& mVideoPlayerHelper.getVideoWidth() > 0) {
			float[] textureMatrix = new float[16];
			mVideoPlayerHelper.updateVideoData(mVideoTextureMatrix);
			Matrix.multiplyMM(textureMatrix, 0, mVideoTextureMatrix, 0, FLIP_T, 0);
			float aspect = (float) mVideoPlayerHelper.getVideoHeight() / mVideoPlayerHelper.getVideoWidth();
			drawQuad(mVideoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoPlaybackTextureID[0],
					halfWidth, halfWidth * aspect, textureMatrix);
		} else {
			drawTexture(TEXTURE_KEYFRAME, halfWidth);
		}

		// A loaded video shows what a tap would do: play it, wait, or nothing, it failed.
		if (mVideoPlayerHelper.getEntry() != null) {
			if (status == MEDIA_STATE.NOT_READY)
				drawTexture(TEXTURE_BUSY, halfWidth / 4);
			else if (status == MEDIA_STATE.ERROR)
				drawTexture(TEXTURE_ERROR, halfWidth / 4);
			else if (status != MEDIA_STATE.PLAYING)
				drawTexture(TEXTURE_PLAY, halfWidth / 4);
		}

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/** Draws the texture in slot, halfWidth wide either side of the target's centre. */
	private void drawTexture(int slot, float halfWidth) {
		Texture texture = mTextures.get(slot);
		if (texture != null)
			drawQuad(mProgram, GLES20.GL_TEXTURE_2D, texture.mTextureID[0],
					halfWidth, halfWidth * texture.mHeight / texture.mWidth, IDENTITY);
	}

	private void drawQuad(int program, int textureTarget, int textureID, float scaleX, float scaleY,
			float[] textureMatrix) {
		float[] modelView = new float[16];
		float[] mvp = new float[16];
		Matrix.scaleM(modelView, 0, mModelViewMatrix, 0, scaleX, scaleY, 1);
		Matrix.multiplyMM(mvp, 0, mProjectionMatrix, 0, modelView, 0);

		GLES20.glUseProgram(program);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, QUAD_VERTICES);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, QUAD_TEXCOORDS);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glEnableVertexAttribArray(texCoord);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(textureTarget, textureID);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, textureMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
	}

	private static int createProgram(String fragmentShader) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(program);
		return program;
	}

	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer floatBuffer(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
