package com.google.android.gms.maps.model;
import android.graphics.Bitmap;
// SKELETON: to be written (issue 8)
public class BitmapDescriptorFactory {
	public static final float HUE_RED = 0f, HUE_GREEN = 120f, HUE_AZURE = 210f;
	public static BitmapDescriptor fromBitmap(Bitmap b) { return new BitmapDescriptor(); }
	public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(); }
}
