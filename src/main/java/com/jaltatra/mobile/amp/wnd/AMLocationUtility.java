package com.jaltatra.mobile.amp.wnd;

import android.content.Context;
import android.location.LocationListener;

// SKELETON: to be written (issue 8)
public class AMLocationUtility {
	public AMLocationUtility(Context context) {}
	public void setLocationListener(LocationListener l) {}
	public void setAccuracy(int accuracy) {}
	public boolean IsGpsEnable() { return false; }
	public void StartLocation() {}
	public void StopLocation() {}
	public LocationPoint getLocation() { return new LocationPoint(); }
	public int getGpsStatus() { return 0; }
	public class LocationPoint { public double lLatitude; public double lLongitude; }
}
