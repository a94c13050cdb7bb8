package com.jaltatra.mobile.amp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.runtime.AppRuntimeService;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;

import de.sf.sf.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app as Android starts it: MainActivity set up and its engine's desktop shown; what the
 * engine stand-in logged is read back as the calls the runtime made on the engine.
 */
public final class TestApp {

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final AppRuntimeService runtime;
	public final ContainerView desktop;

	/**
	 * Sets up MainActivity and blocks until its main view holds a single ContainerView, which is
	 * the engine's desktop. Fails after ten seconds.
	 */
	private TestApp() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ContainerView main = activity.findViewById(JaltatraActivity.MAIN_VIEW_ID);
		long end = System.currentTimeMillis() + 10000;
		while (main.getChildCount() != 1 || !(main.getChildAt(0) instanceof ContainerView)) {
			assertTrue("desktop not shown in time", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(5);
		}
		desktop = (ContainerView) main.getChildAt(0);
		runtime = (AppRuntimeService) NDKAppFunction.GetRuntimeService();
		// Dropping the startup log leaves only the calls made after start for engineCalls and
		// posted to read.
		ShadowLog.clear();
	}

	public static TestApp start() throws Exception {
		return new TestApp();
	}

	public MemoryBlock windowBlock() {
		return (MemoryBlock) runtime.GetMemoryBlockObject();
	}

	public MemoryBlock gdiBlock() {
		return (MemoryBlock) runtime.GetGDIMemoryBlockObject();
	}

	/**
	 * Runs what the main looper has queued. Robolectric runs nothing there until asked.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a call on an engine thread of its own, running the main looper until it returns. */
	public static <T> T onEngineThread(Callable<T> call) throws Exception {
		// The test thread is the main looper's thread. A call that waits on main-thread work would
		// never return if run on it.
		FutureTask<T> task = new FutureTask<T>(call);
		Thread t = new Thread(task, "EngineTest");
		t.start();
		long end = System.currentTimeMillis() + 10000;
		while (!task.isDone()) {
			assertTrue("engine call did not return in time", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(2);
		}
		// A failure of the call is rethrown here, wrapped in an ExecutionException.
		return task.get();
	}

	/** The arguments of each logged engine call of that name, as written in the log. */
	public static List<String[]> engineCalls(String name) {
		List<String[]> calls = new ArrayList<String[]>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NDKAppFunction.TAG)) {
			// Matching the name plus "(" keeps out a longer name that begins the same way.
			if (item.msg.startsWith(name + "(")) {
				// Strips "name(" and the closing ")". Splitting with -1 keeps empty arguments, so
				// "F(1, , 2)" gives {"1", "", "2"}.
				String args = item.msg.substring(name.length() + 1, item.msg.length() - 1);
				calls.add(args.split(", ", -1));
			}
		}
		return calls;
	}

	/**
	 * The messages posted to the engine, each as {thread, window, message, wParam, lParam}.
	 */
	public static List<long[]> posted() {
		List<long[]> msgs = new ArrayList<long[]>();
		for (String[] a : engineCalls("JavaPostThreadMessage")) {
			// Each logged call must carry five integers; a missing or non-numeric one throws here.
			msgs.add(new long[] { Long.parseLong(a[0]), Long.parseLong(a[1]), Long.parseLong(a[2]),
					Long.parseLong(a[3]), Long.parseLong(a[4]) });
		}
		return msgs;
	}

	/** The posted messages with that message id. */
	public static List<long[]> posted(int msg) {
		List<long[]> msgs = new ArrayList<long[]>();
		for (long[] m : posted()) {
			// Index 2 holds the message id.
			if (m[2] == msg) {
				msgs.add(m);
			}
		}
		return msgs;
	}
}
