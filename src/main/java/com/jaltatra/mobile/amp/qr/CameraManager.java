package com.jaltatra.mobile.amp.qr;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera, through android.hardware.Camera: shows its preview on the capture screen's
 * surface and hands single preview frames to a handler on request. It focuses continuously where
 * the camera can, else by auto focus on request.
 */
@SuppressWarnings("deprecation")
final class CameraManager implements Camera.PreviewCallback, Camera.AutoFocusCallback {

	/** How long after one auto focus ends the next is asked for. */
	private static final long AUTO_FOCUS_INTERVAL = 1500L;

	Camera mCamera;
	private Camera.Size mPreviewSize;
	private Handler mPreviewHandler;
	private int mPreviewMessage;
	private boolean mAutoFocus;
	private Handler mAutoFocusHandler;
	private int mAutoFocusMessage;

	void openDriver(SurfaceHolder holder) throws IOException {
		// Camera.open() opens the first back-facing camera and answers null when there is none.
		mCamera = Camera.open();
		if (mCamera == null) {
			throw new IOException("no back camera");
		}
		mCamera.setPreviewDisplay(holder);
		Camera.Parameters parameters = mCamera.getParameters();
		mAutoFocus = false;
		// Continuous focus needs no requests, so mAutoFocus stays false and requestAutoFocus does
		// nothing. Without either mode, focus is never asked for.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		} else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(parameters);
			mAutoFocus = true;
		}
		// The preview size is read, not set. Every frame comes in this size.
		mPreviewSize = parameters.getPreviewSize();
	}

	void startPreview() {
		mCamera.startPreview();
	}

	/** The next preview frame goes to the handler as message (data, arg1 width, arg2 height). */
	void requestPreviewFrame(Handler handler, int message) {
		mPreviewHandler = handler;
		mPreviewMessage = message;
		// One-shot: each frame must be asked for again, so the decode side gets at most one frame
		// at a time.
		mCamera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Handler handler = mPreviewHandler;
		if (handler != null) {
			// Cleared before sending, so a frame arriving after closeDriver, or a second frame,
			// goes nowhere.
			mPreviewHandler = null;
			handler.obtainMessage(mPreviewMessage, mPreviewSize.width, mPreviewSize.height, data).sendToTarget();
		}
	}

	/**
	 * On a camera with auto focus only, focuses now; once the focus ends, the handler gets the
	 * message after a short interval.
	 */
	void requestAutoFocus(Handler handler, int message) {
		if (mAutoFocus) {
			mAutoFocusHandler = handler;
			mAutoFocusMessage = message;
			mCamera.autoFocus(this);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Handler handler = mAutoFocusHandler;
		if (handler != null) {
			mAutoFocusHandler = null;
			// The next focus is asked for 1.5 s after this one ends, whether or not it succeeded.
			handler.sendEmptyMessageDelayed(mAutoFocusMessage, AUTO_FOCUS_INTERVAL);
		}
	}

	void closeDriver() {
		// The handlers are cleared first, so late camera callbacks send nothing.
		mPreviewHandler = null;
		mAutoFocusHandler = null;
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
