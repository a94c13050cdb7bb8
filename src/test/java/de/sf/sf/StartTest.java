/*
 * Starts MainActivity under Robolectric with the engine's start call mocked, checks the task icon
 * and the orientation's splash image, then lets the engine start. It waits for the desktop
 * ContainerView to replace the splash in the main view. It also checks that the activity's main
 * Cordova web view and interface are the ones MobServiceApp hands out. Status listeners must
 * receive resume, pause, new-intent and destroy callbacks in lifecycle order.
 */
package de.sf.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.jaltatra.mobile.amp.JaltatraActivity;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.inf.RuntimeService;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MobServiceApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Runs the main looper until the engine's desktop has replaced the splash. */
	static void waitForDesktop(ContainerView main) throws InterruptedException {
		// Allows up to ten seconds; each round runs queued main-looper work and sleeps briefly so
		// other threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (main.getChildCount() != 1 || !(main.getChildAt(0) instanceof ContainerView)) {
			assertTrue("desktop not shown in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private void startsWithSplash(int splashColor) throws Exception {
		final RuntimeService[] started = new RuntimeService[1];
		ActivityController<MainActivity> ctl;
		// The static mock lasts only for the try block, so JavaStartApp is intercepted during
		// setup and the captured service is later passed to the real call.
		try (MockedStatic<NDKAppFunction> engine = mockStatic(NDKAppFunction.class)) {
			// holds the engine back until the splash is seen
			engine.when(() -> NDKAppFunction.JavaStartApp(any())).thenAnswer(inv -> started[0] = inv.getArgument(0));
			ctl = Robolectric.buildActivity(MainActivity.class).setup();
		}
		ContainerView main = ctl.get().findViewById(JaltatraActivity.MAIN_VIEW_ID);
		// The task description is private, so reflection is used to read the in-memory icon.
		Field task = Activity.class.getDeclaredField("mTaskDescription");
		task.setAccessible(true);
		Bitmap icon = ((ActivityManager.TaskDescription) task.get(ctl.get())).getInMemoryIcon();
		assertEquals("the launcher icon", 0xFF2196F3, icon.getPixel(1, 1));
		// Before the engine starts, the main view's first child is the splash ImageView, whose
		// colour depends on orientation.
		Bitmap splash = ((BitmapDrawable) ((ImageView) main.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(splashColor, splash.getPixel(1, 1));

		NDKAppFunction.JavaStartApp(started[0]);
		waitForDesktop(main);
		ContainerView desktop = (ContainerView) main.getChildAt(0);
		// IsDesktop marks the engine's desktop view.
		assertTrue(desktop.IsDesktop);
		assertNotNull(ctl.get().GetCordovaWebView());
		assertSame(ctl.get().GetCordovaWebView(), MobServiceApp.EonGetMainWebView());
		assertSame(ctl.get().GetCordovaInterfaceImpl(), MobServiceApp.EonGetMainCordovaInterfaceImpl());
		ctl.pause().stop().destroy();
	}

	@Test
	public void portraitStartShowsPortraitSplashThenDesktop() throws Exception {
		startsWithSplash(0xFFC62828);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeStartShowsLandscapeSplash() throws Exception {
		startsWithSplash(0xFF2E7D32);
	}

	@Test
	public void statusListenersFollowTheLifecycle() {
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		final List<String> calls = new ArrayList<String>();
		ctl.get().addStatusListener(new JaltatraActivity.ActivityStatusListener() {
			public void onResume() { calls.add("resume"); }
			public void onPause() { calls.add("pause"); }
			public void onDestory() { calls.add("destroy"); }
			public void onNewIntent(Intent intent) { calls.add("intent " + intent.getAction()); }
		});
		// The listener is added after setup, so setup's own resume is not recorded, and stop has
		// no callback to add an entry.
		ctl.pause().resume().newIntent(new Intent("x.y")).pause().stop().destroy();
		assertEquals("[pause, resume, intent x.y, pause, destroy]", calls.toString());
	}
}
