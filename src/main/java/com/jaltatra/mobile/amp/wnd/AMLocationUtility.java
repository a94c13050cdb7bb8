package com.jaltatra.mobile.amp.wnd;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

/**
 * The map's location on Android's LocationManager: one provider, GPS for fine accuracy and the
 * network otherwise, whose updates go to one listener on the main thread.
 */
public class AMLocationUtility {
	private LocationManager mLocationManager;
	private LocationListener mListener;
	/**
	 * The network provider until setAccuracy chooses.
	 */
	private String mProvider = LocationManager.NETWORK_PROVIDER;

	public AMLocationUtility(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(LocationListener listener) {
		mListener = listener;
	}

	/** The accuracy is one of Criteria's: ACCURACY_FINE takes GPS, any other the network. */
	public void setAccuracy(int accuracy) {
		// Read by StartLocation and getLocation when they are called; updates already running keep
		// their provider.
		mProvider = accuracy == Criteria.ACCURACY_FINE ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
	}

	public boolean IsGpsEnable() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void StartLocation() {
		// Zero time and distance ask for every update the provider gives, delivered on the main
		// thread whichever thread calls.
		mLocationManager.requestLocationUpdates(mProvider, 0, 0, mListener, Looper.getMainLooper());
	}

	public void StopLocation() {
		mLocationManager.removeUpdates(mListener);
	}

	/** The provider's last known fix; 0, 0 when it has none. */
	public LocationPoint getLocation() {
		LocationPoint lp = new LocationPoint();
		Location location = mLocationManager.getLastKnownLocation(mProvider);
		if (location != null) {
			lp.lLatitude = location.getLatitude();
			lp.lLongitude = location.getLongitude();
		}
		return lp;
	}

	/** LocationProvider.AVAILABLE while the provider is enabled, OUT_OF_SERVICE otherwise. */
	public int getGpsStatus() {
		// Checks the chosen provider, so with network accuracy it reports on the network provider,
		// not GPS.
		return mLocationManager.isProviderEnabled(mProvider) ? LocationProvider.AVAILABLE
				: LocationProvider.OUT_OF_SERVICE;
	}

	public class LocationPoint {
		public double lLatitude;
		public double lLongitude;
	}
}
