/*
 * Tests AMMapViewContainer made as the engine makes it: open() creates the map window on the
 * engine thread and fetches the container by handle. When Play services is installed, it also
 * fetches the container's MapView child and GoogleMap. Settings go through setters and are applied
 * by UpdateParam, locations come from ShadowLocationManager, and geocoding comes from the Geo
 * shadow where a test asks for it. The MapView reports whether it is resumed, and markers show up
 * as its ImageView children tagged with their Marker. This lets tests follow the map through
 * pause, visibility, enabling, screen state and destroy.
 */
package com.jaltatra.mobile.amp.wnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.*;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.*;
import com.jaltatra.mobile.amp.TestApp;

import java.io.IOException;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AMMapViewContainerTest {
	TestApp app;
	int hWnd;
	AMMapViewContainer map;
	MapView mv;
	GoogleMap gm;
	ShadowLocationManager lm;

	/** A map window as the engine makes one, with Play services installed or not. */
	void open(boolean gms) throws Exception {
		app = TestApp.start();
		lm = shadowOf((LocationManager) app.activity.getSystemService("location"));
		if (gms) {
			// Installing a package with this name is what makes open(true) find Play services.
			PackageInfo p = new PackageInfo();
			p.packageName = "com.google.android.gms";
			shadowOf(app.activity.getPackageManager()).installPackage(p);
		}
		final AMWindow w = new AMWindow();
		w.width = 300;
		w.height = 400;
		w.visible = w.enabled = true;
		app.windowBlock().oData[0] = w;
		// Creation runs on the engine thread and returns the handle; ACT_GETCONTROL with it then
		// yields the container.
		hWnd = TestApp.onEngineThread(() -> app.runtime.ActionDispatch(0, WindowActionProvider.ACT_CREATEMAP));
		app.windowBlock().iData[0] = hWnd;
		app.runtime.ActionDispatch(0, WindowActionProvider.ACT_GETCONTROL);
		map = (AMMapViewContainer) app.windowBlock().oData[0];
		if (gms) {
			// The MapView exists only with Play services.
			mv = (MapView) map.getChildAt(0);
			gm = mv.getMap();
		}
	}

	static Location fix(double la, double lo) {
		Location l = new Location("gps");
		l.setLatitude(la);
		l.setLongitude(lo);
		return l;
	}

	void camera(double la, double lo, float zoom) {
		CameraPosition c = gm.getCameraPosition();
		assertEquals(la + "," + lo + "@" + zoom, c.target.latitude + "," + c.target.longitude + "@" + c.zoom);
	}

	@Test
	public void withoutPlayServicesTheMapReportsAnError() throws Exception {
		open(false);
		assertEquals("Google play services is missing!", ShadowToast.getTextOfLatestToast());
		// Missing services leaves error -1012, posts 66314 with the handle in field 1, adds no
		// MapView and refuses markers.
		assertEquals(-1012, map.getLastErrorCode());
		assertEquals(hWnd, TestApp.posted(66314).get(0)[1]);
		assertEquals(0, map.getChildCount());
		assertFalse(map.AddMarker("a", "b", 1, 2, false, 0, null, 1));
	}

	@Test
	public void updateParamAppliesSettingsAndLocatesToTheFix() throws Exception {
		open(true);
		// The map is resumed once open.
		assertTrue(mv.isResumed());
		map.setZoomable(false);
		map.setMoveable(true);
		map.setMapType(1);
		// Longitude comes first: setPosition(11, 48) centers at latitude 48, longitude 11.
		map.setPosition(11, 48);
		map.UpdateParam();
		assertFalse(gm.getUiSettings().isZoomControlsEnabled() || gm.getUiSettings().isZoomGesturesEnabled());
		assertTrue(gm.getUiSettings().isScrollGesturesEnabled());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gm.getMapType());
		// A set position is shown at zoom 10; located fixes below use 15.
		camera(48, 11, 10);
		// Applying settings posts 66316 with the handle.
		assertEquals(hWnd, TestApp.posted(66316).get(0)[1]);
		// locating: the network fix first, then a GPS update once
		lm.setLastKnownLocation("network", fix(50, 8));
		map.setMapType(7);
		map.setLocateToCurrent(true);
		map.UpdateParam();
		// Type 1 gave satellite; type 7 gives normal.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, gm.getMapType());
		// With only a network fix known, the map centers on it.
		camera(50, 8, 15);
		lm.setLastKnownLocation("gps", fix(52, 13));
		map.setMapAccuracy(Criteria.ACCURACY_FINE);
		map.UpdateParam();
		// Fine accuracy takes the GPS fix.
		camera(52, 13, 15);
		lm.simulateLocation(fix(53, 10));
		TestApp.idle();
		camera(53, 10, 15);
		// After the single update no listener remains registered.
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		// a fix west of Greenwich is taken too
		lm.setLastKnownLocation("gps", fix(40, -74));
		map.UpdateParam();
		// Negative longitudes are kept.
		camera(40, -74, 15);
	}

	@Test
	public void providerStatusSetsTheError() throws Exception {
		open(true);
		map.onStatusChanged("gps", LocationProvider.OUT_OF_SERVICE, null);
		// Out of service gives error 15 and temporarily unavailable gives 17; each posts 66314.
		assertEquals(15, map.getLastErrorCode());
		map.onStatusChanged("gps", LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		assertEquals(17, map.getLastErrorCode());
		assertEquals(2, TestApp.posted(66314).size());
		map.onStatusChanged("gps", LocationProvider.AVAILABLE, null);
		// Available clears the error to 0.
		assertEquals(0, map.getLastErrorCode());
	}

	ImageView marker(int i) {
		return (ImageView) mv.getChildAt(i);
	}

	@Test
	public void markersAreAddedSelectedClickedAndRemoved() throws Exception {
		open(true);
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Arguments are title, snippet, latitude, longitude, select flag, color index, image and
		// id; a selected marker moves the camera to it at zoom 0.
		assertTrue(map.AddMarker("Home", "here", 48, 11, true, 1, null, 5));
		assertTrue(map.AddMarker("Work", "there", 52, 13, false, 2, b, 6));
		camera(48, 11, 0);
		Marker m = (Marker) marker(0).getTag();
		assertEquals("Home here 48.0", m.getTitle() + " " + m.getSnippet() + " " + m.getPosition().latitude);
		// Color index 1 with no image gives green.
		assertEquals(0xFF00FF00, ((ColorDrawable) marker(0).getDrawable()).getColor());
		// A given bitmap is shown instead of a color.
		assertSame(b, ((BitmapDrawable) marker(1).getDrawable()).getBitmap());
		// Selecting by id 6 moves the camera and opens that marker's info window; an unknown id
		// fails.
		assertTrue(map.SelectMarker(0, 0, 6));
		camera(52, 13, 0);
		assertTrue(((Marker) marker(1).getTag()).isInfoWindowShown());
		assertFalse(map.SelectMarker(0, 0, 9));
		marker(0).performClick();
		// A click posts 66315 with the marker's id in field 3 and opens its info window.
		assertEquals(5, TestApp.posted(66315).get(0)[3]);
		assertTrue(m.isInfoWindowShown());
		assertTrue(map.RemoveMarker(0, 0, 5));
		// An id already removed cannot be removed again.
		assertFalse(map.RemoveMarker(0, 0, 5));
		assertEquals(1, mv.getChildCount());
		map.AddMarker("x", "", 1, 1, false, 0, null, 7);
		map.AddMarker("y", "", 1, 1, false, 0, null, 7);
		// A repeated id still adds a second marker.
		assertEquals(2, mv.getChildCount());
		assertTrue(map.RemoveAllMarker());
		assertEquals(0, mv.getChildCount());
	}

	@Implements(Geocoder.class)
	public static class Geo {
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double la, double lo, int n) throws IOException {
			// Reverse lookup returns the same list as a name lookup.
			return getFromLocationName("", n);
		}

		@Implementation
		protected List<Address> getFromLocationName(String s, int n) throws IOException {
			// A null list makes both lookups fail with IOException.
			if (found == null) throw new IOException();
			return found;
		}
	}

	@Test
	@Config(shadows = Geo.class)
	public void geocodingTakesTheLastAddress() throws Exception {
		open(true);
		// One degree apart at the equator gives exactly 111.3195.
		assertEquals(111.3195, map.getDistance(0, 0, 1, 0), 0);
		Geo.found = new ArrayList<Address>();
		for (int i = 1; i <= 2; i++) {
			Address a = new Address(Locale.GERMANY);
			a.setFeatureName("A" + i);
			a.setLatitude(i);
			a.setLongitude(i * 2);
			Geo.found.add(a);
		}
		// Of several addresses the last is taken; its text contains its feature name.
		assertTrue(map.getAddressFromLocation(1, 2).contains("feature=A2"));
		AMLocationUtility.LocationPoint p = map.getLocatiobnFromAddress("A");
		assertEquals("2.0 4.0", p.lLatitude + " " + p.lLongitude);
		// An empty name gives latitude 0.
		assertEquals(0, map.getLocatiobnFromAddress("").lLatitude, 0);
		Geo.found = null;
		// A failed lookup gives an empty string.
		assertEquals("", map.getAddressFromLocation(1, 2));
	}

	@Test
	public void mapFollowsVisibilityEnabledScreenAndLifecycle() throws Exception {
		open(true);
		map.hideMapView(false);
		map.hideMapView(true);
		// Hiding detaches the MapView; showing adds it back, visible.
		assertNull(mv.getParent());
		map.hideMapView(false);
		assertSame(map, mv.getParent());
		assertEquals(View.VISIBLE, mv.getVisibility());
		map.setVisibility(View.INVISIBLE);
		assertFalse(mv.isResumed());
		// Pausing and resuming the activity does not resume an invisible map.
		app.controller.pause().resume();
		assertFalse(mv.isResumed());
		map.setVisibility(View.VISIBLE);
		assertTrue(mv.isResumed());
		// ACT_ENABLE acts on the handle open left in iData[0]; iData[1] 0 pauses the map and 1
		// resumes it.
		app.windowBlock().iData[1] = 0;
		app.runtime.ActionDispatch(0, WindowActionProvider.ACT_ENABLE);
		assertFalse(mv.isResumed());
		app.windowBlock().iData[1] = 1;
		app.runtime.ActionDispatch(0, WindowActionProvider.ACT_ENABLE);
		assertTrue(mv.isResumed());
		// Screen off pauses the map and screen on resumes it.
		map.onScreenStateChanged(View.SCREEN_STATE_OFF);
		assertFalse(mv.isResumed());
		map.onScreenStateChanged(View.SCREEN_STATE_ON);
		assertTrue(mv.isResumed());
		app.controller.pause();
		assertFalse(mv.isResumed());
	}

	@Test
	public void releaseStopsTheMap() throws Exception {
		open(true);
		map.setLocateToCurrent(true);
		map.UpdateParam();
		map.AddMarker("a", "b", 1, 2, false, 0, null, 1);
		app.windowBlock().iData[0] = hWnd;
		app.runtime.ActionDispatch(0, WindowActionProvider.ACT_DESTROY);
		// Destroy removes the markers, pauses the map, drops its GoogleMap and stops location
		// updates.
		assertEquals(0, mv.getChildCount());
		assertFalse(mv.isResumed());
		assertNull(mv.getMap());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}
}
