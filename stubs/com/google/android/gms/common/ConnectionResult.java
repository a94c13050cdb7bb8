package com.google.android.gms.common;
// SKELETON: to be written (issue 8)
public class ConnectionResult {
	public static final int SUCCESS = 0, SERVICE_MISSING = 1, SERVICE_VERSION_UPDATE_REQUIRED = 2, SERVICE_DISABLED = 3, SIGN_IN_REQUIRED = 4, INVALID_ACCOUNT = 5, RESOLUTION_REQUIRED = 6, NETWORK_ERROR = 7, INTERNAL_ERROR = 8, SERVICE_INVALID = 9, LICENSE_CHECK_FAILED = 11;
}
