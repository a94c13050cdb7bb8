package com.jaltatra.mobile.amp.gdi;

import android.graphics.Bitmap;

// SKELETON: to be written (issue 5)
public class MemBitmap {
	public Bitmap getBitmapDirect() { return null; }
	public Bitmap getBitmap(GDI gdi, boolean create) { return null; }
	public boolean hasInited() { return false; }
	public boolean isSwaped() { return false; }
	public int swap(GDI gdi) { return 0; }
	public void lock(boolean lock) {}
	public void recycle() {}
	public int getWidth() { return 0; }
	public int getHeight() { return 0; }
}
