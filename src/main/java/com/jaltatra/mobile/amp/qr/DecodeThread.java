/*
 * Turns camera preview frames into QR results on a thread of its own, and reports candidate points
 * to the viewfinder while each frame is scanned. Message ids come from mIds, indexed by
 * CaptureActivity's ID_ constants, so the sender and the result handler must use the same numbers.
 * The reader calls foundPossibleResultPoint from inside decode on this thread, which is why
 * handleMessage stores the frame's width and height in fields first.
 */
package com.jaltatra.mobile.amp.qr;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes preview frames off the main thread: a decode message (frame, width, height) is answered
 * on the capture screen's handler with decode_succeeded (the Result) or decode_failed.
 */
final class DecodeThread extends HandlerThread implements Handler.Callback, ResultPointCallback {

	private final int[] mIds;
	private final Handler mResultHandler;
	private final ViewfinderView mViewfinderView;
	private final QRCodeReader mReader = new QRCodeReader();
	private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private int mWidth;
	private int mHeight;

	DecodeThread(int[] ids, Handler resultHandler, ViewfinderView viewfinderView) {
		super("QRDecode");
		mIds = ids;
		mResultHandler = resultHandler;
		mViewfinderView = viewfinderView;
		mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves messages with other ids to the handler's own handleMessage.
		if (msg.what != mIds[CaptureActivity.ID_DECODE]) {
			return false;
		}
		// These are set before decode because the point callback divides by them: a point at x 320
		// of a 640-wide frame reaches the viewfinder as 0.5.
		mWidth = msg.arg1;
		mHeight = msg.arg2;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) msg.obj, mWidth, mHeight, 0, 0,
				mWidth, mHeight, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
			mResultHandler.obtainMessage(mIds[CaptureActivity.ID_DECODE_SUCCEEDED], result).sendToTarget();
		} catch (ReaderException e) {
			mResultHandler.sendEmptyMessage(mIds[CaptureActivity.ID_DECODE_FAILED]);
		} finally {
			// This runs on success and failure alike, so no reader state carries into the next
			// frame.
			mReader.reset();
		}
		return true;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		mViewfinderView.addPossibleResultPoint(point.getX() / mWidth, point.getY() / mHeight);
	}
}
