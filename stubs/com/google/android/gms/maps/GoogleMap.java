package com.google.android.gms.maps;
import com.google.android.gms.maps.model.*;
// Stand-in for Google Maps (not served here): keeps the map type, UI settings and camera; markers
// are views on its MapView, and a tap on one is a click on that marker.
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_HYBRID = 4;
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker m); }
	public interface OnMarkerDragListener { void onMarkerDrag(Marker m); void onMarkerDragEnd(Marker m); void onMarkerDragStart(Marker m); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition p); }

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	private int mMapType = MAP_TYPE_NORMAL;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMarkerClickListener mMarkerClick;
	private OnCameraChangeListener mCameraChange;
	private final OnMarkerClickListener mClick = new OnMarkerClickListener() {
		public boolean onMarkerClick(Marker m) {
			return mMarkerClick != null && mMarkerClick.onMarkerClick(m);
		}
	};

	GoogleMap(MapView view) { mView = view; }
	public void setOnMarkerClickListener(OnMarkerClickListener l) { mMarkerClick = l; }
	// Markers cannot be dragged on the stand-in, so no drag is ever reported.
	public void setOnMarkerDragListener(OnMarkerDragListener l) {}
	public void setOnCameraChangeListener(OnCameraChangeListener l) { mCameraChange = l; }
	public UiSettings getUiSettings() { return mUiSettings; }
	public void setMapType(int t) { mMapType = t; }
	public int getMapType() { return mMapType; }
	public CameraPosition getCameraPosition() { return mCamera; }
	/**
	 * Moves at once and calls the listener synchronously, unlike Google Maps, which animates over
	 * time.
	 */
	public void animateCamera(CameraUpdate u) {
		mCamera = new CameraPosition(u.target, Float.isNaN(u.zoom) ? mCamera.zoom : u.zoom);
		if (mCameraChange != null) {
			mCameraChange.onCameraChange(mCamera);
		}
	}
	public Marker addMarker(MarkerOptions o) { return new Marker(mView, o, mClick); }
}
