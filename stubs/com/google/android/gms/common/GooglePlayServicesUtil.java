package com.google.android.gms.common;
import android.content.Context;
// SKELETON: to be written (issue 8)
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SERVICE_MISSING; }
}
