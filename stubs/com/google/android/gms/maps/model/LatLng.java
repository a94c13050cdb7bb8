package com.google.android.gms.maps.model;
// Stand-in for Google Maps (not served here): a point in degrees.
public class LatLng {
	public final double latitude, longitude;
	/**
	 * Both values are kept as given; Google Maps clamps latitude and wraps longitude.
	 */
	public LatLng(double la, double lo) { latitude = la; longitude = lo; }
}
