package com.google.android.gms.maps.model;
// Stand-in for Google Maps (not served here): where the camera looks and its zoom.
public class CameraPosition {
	public final LatLng target;
	public final float zoom;
	/**
	 * Only target and zoom are kept; Google Maps also keeps tilt and bearing.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
