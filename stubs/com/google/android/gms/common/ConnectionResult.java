package com.google.android.gms.common;
// Stand-in for Google Play services (not served here): the availability results the map checks.
public class ConnectionResult {
	public static final int SUCCESS = 0, SERVICE_MISSING = 1, SERVICE_VERSION_UPDATE_REQUIRED = 2, SERVICE_DISABLED = 3, SIGN_IN_REQUIRED = 4, INVALID_ACCOUNT = 5, RESOLUTION_REQUIRED = 6, NETWORK_ERROR = 7, INTERNAL_ERROR = 8, SERVICE_INVALID = 9, LICENSE_CHECK_FAILED = 11;
}
