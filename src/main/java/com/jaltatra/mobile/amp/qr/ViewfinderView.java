package com.jaltatra.mobile.amp.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Drawn over the camera preview: the mask around a square frame, the frame, a blinking laser
 * line across it and the possible result points the decoder reports; once a code is found, the
 * frame is filled with the result colour instead.
 */
public final class ViewfinderView extends View {

	/**
	 * Eight steps up to full and back down; at 80 ms a frame, one blink takes 640 ms.
	 */
	private static final int[] LASER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 80L;

	private final Paint mPaint = new Paint();
	/**
	 * Filled on the decode thread and drained by onDraw on the main thread, so every access holds
	 * its lock.
	 */
	private final ArrayList<float[]> mPossibleResultPoints = new ArrayList<float[]>();
	private int mMaskColor;
	private int mResultColor;
	private int mFrameColor;
	private int mLaserColor;
	private int mPointsColor;
	private int mLaserIndex;
	private boolean mResultFound;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setColors(int maskColor, int resultColor, int frameColor, int laserColor, int pointsColor) {
		mMaskColor = maskColor;
		mResultColor = resultColor;
		mFrameColor = frameColor;
		mLaserColor = laserColor;
		mPointsColor = pointsColor;
	}

	/** A point of the frame being decoded, as fractions of the frame's width and height. */
	void addPossibleResultPoint(float x, float y) {
		synchronized (mPossibleResultPoints) {
			mPossibleResultPoints.add(new float[] { x, y });
		}
	}

	void drawResult() {
		mResultFound = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// A centred square, 3/4 of the shorter side: 1080 by 1920 gives side 810, left 135, top
		// 555.
		int side = Math.min(width, height) * 3 / 4;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		int right = left + side;
		int bottom = top + side;

		mPaint.setColor(mMaskColor);
		// Four bands that do not overlap: top and bottom span the full width, and the sides cover
		// only the frame's height.
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, top, left, bottom, mPaint);
		canvas.drawRect(right, top, width, bottom, mPaint);
		canvas.drawRect(0, bottom, width, height, mPaint);

		if (mResultFound) {
			mPaint.setColor(mResultColor);
			canvas.drawRect(left, top, right, bottom, mPaint);
			// No further invalidate is posted, so the animation stops once the result shows.
			return;
		}

		mPaint.setColor(mFrameColor);
		canvas.drawRect(left, top, right, top + 2, mPaint);
		canvas.drawRect(left, top + 2, left + 2, bottom - 2, mPaint);
		canvas.drawRect(right - 2, top + 2, right, bottom - 2, mPaint);
		canvas.drawRect(left, bottom - 2, right, bottom, mPaint);

		mPaint.setColor(mLaserColor);
		mPaint.setAlpha(LASER_ALPHA[mLaserIndex]);
		mLaserIndex = (mLaserIndex + 1) % LASER_ALPHA.length;
		int middle = (top + bottom) / 2;
		canvas.drawRect(left + 2, middle - 1, right - 2, middle + 1, mPaint);

		mPaint.setColor(mPointsColor);
		synchronized (mPossibleResultPoints) {
			for (float[] point : mPossibleResultPoints) {
				canvas.drawCircle(point[0] * width, point[1] * height, 6.0f, mPaint);
			}
			// Each reported point is drawn once.
			mPossibleResultPoints.clear();
		}
		postInvalidateDelayed(ANIMATION_DELAY);
	}
}
