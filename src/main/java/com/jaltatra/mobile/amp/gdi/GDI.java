package com.jaltatra.mobile.amp.gdi;

import android.graphics.Bitmap;

// SKELETON: to be written (issue 5)
public class GDI {
	public Bitmap createBitmap(int width, int height, boolean clear) { return null; }
}
