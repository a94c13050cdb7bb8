package com.google.android.gms.maps;
// Stand-in for Google Maps (not served here): the map's zoom and move settings, all on at first.
public class UiSettings {
	private boolean mZoomControls = true, mScrollGestures = true, mZoomGestures = true;
	public void setZoomControlsEnabled(boolean b) { mZoomControls = b; }
	public void setScrollGesturesEnabled(boolean b) { mScrollGestures = b; }
	public void setZoomGesturesEnabled(boolean b) { mZoomGestures = b; }
	public boolean isZoomControlsEnabled() { return mZoomControls; }
	public boolean isScrollGesturesEnabled() { return mScrollGestures; }
	public boolean isZoomGesturesEnabled() { return mZoomGestures; }
}
