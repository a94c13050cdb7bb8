package com.jaltatra.mobile.amp.gdi;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A window-sized bitmap that is allocated on first use and can be swapped out: its pixels then
 * wait in the GDI until getBitmap brings them back. Counted as swapped whenever no bitmap is live.
 */
public class MemBitmap {
	
	private final int mWidth, mHeight;
	private Bitmap mBmp = null;
	/**
	 * Set on the first allocation and cleared by recycle. It lets getBitmap bring back swapped
	 * pixels without create.
	 */
	private boolean mInited = false;
	private boolean mLocked = false;
	private GDI mKeeper = null;
	
	public MemBitmap(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public Bitmap getBitmapDirect() {
		return mBmp;
	}
	
	/**
	 * Brings swapped pixels back; a bitmap never used yet is allocated only when create is set.
	 */
	public synchronized Bitmap getBitmap(GDI gdi, boolean create) {
		// Without create, a bitmap never used answers null.
		if (null == mBmp && null != gdi && (create || mInited)) {
			mBmp = gdi.createBitmap(mWidth, mHeight, true);
			if (null != mBmp) {
				// Null on the first allocation, which leaves the bitmap transparent.
				byte[] px = gdi.takeBack(this);
				if (null != px) {
					mBmp.copyPixelsFromBuffer(ByteBuffer.wrap(px));
				}
				// The pixels are back, so the GDI no longer holds any for this owner.
				mKeeper = null;
				mInited = true;
			}
		}
		return mBmp;
	}
	
	public boolean hasInited() {
		return mInited;
	}
	
	public synchronized boolean isSwaped() {
		return null == mBmp;
	}
	
	/**
	 * Gives the pixels to the GDI to keep and frees the bitmap; 1 when done, 0 when there is no
	 * live bitmap or it is locked.
	 */
	public synchronized int swap(GDI gdi) {
		if (null == mBmp || mLocked || null == gdi) return 0;
		// The pixels are copied before the bitmap is recycled.
		gdi.keep(this, mBmp);
		mKeeper = gdi;
		mBmp.recycle();
		mBmp = null;
		return 1;
	}
	
	public synchronized void lock(boolean lock) {
		mLocked = lock;
	}
	
	public synchronized void recycle() {
		if (null != mBmp) {
			mBmp.recycle();
			mBmp = null;
		}
		if (null != mKeeper) {
			// Drops any kept pixels so the GDI's map does not hold them after the bitmap is gone.
			mKeeper.takeBack(this);
			mKeeper = null;
		}
		mInited = false;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
}
