package com.google.android.gms.maps;
import com.google.android.gms.maps.model.*;
// SKELETON: to be written (issue 8)
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_HYBRID = 4;
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker m); }
	public interface OnMarkerDragListener { void onMarkerDrag(Marker m); void onMarkerDragEnd(Marker m); void onMarkerDragStart(Marker m); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition p); }
	public void setOnMarkerClickListener(OnMarkerClickListener l) {}
	public void setOnMarkerDragListener(OnMarkerDragListener l) {}
	public void setOnCameraChangeListener(OnCameraChangeListener l) {}
	public UiSettings getUiSettings() { return new UiSettings(); }
	public void setMapType(int t) {}
	public void animateCamera(CameraUpdate u) {}
	public Marker addMarker(MarkerOptions o) { return new Marker(); }
}
