/*
 * Runs one QR scan as its own activity. The camera opens only once both the preview surface exists
 * and camera permission is granted, from onResume or surfaceCreated. From then the main-thread
 * handler drives a loop: restart_preview starts the preview and asks for one frame for the decode
 * thread, decode_failed asks for the next, and decode_succeeded draws the result, beeps and
 * schedules the return. onPause closes the camera and stops the decode thread, so the next resume
 * opens both again.
 */
package com.jaltatra.mobile.amp.qr;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;

import java.io.IOException;

/**
 * The QR capture screen: the camera preview with the viewfinder over it; preview frames go one at
 * a time to the decode thread until a QR code is found, which beeps and returns its text
 * (EXTRA_TEXT) as the result. Its resources are the main activity's GetResourceID() array, handed
 * in as EXTRA_IDS and read by position; its handler's messages are the ids auto_focus,
 * restart_preview, decode_succeeded, decode_failed and return_scan_result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Handler.Callback {

	/**
	 * The array must hold at least 20 entries, since slots up to COLOR_POSSIBLE_RESULT_POINTS (19)
	 * are read; a zero in RAW_BEEP or a colour slot means none.
	 */
	public static final String EXTRA_IDS = "com.jaltatra.mobile.amp.qr.IDS";
	public static final String EXTRA_TEXT = "com.jaltatra.mobile.amp.qr.TEXT";

	// Positions in the GetResourceID() array
	static final int LAYOUT = 2;
	static final int LAYOUT_VIEWFINDER_VIEW = 3;
	static final int LAYOUT_PREVIEW_VIEW = 5;
	static final int RAW_BEEP = 6;
	static final int ID_AUTO_FOCUS = 7;
	static final int ID_RESTART_PREVIEW = 8;
	static final int ID_DECODE_SUCCEEDED = 9;
	static final int ID_DECODE_FAILED = 10;
	static final int ID_DECODE = 11;
	static final int ID_RETURN_SCAN_RESULT = 12;
	static final int COLOR_VIEWFINDER_MASK = 15;
	static final int COLOR_RESULT_VIEW = 16;
	static final int COLOR_VIEWFINDER_FRAME = 17;
	static final int COLOR_VIEWFINDER_LASER = 18;
	static final int COLOR_POSSIBLE_RESULT_POINTS = 19;

	private static final String TAG = "CaptureActivity";
	/** How long the found code's result colour shows before the screen closes. */
	private static final long RESULT_DURATION = 500L;

	/**
	 * Opened in initCamera and closed in onPause.
	 */
	final CameraManager mCameraManager = new CameraManager();
	SoundPool mSoundPool;
	private int[] mIds;
	private int mBeepId;
	private ViewfinderView mViewfinderView;
	private Handler mHandler;
	private DecodeThread mDecodeThread;
	private Handler mDecodeHandler;
	/**
	 * True between surfaceCreated and surfaceDestroyed; tells onResume whether it can open the
	 * camera at once or must wait for the callback.
	 */
	private boolean mHasSurface;

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIds = getIntent().getIntArrayExtra(EXTRA_IDS);
		setContentView(mIds[LAYOUT]);
		mViewfinderView = findViewById(mIds[LAYOUT_VIEWFINDER_VIEW]);
		mViewfinderView.setColors(color(COLOR_VIEWFINDER_MASK), color(COLOR_RESULT_VIEW),
				color(COLOR_VIEWFINDER_FRAME), color(COLOR_VIEWFINDER_LASER), color(COLOR_POSSIBLE_RESULT_POINTS));
		mSoundPool = new SoundPool.Builder().build();
		if (mIds[RAW_BEEP] != 0) {
			mBeepId = mSoundPool.load(this, mIds[RAW_BEEP], 1);
		}
		// Bound to the main looper, so every message reaches handleMessage on the UI thread.
		mHandler = new Handler(Looper.getMainLooper(), this);
		if (!cameraAllowed()) {
			// Only asks; the answer comes through onRequestPermissionsResult.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		}
	}

	/** The colour in that slot; a slot without one gives transparent. */
	@SuppressWarnings("deprecation")
	private int color(int slot) {
		return mIds[slot] != 0 ? getResources().getColor(mIds[slot]) : 0;
	}

	private boolean cameraAllowed() {
		return checkPermission(Manifest.permission.CAMERA, Process.myPid(),
				Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Granted, onResume follows and opens the camera.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(mIds[LAYOUT_PREVIEW_VIEW])).getHolder();
		if (mHasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		mCameraManager.closeDriver();
		if (mDecodeThread != null) {
			mDecodeThread.quit();
			try {
				// Waits until the decode thread has stopped, so the removals below clear every
				// message it sent.
				mDecodeThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of dropping it.
				Thread.currentThread().interrupt();
			}
			mDecodeThread = null;
			// Drops what the stopped loop left queued; a pending return_scan_result is not
			// removed, so a code already found still comes back.
			mHandler.removeMessages(mIds[ID_AUTO_FOCUS]);
			mHandler.removeMessages(mIds[ID_RESTART_PREVIEW]);
			mHandler.removeMessages(mIds[ID_DECODE_SUCCEEDED]);
			mHandler.removeMessages(mIds[ID_DECODE_FAILED]);
		}
		// Without a surface, the callback added in onResume is still pending and is removed here.
		if (!mHasSurface) {
			((SurfaceView) findViewById(mIds[LAYOUT_PREVIEW_VIEW])).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mSoundPool.release();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		// Not allowed yet: onResume comes back once the permission is answered.
		if (!cameraAllowed()) {
			return;
		}
		try {
			// A camera that cannot be opened, whether by IOException or a RuntimeException from
			// Camera.open, closes the screen.
			mCameraManager.openDriver(holder);
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "camera not available", e);
			finish();
			return;
		}
		mDecodeThread = new DecodeThread(mIds, mHandler, mViewfinderView);
		mDecodeThread.start();
		// Made after start because it runs on the decode thread's looper, with that thread as its
		// callback.
		mDecodeHandler = new Handler(mDecodeThread.getLooper(), mDecodeThread);
		// Sent rather than handled directly, so the first start goes through handleMessage like
		// every later one.
		mHandler.sendEmptyMessage(mIds[ID_RESTART_PREVIEW]);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == mIds[ID_RESTART_PREVIEW]) {
			mCameraManager.startPreview();
			// One-shot: a single frame is delivered, so the next is asked for only when decoding
			// fails.
			mCameraManager.requestPreviewFrame(mDecodeHandler, mIds[ID_DECODE]);
			// Does nothing on a continuous-focus camera; otherwise starts the focus cycle that
			// ID_AUTO_FOCUS keeps going.
			mCameraManager.requestAutoFocus(mHandler, mIds[ID_AUTO_FOCUS]);
		} else if (msg.what == mIds[ID_AUTO_FOCUS]) {
			mCameraManager.requestAutoFocus(mHandler, mIds[ID_AUTO_FOCUS]);
		} else if (msg.what == mIds[ID_DECODE_FAILED]) {
			mCameraManager.requestPreviewFrame(mDecodeHandler, mIds[ID_DECODE]);
		} else if (msg.what == mIds[ID_DECODE_SUCCEEDED]) {
			mViewfinderView.drawResult();
			if (mBeepId != 0) {
				mSoundPool.play(mBeepId, 1.0f, 1.0f, 1, 0, 1.0f);
			}
			// Held back by RESULT_DURATION (500 ms) so the result drawing stays visible; no frame
			// is requested, so scanning stops here.
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(mIds[ID_RETURN_SCAN_RESULT], ((Result) msg.obj).getText()), RESULT_DURATION);
		} else if (msg.what == mIds[ID_RETURN_SCAN_RESULT]) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, (String) msg.obj));
			finish();
		} else {
			// Unknown ids answer false and fall through to the Handler itself.
			return false;
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps a repeated callback from opening the camera a second time.
		if (!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag changes; the camera is closed in onPause.
		mHasSurface = false;
	}
}
