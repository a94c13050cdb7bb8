package com.google.android.gms.maps;
// SKELETON: to be written (issue 8)
public class CameraUpdate {
}
