package com.google.android.gms.common;
// SKELETON: to be written (issue 8)
public class GooglePlayServicesNotAvailableException extends Exception {
}
