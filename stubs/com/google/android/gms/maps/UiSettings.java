package com.google.android.gms.maps;
// SKELETON: to be written (issue 8)
public class UiSettings {
	public void setZoomControlsEnabled(boolean b) {}
	public void setScrollGesturesEnabled(boolean b) {}
	public void setZoomGesturesEnabled(boolean b) {}
}
