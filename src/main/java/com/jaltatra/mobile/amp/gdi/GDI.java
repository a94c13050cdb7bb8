package com.jaltatra.mobile.amp.gdi;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The drawing object shared by the providers: makes the bitmaps the DCs draw into and keeps the
 * pixels of a MemBitmap that was swapped out until it asks for them back.
 */
public class GDI {
	
	/**
	 * Keyed by the MemBitmap object itself. It holds one pixel copy per swapped bitmap until
	 * takeBack.
	 */
	private final HashMap<MemBitmap, byte[]> mKept = new HashMap<MemBitmap, byte[]>();
	
	/**
	 * A new bitmap always starts transparent, so clear needs nothing more here; null when a side
	 * is not positive or memory runs out.
	 */
	public Bitmap createBitmap(int width, int height, boolean clear) {
		if (width <= 0 || height <= 0) return null;
		try {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	/**
	 * Keeps a copy of the owner's pixels as they are stored, so they come back unchanged.
	 */
	synchronized void keep(MemBitmap owner, Bitmap bmp) {
		// One byte per stored byte. A 100x50 ARGB_8888 bitmap keeps 20000 bytes.
		byte[] px = new byte[bmp.getByteCount()];
		bmp.copyPixelsToBuffer(ByteBuffer.wrap(px));
		mKept.put(owner, px);
	}
	
	/**
	 * Hands the kept pixels back and forgets them; null if none are kept for that owner.
	 */
	synchronized byte[] takeBack(MemBitmap owner) {
		return mKept.remove(owner);
	}
}
