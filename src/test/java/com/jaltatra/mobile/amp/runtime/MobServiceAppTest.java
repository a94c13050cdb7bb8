/*
 * Tests MobServiceApp, a singleton whose state survives from one test to the next while
 * TestApp.start builds a fresh app for each. It covers per-id worker records with a lock and
 * unlock handshake, a one-shot message and a tag, plus capture tracking and the merging of edit
 * status by change type. It also checks that a Wi-Fi lock release from another thread is posted to
 * the main thread, that a pinch on the scale view becomes messages to that view's engine thread,
 * and that dex libraries load and unload.
 */
package com.jaltatra.mobile.amp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatra.mobile.amp.TestApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobServiceAppTest {

	private TestApp app;
	private final MobServiceApp svc = MobServiceApp.Instance();

	@Before
	public void start() throws Exception {
		app = TestApp.start();
	}

	@Test
	public void workerThreadsWaitForTheirMessages() throws Exception {
		assertTrue(svc.InsertPBWorker(7, Thread.currentThread(), app.runtime));
		assertFalse("a known id is refused", svc.InsertPBWorker(7, Thread.currentThread(), app.runtime));
		// With nothing pending, a 30 ms wait times out and returns 1.
		assertEquals("timed out", 1, svc.LockPBWorkerThread(7, 30));

		assertTrue(svc.SetPBWorkerMsg(7, "go"));
		// A message set beforehand lets the lock pass at once and return 0, even with a timeout of
		// 0.
		assertEquals("a waiting message passes at once", 0, svc.LockPBWorkerThread(7, 0));
		assertEquals("go", svc.GetPBWorkerMsg(7));
		// Reading the message consumes it, so a second read gives the empty string.
		assertEquals("read once", "", svc.GetPBWorkerMsg(7));

		for (long timeout : new long[] { 0, 5000 }) {
			Thread unlocker = new Thread(() -> {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				svc.UnlockPBWorkerThread(7);
			});
			unlocker.start();
			// With either timeout, the wait ends with 0 when another thread unlocks it 100 ms
			// later.
			assertEquals("woken by the unlock", 0, svc.LockPBWorkerThread(7, timeout));
			unlocker.join();
		}

		assertTrue(svc.SetPBWorkerLTag(7, 42));
		assertEquals(42, svc.GetPBWorkerLTag(7));
		assertTrue(svc.RemovePBWorker(7));

		// Once the record is removed, every call reports an unknown id: false, -1 or the empty
		// string.
		assertFalse(svc.RemovePBWorker(7));
		assertEquals(-1, svc.LockPBWorkerThread(7, 10));
		assertFalse(svc.UnlockPBWorkerThread(7));
		assertFalse(svc.SetPBWorkerMsg(7, "x"));
		assertEquals("", svc.GetPBWorkerMsg(7));
		assertFalse(svc.SetPBWorkerLTag(7, 1));
		assertEquals(-1, svc.GetPBWorkerLTag(7));
	}

	@Test
	public void captureGoesToTheLastView() {
		ContainerView a = new ContainerView(app.activity), b = new ContainerView(app.activity);
		// The singleton may still hold a capture from an earlier test, so it is released first.
		// setCapture returns the previous holder's hashCode, and 0 when there is none.
		svc.releaseCapture();
		assertEquals(0, svc.setCapture(a));
		assertEquals(a.hashCode(), svc.setCapture(b));
		assertEquals(b.hashCode(), svc.getCapture());
		svc.releaseCapture();
		assertEquals(0, svc.getCapture());
	}

	@Test
	public void editStatusKeepsTheChangedParts() {
		View edit = new View(app.activity);
		MobServiceApp.CAmpEditObject first = svc.getEditObject(edit);
		// Each view gets one status object, kept until it is removed.
		assertSame(first, svc.getEditObject(edit));
		MobServiceApp.CAmpEditObject st = svc.new CAmpEditObject();
		st.iType = MobServiceApp.iTextChanged;
		st.strText = "abc";
		st.iSelStart = 9;
		// iTextChanged copies only the text, so the selection start of 9 is not taken.
		svc.setViewStatus(edit, st);
		assertEquals("abc", first.strText);
		assertEquals("selection not marked as changed", 0, first.iSelStart);
		st.iType = MobServiceApp.iTextSelChanged;
		st.strText = "zzz";
		st.iSelStart = 1;
		st.iSelEnd = 2;
		// iTextSelChanged copies only the selection, and the change types accumulate by OR.
		svc.setViewStatus(edit, st);
		assertEquals("abc", first.strText);
		assertEquals(2, first.iSelEnd);
		assertEquals(MobServiceApp.iTextChanged | MobServiceApp.iTextSelChanged, first.iType);
		// After removal, the view gets a new object with empty text.
		svc.removeFromShareEditList(edit);
		assertEquals("", svc.getEditObject(edit).strText);
	}

	@Test
	public void wifiLockIsTakenOnTheMainThread() throws Exception {
		assertTrue(svc.InitWifiLock());
		// WFLock is private, so reflection reads it to inspect whether the lock is held.
		Field f = MobServiceApp.class.getDeclaredField("WFLock");
		f.setAccessible(true);
		WifiManager.WifiLock lock = (WifiManager.WifiLock) f.get(svc);
		svc.LockWifi();
		assertTrue(lock.isHeld());
		// UnlockWifi from another thread only posts the release, and the lock stays held until the
		// main looper runs.
		Thread other = new Thread(svc::UnlockWifi);
		other.start();
		other.join();
		assertTrue("posted, not yet run", lock.isHeld());
		TestApp.idle();
		assertFalse(lock.isHeld());
	}

	/**
	 * Builds an event with one pointer per x, each at y 100, with pointer ids 0, 1 and so on.
	 */
	private static MotionEvent pinch(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchOnTheScaleViewPostsToItsThread() {
		ContainerView view = new ContainerView(app.activity);
		// Tag value 77 is the thread the pinch messages are posted to.
		view.setTag(ContainerView.Tag_ThreadID, 77L);
		svc.SetScaleGestureView(view);
		svc.onTouchEventScaleGD(pinch(MotionEvent.ACTION_DOWN, 10));
		// The second finger lands 200 pixels from the first and then moves to spans of 250 and 300
		// before lifting.
		svc.onTouchEventScaleGD(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 210));
		svc.onTouchEventScaleGD(pinch(MotionEvent.ACTION_MOVE, 10, 260));
		svc.onTouchEventScaleGD(pinch(MotionEvent.ACTION_MOVE, 10, 310));
		svc.onTouchEventScaleGD(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310));
		svc.SetScaleGestureView(null);
		List<long[]> msgs = TestApp.posted();
		// Each message carries thread 77, the view's hashCode as the window, a message id and a
		// wParam, compared in that order.
		assertEquals(3, msgs.size());
		long[][] expected = { { 77, view.hashCode(), 66319, 0 }, { 77, view.hashCode(), 66317, 20 },
				{ 77, view.hashCode(), 66318, 1 } };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				assertEquals(expected[i][j], msgs.get(i)[j]);
			}
		}
	}

	@Test
	public void dexLibrariesLoadAndUnload() throws Exception {
		// A missing path gives -1. An existing file, even this empty temporary one, loads with 1,
		// and after unloading the app's class is no longer found.
		assertEquals(-1, MobServiceApp.EonLoadLib("/no/such/lib.jar"));
		File lib = File.createTempFile("lib", ".jar");
		assertEquals(1, MobServiceApp.EonLoadLib(lib.getPath()));
		assertNotNull(MobServiceApp.LoadClass("de.sf.sf.MainActivity"));
		assertNull(MobServiceApp.LoadClass("no.such.Type"));
		MobServiceApp.EonUnloadLib(lib.getPath());
		assertNull(MobServiceApp.LoadClass("de.sf.sf.MainActivity"));
		lib.delete();
	}
}
