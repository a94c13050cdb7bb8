package com.google.android.gms.maps;
import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
// Stand-in for Google Maps (not served here): the maps start only with Play services there.
public class MapsInitializer {
	public static void initialize(Context c) throws GooglePlayServicesNotAvailableException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(c) != ConnectionResult.SUCCESS) {
			throw new GooglePlayServicesNotAvailableException();
		}
	}
}
