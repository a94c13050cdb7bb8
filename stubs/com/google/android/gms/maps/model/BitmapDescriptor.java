package com.google.android.gms.maps.model;
// SKELETON: to be written (issue 8)
public class BitmapDescriptor {
}
