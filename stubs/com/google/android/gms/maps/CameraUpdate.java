package com.google.android.gms.maps;
import com.google.android.gms.maps.model.LatLng;
// Stand-in for Google Maps (not served here): a camera move to a target, at a zoom or (NaN) at the current one.
public class CameraUpdate {
	final LatLng target;
	final float zoom;
	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
