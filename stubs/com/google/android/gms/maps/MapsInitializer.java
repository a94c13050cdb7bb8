package com.google.android.gms.maps;
import android.content.Context;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
// SKELETON: to be written (issue 8)
public class MapsInitializer {
	public static void initialize(Context c) throws GooglePlayServicesNotAvailableException {}
}
