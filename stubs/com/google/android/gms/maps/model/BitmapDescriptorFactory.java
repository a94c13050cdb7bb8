package com.google.android.gms.maps.model;
import android.graphics.Bitmap;
import android.graphics.Color;
// Stand-in for Google Maps (not served here): a default marker is drawn in the full colour of its hue.
public class BitmapDescriptorFactory {
	public static final float HUE_RED = 0f, HUE_GREEN = 120f, HUE_AZURE = 210f;
	public static BitmapDescriptor fromBitmap(Bitmap b) { return new BitmapDescriptor(b, 0); }
	/**
	 * Gives a flat colour, unlike the library's tinted pin image.
	 */
	public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(null, Color.HSVToColor(new float[] { hue, 1, 1 })); }
}
