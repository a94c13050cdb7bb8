package com.google.android.gms.maps.model;
// Stand-in for Google Maps (not served here): what a new marker is made of.
public class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
	/**
	 * A null position is accepted here; Google Maps rejects it.
	 */
	public MarkerOptions position(LatLng l) { position = l; return this; }
	public MarkerOptions title(String s) { title = s; return this; }
	public MarkerOptions snippet(String s) { snippet = s; return this; }
	public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
}
