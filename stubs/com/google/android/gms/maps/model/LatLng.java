package com.google.android.gms.maps.model;
// SKELETON: to be written (issue 8)
public class LatLng {
	public final double latitude, longitude;
	public LatLng(double la, double lo) { latitude = la; longitude = lo; }
}
