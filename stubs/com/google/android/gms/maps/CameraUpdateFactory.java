package com.google.android.gms.maps;
import com.google.android.gms.maps.model.LatLng;
// SKELETON: to be written (issue 8)
public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng l, float zoom) { return new CameraUpdate(); }
	public static CameraUpdate newLatLng(LatLng l) { return new CameraUpdate(); }
}
