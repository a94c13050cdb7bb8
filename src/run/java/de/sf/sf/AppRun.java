/*
 * Drives the app headlessly until it is fully loaded, then dumps what it shows. A poll loop runs
 * the main looper until two signals agree: the engine log holds a desktop line, and the main view
 * holds one child. Once both hold, the view tree is printed depth first, the engine log is echoed
 * and the decor view is drawn into a PNG.
 */
package de.sf.sf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatra.mobile.amp.JaltatraActivity;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way Android does, under Robolectric: MainActivity created, started and
 * resumed, its main looper run until the app is loaded. Prints the views it shows and the engine
 * stand-in's log, and saves a screenshot to target/screenshot.png. Run it with
 * `mvn -B -q test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so its view
		// hierarchy exists before the lookup below.
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup main = ctl.get().findViewById(JaltatraActivity.MAIN_VIEW_ID);
		// This is a wall-clock deadline of 10 seconds, so a load that never finishes fails with an
		// AssertionError instead of hanging the run.
		long end = System.currentTimeMillis() + 10000;
		// Loading counts as done only when both conditions hold: some log line under the engine
		// tag starts with "DesktopWindow", and the main view has exactly one child.
		while (ShadowLog.getLogsForTag(NDKAppFunction.TAG).stream().noneMatch(l -> l.msg.startsWith("DesktopWindow"))
				|| main.getChildCount() != 1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not load");
			}
			// Robolectric's main looper does not run posted work by itself. idle() runs everything
			// due now, so the app only makes progress through this call; the short sleep lets
			// other threads post more work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The decor view is the window root, so the dump and the screenshot include the window's
		// own frame around the content.
		View root = ctl.get().getWindow().getDecorView();
		System.out.println("Views:");
		print(root, "  ");
		System.out.println("Engine log:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NDKAppFunction.TAG)) {
			System.out.println("  " + item.msg);
		}
		// Bitmap.createBitmap throws when either size is zero, so the root must already be laid
		// out. A 0x0 decor view would fail here, not write an empty file.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// the target directory does not exist.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Bitmap.compress ignores the quality argument of 100.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Prints one line per view: the class name, the id (-1 for a view with none), left and top
	 * relative to the parent, the width and height, and a " gone" or " invisible" suffix. For
	 * example, "android.view.View id=-1 [0,0 40x30] gone".
	 */
	private static void print(View v, String indent) {
		System.out.println(indent + v.getClass().getName() + " id=" + v.getId() + " [" + v.getLeft() + ","
				+ v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
				+ (v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " gone" : " invisible"));
		// The recursion adds two spaces per level, so the indentation mirrors the nesting depth.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
