package com.google.android.gms.maps;
import com.google.android.gms.maps.model.LatLng;
// Stand-in for Google Maps (not served here): makes camera moves.
public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng l, float zoom) { return new CameraUpdate(l, zoom); }
	public static CameraUpdate newLatLng(LatLng l) { return new CameraUpdate(l, Float.NaN); }
}
