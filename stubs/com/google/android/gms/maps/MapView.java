package com.google.android.gms.maps;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
// Stand-in for Google Maps (not served here): a plain view holding its GoogleMap from onCreate to
// onDestroy, resumed or paused.
public class MapView extends FrameLayout {
	private GoogleMap mMap;
	private boolean mResumed;
	public MapView(Context c) { super(c); }
	public void onCreate(Bundle b) { mMap = new GoogleMap(this); }
	public void onResume() { mResumed = true; }
	public void onPause() { mResumed = false; }
	public void onDestroy() {
		mResumed = false;
		mMap = null;
	}
	public GoogleMap getMap() { return mMap; }
	public boolean isResumed() { return mResumed; }
}
