/*
 * Tests AppRuntimeService through the runtime of a started app. It covers routing of actions by
 * major id, ownership of the desktop window, reference counting of shared windows across two
 * runtimes, and the cancelling of notifications on Release. Windows are made by placing an
 * AMWindow in oData[0] of the window memory block and dispatching ACT_CREATE under major id 0.
 */
package com.jaltatra.mobile.amp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jaltatra.mobile.amp.TestApp;
import com.jaltatra.mobile.amp.wnd.AMWindow;
import com.jaltatra.mobile.amp.wnd.WindowActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRuntimeServiceTest {

	private TestApp app;

	@Before
	public void start() throws Exception {
		app = TestApp.start();
	}

	/**
	 * Builds a visible, enabled, opaque 40x30 window. The returned int is its handle, and 0 when
	 * nothing was created.
	 */
	private int createWindow() {
		AMWindow win = new AMWindow();
		win.width = 40;
		win.height = 30;
		win.visible = true;
		win.enabled = true;
		win.alpha = 1;
		win.eCtrlType = AMWindow.EonCtrlType.WINDOW;
		app.windowBlock().oData[0] = win;
		return app.runtime.ActionDispatch(0, WindowActionProvider.ACT_CREATE);
	}

	@Test
	public void actionsGoToTheProviderOfTheirMajorId() {
		int hWnd = createWindow();
		// GetWindow returns the very object that was handed in, not a copy.
		assertSame(app.windowBlock().oData[0], app.runtime.GetWindow(hWnd));

		MemoryBlock gdi = app.gdiBlock();
		gdi.iData[0] = 0;
		gdi.iData[1] = 0;
		gdi.iData[2] = 10;
		gdi.iData[3] = 10;
		// Action 23 under major 1 builds a region from iData[0..3], and action 32 tests the point
		// in iData[1..2] against the handle in iData[0].
		int hRgn = app.runtime.ActionDispatch(1, 23);	// a rect region
		assertNotEquals(0, hRgn);
		gdi.iData[0] = hRgn;
		gdi.iData[1] = 5;
		gdi.iData[2] = 5;
		assertEquals(1, app.runtime.ActionDispatch(1, 32));	// the point is inside

		// Major ids without a provider, here 3 and -1, dispatch to nothing and return 0.
		assertEquals(0, app.runtime.ActionDispatch(3, WindowActionProvider.ACT_CREATE));
		assertEquals(0, app.runtime.ActionDispatch(-1, WindowActionProvider.ACT_CREATE));
	}

	@Test
	public void desktopBelongsToTheEngineThreadThatMadeIt() {
		// The desktop view's hashCode is its window handle.
		AMWindow desktop = app.runtime.GetWindow(app.desktop.hashCode());
		assertTrue(desktop.IsDesktopView);
		assertTrue(app.desktop.IsDesktop);
		assertSame(desktop, MobServiceApp.Instance().GetAWSDesktopWindow());
		assertEquals(desktop.ThreadID, app.desktop.getTag(ContainerView.Tag_ThreadID));
		// The desktop was made on an engine thread, not on the test thread.
		assertNotEquals(Thread.currentThread().getId(), desktop.ThreadID);
		assertNull("the hand-over tag is cleared", app.desktop.getTag(ContainerView.Tag_WindowObj));
	}

	@Test
	public void sharedWindowsAreCountedAcrossRuntimes() {
		int hWnd = createWindow();
		AppRuntimeService other = new AppRuntimeService();
		other.Init(app.activity);
		// An unknown handle cannot be registered.
		assertFalse(app.runtime.RegisterShareWindow(hWnd + 1));
		assertFalse("not shared yet", other.AttachShareWindow(hWnd));
		assertTrue(app.runtime.RegisterShareWindow(hWnd));
		// Registering twice raises the share count to 2, so it takes two unregisters to stop
		// attaching.
		assertTrue(app.runtime.RegisterShareWindow(hWnd));

		assertTrue(other.AttachShareWindow(hWnd));
		assertSame(app.runtime.GetWindow(hWnd), other.GetWindow(hWnd));
		// A runtime can attach a given window only once until it detaches.
		assertFalse("attached already", other.AttachShareWindow(hWnd));
		other.DetachShareWindow(hWnd);
		assertNull(other.GetWindow(hWnd));

		app.runtime.UnregisterShareWindow(hWnd);
		// One unregister leaves a count of 1, so attaching still works.
		assertTrue("still shared once", other.AttachShareWindow(hWnd));
		other.DetachShareWindow(hWnd);
		app.runtime.UnregisterShareWindow(hWnd);
		assertFalse(other.AttachShareWindow(hWnd));
	}

	@Test
	public void releaseCancelsTheNotifications() {
		NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, new Notification.Builder(app.activity).setSmallIcon(android.R.drawable.ic_dialog_info).build());
		assertEquals(1, shadowOf(nm).size());
		// Release cancels the notifications posted through the app's NotificationManager.
		app.runtime.Release();
		assertEquals(0, shadowOf(nm).size());
	}
}
