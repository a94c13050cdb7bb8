package com.jaltatra.mobile.amp.qr;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera, through android.hardware.Camera: shows its preview on the capture screen's
 * surface and hands single preview frames to a handler on request.
 */
@SuppressWarnings("deprecation")
final class CameraManager implements Camera.PreviewCallback {

	Camera mCamera;
	private Camera.Size mPreviewSize;
	private Handler mPreviewHandler;
	private int mPreviewMessage;

	void openDriver(SurfaceHolder holder) throws IOException {
		mCamera = Camera.open();
		if (mCamera == null) {
			throw new IOException("no back camera");
		}
		mCamera.setPreviewDisplay(holder);
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		mPreviewSize = parameters.getPreviewSize();
	}

	void startPreview() {
		mCamera.startPreview();
	}

	/** The next preview frame goes to the handler as message (data, arg1 width, arg2 height). */
	void requestPreviewFrame(Handler handler, int message) {
		mPreviewHandler = handler;
		mPreviewMessage = message;
		mCamera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Handler handler = mPreviewHandler;
		if (handler != null) {
			mPreviewHandler = null;
			handler.obtainMessage(mPreviewMessage, mPreviewSize.width, mPreviewSize.height, data).sendToTarget();
		}
	}

	void closeDriver() {
		mPreviewHandler = null;
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
