/*
 * Embeds a Google Maps view in a ContainerView and relays map, marker and location events to the
 * native side as posted thread messages. InitMapView must run first: it checks Play services and,
 * on success, builds the MapView, the location helper and the listeners, then sets mbInitial. The
 * setters only store options, and UpdateParam applies them to the map together. Markers live in
 * mMarkerList under caller-chosen indexes, so add, remove, select and click lookups all go through
 * that map. Visibility, enabled state, screen state and activity status callbacks all pause or
 * resume the MapView, and DestoryMap and Release tear everything down.
 */
package com.jaltatra.mobile.amp.wnd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jaltatra.mobile.amp.JaltatraActivity;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class AMMapViewContainer extends ContainerView implements LocationListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener,
		GoogleMap.OnCameraChangeListener, JaltatraActivity.ActivityStatusListener {
	private MapView mMapView;
	private GoogleMap mMap;
	private AMLocationUtility mLocationUtil;

	/**
	 * Becomes true only on the success path of InitMapView. ResumeMap, PauseMap, UpdateParam,
	 * AddMarker and SelectMarker do nothing, or fail, while it is false.
	 */
	private boolean mbInitial = false;

	/**
	 * Holds the last error, reported by getLastErrorCode and getLastError: -1012 for a failed Play
	 * services check, -1011 from SendMsgAfterException, 15 or 17 from provider status, and 0 with
	 * an empty text once a location update or an AVAILABLE status clears it.
	 */
	private int iErrorCode = 0;
	private String mStrError = "";

	/**
	 * These option fields keep whatever the setters store, and none of them affects the map until
	 * UpdateParam runs.
	 */
	private boolean bZoomable;
	private boolean bMoveable;
	private boolean bLocateToCurrent;
	private int iMapAccuracy;
	private int iMapType;
	private double dwLongitude;
	private double dwLatitude;
	/**
	 * UpdateParam sets this to 15, or to 10 for map types 1 and 2. Before the first UpdateParam it
	 * is 0, and that is the zoom AddMarker and SelectMarker would animate to.
	 */
	private int iZoomLevel;
	private JaltatraActivity activity;

	/**
	 * Keyed by the caller's iIndex, so there is at most one entry per index.
	 */
	private HashMap<Integer, MapMarkerObject> mMarkerList = new HashMap<Integer, MapMarkerObject>();

	/**
	 * Earth's equatorial radius in kilometres, which makes getDistance return kilometres.
	 */
	private double EARTH_RADIUS = 6378.137;

	/**
	 * Keeps the AddMarker arguments together with the Marker that the map returned. The lookups
	 * read back hMarker, the coordinates and iIndex.
	 */
	class MapMarkerObject {
		public String strTitle;
		public String strSubTitle;
		public double dwLatitude;
		public double dwLongitude;
		public boolean bLocationToHere;
		public int iColor;
		public Bitmap hBitmap;
		public int iIndex;
		public Marker hMarker;

		public MapMarkerObject(String strTitle, String strSubTitle,
				double dwLatitude, double dwLongitude,
				boolean bLocationToHere, int iColor, Bitmap hBitmap,
				int iIndex, Marker hMarker) {
			this.strTitle = strTitle;
			this.strSubTitle = strSubTitle;
			this.dwLatitude = dwLatitude;
			this.dwLongitude = dwLongitude;
			this.bLocationToHere = bLocationToHere;
			this.iColor = iColor;
			this.hBitmap = hBitmap;
			this.iIndex = iIndex;
			this.hMarker = hMarker;
		}
	}

	/**
	 * None of the constructors builds the map; that waits for InitMapView.
	 */
	public AMMapViewContainer(Context context) {
		super(context);
	}

	public AMMapViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMMapViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns true only when Play services report SUCCESS and the map was built. Any other result
	 * shows a toast, sets error code -1012 and posts a message to the native side. The context
	 * must be an JaltatraActivity or the cast throws.
	 */
	public boolean InitMapView(Context context)
			throws GooglePlayServicesNotAvailableException {
		activity = (JaltatraActivity) context;

		int nCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (nCheck != ConnectionResult.SUCCESS) {
			String strErrorMessage;
			switch (nCheck) {
			case ConnectionResult.SERVICE_MISSING:
				strErrorMessage = "Google play services is missing!";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				strErrorMessage = "This function won't run unless you update Google Play services.";
				break;
			case ConnectionResult.SERVICE_DISABLED:
				strErrorMessage = "Google play services is disabled!";
				break;
			case ConnectionResult.SIGN_IN_REQUIRED:
				strErrorMessage = "Google play services - sign in required!";
				break;
			case ConnectionResult.INVALID_ACCOUNT:
				strErrorMessage = "Google play services - invalid account!";
				break;
			case ConnectionResult.RESOLUTION_REQUIRED:
				strErrorMessage = "Google play services - resolution required!";
				break;
			case ConnectionResult.NETWORK_ERROR:
				strErrorMessage = "Google play services can not connect network!";
				break;
			case ConnectionResult.INTERNAL_ERROR:
				strErrorMessage = "Google play services - internal error!";
				break;
			case ConnectionResult.SERVICE_INVALID:
				strErrorMessage = "Google play services is invalid!";
				break;
			case ConnectionResult.LICENSE_CHECK_FAILED:
				strErrorMessage = "Google play services license check failed!";
				break;
			default:
				strErrorMessage = "This function won't work unless you enable Google Play services.";
				break;
			}
            Toast.makeText(activity, strErrorMessage,Toast.LENGTH_SHORT).show();
			mStrError = strErrorMessage;
			iErrorCode = -1012;
			// map error message
			TrackMessage(66314, 0, 0);
		} else {
			// The MapView is created only after Play services report success. It gets onCreate and
			// onResume right after it is added, so it is live before getMap is called.
			mMapView = new MapView(context);
			
			MapsInitializer.initialize(context);
			if (mMapView != null) {
				this.addView(mMapView);
				mMapView.onCreate(null);
				mMapView.onResume();
				mMap = mMapView.getMap();
			}
			mLocationUtil = new AMLocationUtility(context);
			// Location updates arrive at onLocationChanged and onStatusChanged in this class.
			mLocationUtil.setLocationListener(this);
			mMap.setOnMarkerClickListener(this);
			mMap.setOnMarkerDragListener(this);
			mMap.setOnCameraChangeListener(this);
			mbInitial = true;
			// Registering routes the activity's resume and pause into onResume and onPause here.
			// Release removes the registration.
			activity.addStatusListener(this);
		}
		return mbInitial;
	}
	
	/**
	 * Records error -1011 and posts the same 66314 message as a failed Play services check. It
	 * shows its toast on activity, which InitMapView sets on its first line.
	 */
	public void SendMsgAfterException(){
		Toast.makeText(activity, "Unknown issue with Google Play services.",Toast.LENGTH_SHORT).show();
		mStrError = "Unknown issue with Google Play services.";
		iErrorCode = -1011;
		TrackMessage(66314, 0, 0);
	}

	/**
	 * A true argument hides the map and removes it from this container. A false argument makes it
	 * visible and adds it back as a child unless it is one already.
	 */
	public void hideMapView(boolean bHide) {
		if (mMapView != null) {
			mMapView.setVisibility(bHide ? View.INVISIBLE : View.VISIBLE);
			if(!bHide){
				if (mMapView.getParent() == null)
					this.addView(mMapView);
			}
			else{//removeView
				this.removeView(mMapView);
			}
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (mMapView != null) {
			mMapView.setLayoutParams(params);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mMapView != null) {
			// Places the map at the container's own origin and gives it the full size. For
			// example, l=100, r=500, t=0, b=300 gives a 400 by 300 map at 0, 0.
			mMapView.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// This must run before ResumeMap, because ResumeMap checks getVisibility and would
		// otherwise still see the old value.
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			ResumeMap();
		} else {
			PauseMap();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling resumes the map only if it is also visible, because ResumeMap checks
		// visibility. Disabling always pauses it.
		if (enabled) {
			ResumeMap();
		} else {
			PauseMap();
		}
	}

	/**
	 * Empty override, so the superclass implementation does not run.
	 */
	@Override
	public void onFinishTemporaryDetach() {

	}

	public void ResumeMap() {
		if (mMapView != null && getVisibility() == View.VISIBLE && mbInitial) {
			mMapView.onResume();
		}
	}

	public void PauseMap() {
		// Unlike ResumeMap this does not check visibility, so a hidden map can still be paused.
		if (mMapView != null && mbInitial) {
			mMapView.onPause();
		}
	}

	public void DestoryMap() {
		// Markers are removed first, while the map that owns them still exists.
		RemoveAllMarker();
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}

		// Location updates are stopped here whether or not locate-to-current is still on, since
		// UpdateParam may have started them before it was turned off.
		if (mLocationUtil != null) {
			mLocationUtil.StopLocation();
			mLocationUtil = null;
		}
	}

	@Override
	public void Release() {
		// DestoryMap already nulls mMapView and mLocationUtil. Afterwards the map reference and
		// the activity listener are dropped before the superclass releases.
		DestoryMap();

		mMap = null;
		mLocationUtil = null;
		if (activity != null) {
			activity.removeStatusListener(this);
		}
		activity = null;
		super.Release();
	}

	public void setZoomable(boolean bZoom) {
		this.bZoomable = bZoom;
	}

	public void setMoveable(boolean bMove) {
		this.bMoveable = bMove;
	}

	public void setLocateToCurrent(boolean bLocate) {
		this.bLocateToCurrent = bLocate;
	}

	public void setMapAccuracy(int iAccuracy) {
		this.iMapAccuracy = iAccuracy;
	}

	public void setMapType(int iType) {
		this.iMapType = iType;
	}

	/**
	 * Longitude comes first here, then latitude. UpdateParam swaps them back into LatLng order.
	 */
	public void setPosition(double longitude, double latitude) {
		this.dwLongitude = longitude;
		this.dwLatitude = latitude;
	}

	public boolean UpdateParam() {
		if (mbInitial) {
			this.iZoomLevel = 15;
			if (mMapView != null) {
				UiSettings setting = mMap.getUiSettings();
				// bZoomable drives both the zoom buttons and pinch zoom, while bMoveable drives
				// only scrolling.
				setting.setZoomControlsEnabled(bZoomable);
				setting.setScrollGesturesEnabled(bMoveable);
				setting.setZoomGesturesEnabled(bZoomable);

				// Type codes: 1 gives satellite and 2 gives hybrid, both at zoom 10. Anything else
				// gives normal at zoom 15; for example 7 becomes normal at zoom 15.
				switch (this.iMapType) {
				case 0:
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				case 1:
					this.iZoomLevel = 10;
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
				case 2:
					this.iZoomLevel = 10;
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					break;
				default:
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				}

				// localize to main position
				LatLng latlng = new LatLng(dwLatitude, dwLongitude);
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng,
						iZoomLevel));

				// When locating to the current position, a fix is used unless it is 0, 0, which
				// stands for none. Otherwise the camera stays at the position given to setPosition.
				if (bLocateToCurrent && mLocationUtil != null) {
					// The accuracy must be set before StartLocation so that updates use it.
					mLocationUtil.setAccuracy(iMapAccuracy);
					mLocationUtil.IsGpsEnable();
					mLocationUtil.StartLocation();
					AMLocationUtility.LocationPoint lp = mLocationUtil.getLocation();
					if (lp.lLatitude != 0 || lp.lLongitude != 0) {
						latlng = new LatLng(lp.lLatitude, lp.lLongitude);
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								latlng, iZoomLevel));
					}
					else{
						// If the first read gives 0, 0, the location is read again after the GPS
						// status query, and the camera moves only if this later read is non-zero.
						// onLocationChanged can still move it when a fix arrives later.
						mLocationUtil.getLocation();
						lp = mLocationUtil.getLocation();
						mLocationUtil.getGpsStatus();
						if (lp.lLatitude != 0 || lp.lLongitude != 0) {
							latlng = new LatLng(lp.lLatitude, lp.lLongitude);
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
									latlng, iZoomLevel));
						}
					}
				}
			}
		}
		// Returns false on every path.
		return false;
	}

	/**
	 * Converts degrees to radians; for example 180 becomes Math.PI.
	 */
	public double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Haversine great-circle distance from two latitude and longitude pairs in degrees. Example:
	 * 0, 0 to 0, 1 gives a=0, b of one degree, and s=2*asin(sin(0.5 degrees)), about 0.0174533
	 * rad. Multiplied by 6378.137 that is 111.3195 km after rounding.
	 */
	public double getDistance(double dwlat1, double dwlng1, double dwlat2,
			double dwlng2) {
		double radLat1 = rad(dwlat1);
		double radLat2 = rad(dwlat2);
		double a = radLat1 - radLat2;
		double b = rad(dwlng1) - rad(dwlng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimals, a tenth of a metre. For example, 111.31949 becomes 111.3195.
		s = Math.round(s * 10000) / 10000.0;
		return s; // unit:KM
	}

	public String getLastError() {
		return mStrError;
	}

	public int getLastErrorCode() {
		return iErrorCode;
	}

	@Override
	public void onScreenStateChanged(int screenState)
	{
		// The map resumes only when the screen turns on while the view is visible. Any other
		// state, including screen on but hidden, pauses it.
		if(screenState==View.SCREEN_STATE_ON&&(getVisibility()==View.VISIBLE)){
			if(mMapView!=null){
				mMapView.onResume();
			}
		}
		else{
			if(mMapView!=null)
			{
				mMapView.onPause();
			}
		}
	}
	
	/**
	 * Asks for up to 10 addresses and keeps the text of the last one. It returns an empty string
	 * when there is no result or the lookup throws IOException.
	 */
	public String getAddressFromLocation(double dwLatitude, double dwLongitude) {
		String strRet = "";
		Geocoder coder = new Geocoder(activity);
		try {
			List<Address> addList = coder.getFromLocation(dwLatitude,
					dwLongitude, 10);
			if (addList != null) {
				Iterator<Address> iter = addList.iterator();
				while (iter.hasNext()) {
					Address add = iter.next();
					strRet = add.toString();
					 Log.i("JaltatraMobile", add.toString());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strRet;
	}

	/**
	 * Requires mLocationUtil to be non-null, because creating the inner LocationPoint dereferences
	 * it. It is set by a successful InitMapView and cleared by DestoryMap.
	 */
	public AMLocationUtility.LocationPoint getLocatiobnFromAddress(String strAddress) {
		AMLocationUtility.LocationPoint lp = mLocationUtil.new LocationPoint();
		// An empty address skips the lookup and returns the point unchanged. Among up to 10
		// matches, the last one's coordinates are kept.
		if (!"".equals(strAddress)) {
			Geocoder geocoder = new Geocoder(activity);
			try {
				List<Address> locationList = geocoder.getFromLocationName(
						strAddress, 10);
				if (locationList != null) {
					Iterator<Address> iter = locationList.iterator();
					while (iter.hasNext()) {
						Address add = iter.next();
						lp.lLatitude = add.getLatitude();
						lp.lLongitude = add.getLongitude();
						Log.i("JaltatraMobile", lp.toString());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return lp;
	}

	/**
	 * Fails when the map is not initialized. Markers are keyed by iIndex, so reusing an index
	 * replaces the stored entry and removes its marker from the map. A bitmap takes precedence
	 * over the color code.
	 */
	public boolean AddMarker(String strTitle, String strSubTitle,
			double dwLatitude, double dwLongitude, boolean bLocationToHere,
			int iColor, Bitmap hBitmap, int iIndex) {
		boolean result = true;
		if (!mbInitial) {
			result = false;
		} else {
			LatLng latlng = new LatLng(dwLatitude, dwLongitude);
			MarkerOptions hMarkOption = new MarkerOptions();
			hMarkOption.position(latlng);
			hMarkOption.title(strTitle);
			hMarkOption.snippet(strSubTitle);
			if (hBitmap != null) {
				hMarkOption
						.icon(BitmapDescriptorFactory.fromBitmap(hBitmap));
			} else {
				switch (iColor) {
				case 1: // Green
					hMarkOption
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					break;
				case 2: // Blue
					hMarkOption
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
					break;
				default: // Red
					hMarkOption
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					break;
				}
			}

			// The new marker is added before an old one with the same index is removed, so the old
			// one stays visible until the put below replaces it.
			Marker mark = mMap.addMarker(hMarkOption);
			if (bLocationToHere) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng,
						iZoomLevel));
			}
			MapMarkerObject mapObj = new MapMarkerObject(strTitle, strSubTitle,
					dwLatitude, dwLongitude, bLocationToHere, iColor, hBitmap,
					iIndex, mark);
			// put returns the entry this index held before, if there was one, which is how the
			// replaced marker is found.
			MapMarkerObject oldObj = mMarkerList.put(iIndex, mapObj);
			if (oldObj != null && oldObj.hMarker != null) {
				oldObj.hMarker.remove();
			}
		}
		return result;
	}

	/**
	 * Lookup is by index alone. It returns false when the index has no entry and true after
	 * removing the marker from both the map and mMarkerList.
	 */
	public boolean RemoveMarker(double dwLatitude, double dwLongitude,
			int iIndex) {
		boolean result = true;
		MapMarkerObject mapObj = mMarkerList.get(iIndex);
		if (mapObj != null) {
			Marker mark = mapObj.hMarker;
			mark.remove();
			mMarkerList.remove(iIndex);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Each marker is taken off the map before the list is cleared. It returns true even when the
	 * list is empty.
	 */
	public boolean RemoveAllMarker() {
		boolean result = true;
		Iterator it = this.mMarkerList.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			MapMarkerObject mapObj = mMarkerList.get(key);
			if (mapObj.hMarker != null) {
				mapObj.hMarker.remove();
			}
		}
		mMarkerList.clear();
		return result;
	}

	/**
	 * Centres on the coordinates stored for the index, at the current iZoomLevel, and opens that
	 * marker's info window. It returns false when the map is not initialized or the index is
	 * unknown.
	 */
	public boolean SelectMarker(double dwLatitude, double dwLongitude,
			int iIndex) {
		boolean result = false;
		if (mbInitial) {
			MapMarkerObject mapObj = mMarkerList.get(iIndex);
			if (mapObj != null) {
				LatLng latlng = new LatLng(mapObj.dwLatitude, mapObj.dwLongitude);
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng,
						iZoomLevel));

				mapObj.hMarker.showInfoWindow();
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onLocationChanged(Location location) {
		iErrorCode = 0;
		mStrError = "";
		// With locate-to-current on, updates stop after the first fix, so the camera follows one
		// fix only. newLatLng keeps the current zoom.
		if (bLocateToCurrent) {
			if (mLocationUtil != null) {
				mLocationUtil.StopLocation();
			}
			LatLng latlng = new LatLng(location.getLatitude(),
					location.getLongitude());
			mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Statuses other than these three leave the stored error as it was.
		switch (status) {
		case LocationProvider.AVAILABLE:
			iErrorCode = 0;
			mStrError = "";
			break;
		case LocationProvider.OUT_OF_SERVICE:
			iErrorCode = 15;
			mStrError = "GPS out of service!";
			TrackMessage(66314, 0, 0);
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			iErrorCode = 17;
			mStrError = "GPS temporarily unavailable!";
			TrackMessage(66314, 0, 0);
			break;
		}
	}

	/**
	 * Messages are posted when there is a parent container and a tag under Tag_ThreadID. The tag
	 * must hold a thread id as decimal text, or Long.valueOf throws. The parent's hash code
	 * identifies the target.
	 */
	public void TrackMessage(int iMessage, int wParam, int lParam) {
		{
			ContainerView parent = (ContainerView) getParent();
			if (parent != null) {
				Object tag = getTag(Tag_ThreadID);
				if (tag != null) {
					long lThreadId = Long.valueOf(String.valueOf(tag));
					int iHashCode = parent.hashCode();
					NDKAppFunction.JavaPostThreadMessage(lThreadId, iHashCode,
							iMessage, wParam, lParam, 0, 0);
				}
			}
		}
	}

	/**
	 * Every stored marker equal to the clicked one posts 66315 with its index in wParam. Returning
	 * false lets the map's default click handling, such as the info window, still run.
	 */
	@Override
	public boolean onMarkerClick(Marker mark) {
		Iterator it = this.mMarkerList.keySet().iterator();

		while (it.hasNext()) {
			Object key = it.next();
			MapMarkerObject mapObj = mMarkerList.get(key);
			if (mapObj.hMarker != null && mapObj.hMarker.equals(mark)) {
				// marker click message
				TrackMessage(66315, mapObj.iIndex, 0);
			}
		}
		return false;
	}

	@Override
	public void onMarkerDrag(Marker mark) {
		Iterator it = this.mMarkerList.keySet().iterator();

		while (it.hasNext()) {
			Object key = it.next();
			MapMarkerObject mapObj = mMarkerList.get(key);
			if (mapObj.hMarker != null && mapObj.hMarker.equals(mark)) {
			}
		}
	}

	@Override
	public void onMarkerDragEnd(Marker mark) {
	}

	@Override
	public void onMarkerDragStart(Marker mark) {
	}

	/**
	 * This fires for every camera move, including the animateCamera calls made in this class.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		// map change message
		TrackMessage(66316, 0, 0);
	}

	@Override
	public void onResume() {
		this.ResumeMap();
	}

	@Override
	public void onPause() {
		this.PauseMap();
	}

	@Override
	public void onDestory() {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}
}
