package com.google.android.gms.common;
// Stand-in for Google Play services (not served here): thrown when the maps cannot start without them.
public class GooglePlayServicesNotAvailableException extends Exception {
}
