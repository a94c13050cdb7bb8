package com.google.android.gms.common;
import android.content.Context;
import android.content.pm.PackageManager;
// Stand-in for Google Play services (not served here): they are available when their package is installed.
public class GooglePlayServicesUtil {
	/**
	 * Checks only that the package is installed, unlike the library, which also checks its version
	 * and state.
	 */
	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
