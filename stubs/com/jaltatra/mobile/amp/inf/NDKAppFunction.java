package com.jaltatra.mobile.amp.inf;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the native engine, which runs the app's compiled logic and is not rebuilt here.
 * It logs every call with its arguments under the tag NDKAppFunction, keeps each thread's focus
 * window, accepts every input check and, started, creates the desktop on a thread of its own
 * before it reports the app as loaded.
 */
public final class NDKAppFunction {

	public static final String TAG = "NDKAppFunction";

	private static final HashMap<Long, Integer> mFocusWnd = new HashMap<Long, Integer>();

	private static RuntimeService mService;

	private NDKAppFunction() {
	}

	private static void log(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		Log.i(TAG, sb.append(')').toString());
	}

	public static void JavaInitNDK(String libName) {
		log("JavaInitNDK", libName);
	}

	/** Runs the app: on an engine thread, the desktop is created, then the app is loaded. */
	public static void JavaStartApp(final RuntimeService service) {
		log("JavaStartApp", service);
		mService = service;
		new Thread(new Runnable() {
			public void run() {
				int desktop = service.CreateDesktopWindow();
				log("DesktopWindow", desktop);
				service.onAppLoaded();
			}
		}, "AppEngine").start();
	}

	/** The runtime service the engine was started with. */
	public static RuntimeService GetRuntimeService() {
		return mService;
	}

	public static long JavaGetCurrentThreadId() {
		long id = Thread.currentThread().getId();
		log("JavaGetCurrentThreadId", id);
		return id;
	}

	public static int JavaPostThreadMessage(long threadId, int hWnd, int msg, long wParam,
			long lParam, int time, int pt) {
		log("JavaPostThreadMessage", threadId, hWnd, msg, wParam, lParam, time, pt);
		return 1;
	}

	public static int JavaPostThreadMessageEx(long threadId, int hWnd, int msg, long wParam,
			long lParam, int time, int pt, String text) {
		log("JavaPostThreadMessageEx", threadId, hWnd, msg, wParam, lParam, time, pt, text);
		return 1;
	}

	public static int JavaPostJSMessage(long threadId, int hWnd, String event) {
		log("JavaPostJSMessage", threadId, hWnd, event);
		return 1;
	}

	/** 1 when hWnd is the thread's focus window, -1 otherwise. */
	public static int JavaIsFocusWnd(long threadId, int hWnd) {
		log("JavaIsFocusWnd", threadId, hWnd);
		synchronized (mFocusWnd) {
			Integer focus = mFocusWnd.get(threadId);
			return focus != null && focus == hWnd ? 1 : -1;
		}
	}

	/** Makes hWnd the thread's focus window and gives the one before it, or 0. */
	public static int JavaSwitchFocusToWnd(long threadId, int hWnd) {
		log("JavaSwitchFocusToWnd", threadId, hWnd);
		synchronized (mFocusWnd) {
			Integer old = mFocusWnd.put(threadId, hWnd);
			return old == null ? 0 : old;
		}
	}

	public static int JavaInputCheck(long threadId, String text, int hWnd, int start, int end,
			char input, char special) {
		log("JavaInputCheck", threadId, text, hWnd, start, end, (int) input, (int) special);
		return 0;
	}
}
