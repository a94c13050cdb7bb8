package com.google.android.gms.maps.model;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.google.android.gms.maps.GoogleMap;
// Stand-in for Google Maps (not served here): a marker is an image view of its icon on the map
// view, tagged with the marker; a tap on it is a click, which opens the info window unless the
// click listener consumes it.
public class Marker {
	private final ViewGroup mMap;
	private final ImageView mView;
	private final MarkerOptions mOptions;
	private boolean mInfoWindowShown;
	public Marker(ViewGroup map, MarkerOptions o, final GoogleMap.OnMarkerClickListener click) {
		mMap = map;
		mOptions = o;
		mView = new ImageView(map.getContext());
		if (o.icon.bitmap != null) {
			mView.setImageBitmap(o.icon.bitmap);
		} else {
			mView.setImageDrawable(new ColorDrawable(o.icon.color));
		}
		mView.setTag(this);
		mView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Google Maps also moves the camera to the marker on an unconsumed click; this
				// stub does not.
				if (!click.onMarkerClick(Marker.this)) {
					showInfoWindow();
				}
			}
		});
		map.addView(mView);
	}
	public LatLng getPosition() { return mOptions.position; }
	public String getTitle() { return mOptions.title; }
	public String getSnippet() { return mOptions.snippet; }
	public boolean isInfoWindowShown() { return mInfoWindowShown; }
	public void showInfoWindow() { mInfoWindowShown = true; }
	public void remove() { mMap.removeView(mView); }
}
