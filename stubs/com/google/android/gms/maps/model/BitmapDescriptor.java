package com.google.android.gms.maps.model;
import android.graphics.Bitmap;
// Stand-in for Google Maps (not served here): a marker icon, a bitmap or else a plain colour.
public class BitmapDescriptor {
	final Bitmap bitmap;
	final int color;
	BitmapDescriptor(Bitmap bitmap, int color) {
		this.bitmap = bitmap;
		this.color = color;
	}
}
