package com.google.android.gms.maps;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
// SKELETON: to be written (issue 8)
public class MapView extends FrameLayout {
	public MapView(Context c) { super(c); }
	public void onCreate(Bundle b) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
	public GoogleMap getMap() { return new GoogleMap(); }
}
