/*
 * Checks the web view control that the window runtime builds for a WEBVIEW window, run under
 * Robolectric with the platform WebView shadowed. Each test starts from start(), which creates the
 * window through the runtime's action dispatch, fetches its control from the shared memory block
 * and keeps the inner WebView and its shadow. The tests then drive the control's methods or the
 * clients it installed, and read the outcome from the shadow or from the posted-message and
 * engine-call logs that TestApp keeps. The helper call reaches the object the control registers as
 * the JavaScript interface "eon_android".
 */
package com.jaltatra.mobile.amp.wnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltatra.mobile.amp.TestApp;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AMWebViewTest {

	private MemoryBlock mb;
	private AMWebView web;
	private WebView wv;
	private ShadowWebView sw;
	private TestApp app;
	private long hwnd;
	/**
	 * Id of the test thread, which start() creates the window on; the tests expect it as the
	 * thread field of every posted message and engine call.
	 */
	private final long tid = Thread.currentThread().getId();

	@Before
	public void start() throws Exception {
		app = TestApp.start();
		mb = app.windowBlock();
		AMWindow w = new AMWindow();
		w.width = w.height = 100;
		w.visible = w.enabled = true;
		w.eCtrlType = AMWindow.EonCtrlType.WEBVIEW;
		mb.oData[0] = w;
		// ACT_CREATE reads the AMWindow from oData[0] and returns the new window's handle, which
		// is stored back into iData[0] so that the ACT_GETCONTROL dispatch below names this
		// window.
		mb.iData[0] = app.runtime.ActionDispatch(0, WindowActionProvider.ACT_CREATE);
		hwnd = mb.iData[0];
		app.runtime.ActionDispatch(0, WindowActionProvider.ACT_GETCONTROL);
		web = (AMWebView) mb.oData[0];
		// The control holds the WebView as its first child, and the shadow of that child is what
		// the tests inspect.
		wv = (WebView) web.getChildAt(0);
		sw = shadowOf(wv);
		ShadowLog.clear();
	}

	@Test
	public void loadsAndNavigates() {
		web.setUrl("http://h/a.pdf");
		// A .pdf address is not loaded directly but wrapped in an embedded document viewer URL,
		// with wide viewport off; the help URL below loads as given, with wide viewport on.
		assertEquals("http://docs.google.com/gview?embedded=true&url=http://h/a.pdf", sw.getLastLoadedUrl());
		assertFalse(wv.getSettings().getUseWideViewPort());
		web.setHelpUrl("http://h/help");
		assertEquals("http://h/help", sw.getLastLoadedUrl());
		assertTrue(wv.getSettings().getUseWideViewPort());
		// a link on the page's host loads in the view, one to another host in the browser
		WebViewClient c = sw.getWebViewClient();
		// Both calls return true, so the WebView never handles either load itself: the control
		// loads the same-host URL and starts an activity for the other host.
		assertTrue(c.shouldOverrideUrlLoading(wv, "http://h/next"));
		assertTrue(c.shouldOverrideUrlLoading(wv, "http://x/y"));
		assertEquals("http://h/next", sw.getLastLoadedUrl());
		assertEquals("http://x/y", shadowOf(app.activity).getNextStartedActivity().getDataString());
		web.loadLocalFile("sdcard/a.html");
		assertEquals("file:///sdcard/a.html", sw.getLastLoadedUrl());
		web.loadHtmlString("<b>x</b>");
		assertEquals("<b>x</b>", sw.getLastLoadDataWithBaseURL().data);
		// stoploading is only called here, with no check; reload is counted by the shadow.
		web.stoploading();
		web.reload();
		assertEquals(1, sw.getReloadInvocations());
		// The shadow's history list backs cangoback, cangoforward, goback and goforward; with two
		// entries the view sits on b.
		sw.pushEntryToHistory("a");
		sw.pushEntryToHistory("b");
		assertTrue(web.cangoback() && !web.cangoforward());
		web.goback();
		assertEquals("a", wv.getUrl());
		assertTrue(!web.cangoback() && web.cangoforward());
		web.goforward();
		assertEquals("b", wv.getUrl());
		web.destroyWebView();
		assertTrue(sw.wasDestroyCalled());
	}

	@Test
	public void pageEventsPostToTheWindowThread() {
		// Each of the three callbacks updates the control's state and also posts one message to
		// the window's thread.
		WebViewClient c = sw.getWebViewClient();
		c.onPageStarted(wv, "u", null);
		assertTrue(web.isLoading());
		c.onPageFinished(wv, "u");
		assertFalse(web.isLoading());
		c.onReceivedError(wv, -2, "no host", "u");
		assertEquals(-2, web.getLastErrorCode());
		assertEquals("no host", web.getLastError());
		List<long[]> p = TestApp.posted();
		assertEquals(3, p.size());
		// Message ids are consecutive: started, finished and error post 66327, 66328 and 66329 in
		// that order, each with both parameters zero.
		for (int i = 0; i < 3; i++)
			assertArrayEquals(new long[] { tid, hwnd, 66327 + i, 0, 0 }, p.get(i));
	}

	/** Keeps every script the view is given, not only the last. */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		/**
		 * Static so the test can read it without the shadow instance; because it outlives a single
		 * test, it is cleared before use.
		 */
		static final List<String> given = new ArrayList<String>();

		/**
		 * Records the script and then defers to ShadowWebView, so getLastEvaluatedJavascript keeps
		 * working.
		 */
		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			given.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	@Test
	@Config(shadows = Scripts.class)
	public void scriptResultWakesTheWaiter() throws Exception {
		Scripts.given.clear();
		// The javascript: prefix is stripped, and backslashes, quotes and the newline are escaped
		// before the code goes into eval, whose value lands in strResult: f("a\\b");<newline>g()
		// becomes f(\"a\\\\b\");\ng(). The last script evaluated then sets strResult to an empty
		// string.
		web.runJavaScript("javascript:f(\"a\\\\b\");\ng()");
		assertEquals("javascript:var strResult = eval(\"f(\\\"a\\\\\\\\b\\\");\\ng()\")", Scripts.given.get(0));
		assertEquals("javascript:strResult = \"\"", sw.getLastEvaluatedJavascript());
		// WaitForJSReturn blocks until a result arrives; the loop polls, for about 9999 tries at
		// most, until the thread is parked in WAITING, so the result below is sent only to a
		// waiting thread.
		Thread t = new Thread(web::WaitForJSReturn);
		t.start();
		for (int i = 0; t.getState() != Thread.State.WAITING; i++) {
			assertTrue(i < 9999);
			Thread.sleep(1);
		}
		// getJSResult stores the value in strJSResult and wakes the waiter.
		call("getJSResult", "42");
		t.join(9999);
		assertFalse(t.isAlive());
		assertEquals("42", web.strJSResult);
		// a result that comes before the wait is not waited for
		web.runJavaScript("h()");
		call("getJSResult", "43");
		t = new Thread(web::WaitForJSReturn);
		t.start();
		t.join(9999);
		assertFalse(t.isAlive());
	}

	@Test
	public void pageMessagesReachTheEngine() throws Exception {
		WebChromeClient c = sw.getWebChromeClient();
		// The confirm handler does nothing; getResult reports whether the control confirmed the
		// prompt.
		JsPromptResult r = new JsPromptResult(x -> {});
		// A prompt starting with JaltatraEvent> is consumed and its rest, click:ok, is posted to
		// the engine through JavaPostThreadMessageEx. Any other prompt returns false and is left
		// to default handling.
		assertTrue(c.onJsPrompt(wv, "u", "JaltatraEvent>click:ok", "", r));
		assertTrue(r.getResult());
		assertFalse(c.onJsPrompt(wv, "u", "other", "", new JsPromptResult(x -> {})));
		List<String[]> ex = TestApp.engineCalls("JavaPostThreadMessageEx");
		assertEquals(1, ex.size());
		assertArrayEquals(new String[] { "" + tid, "" + hwnd, "66338", "8", "0", "0", "0", "click:ok" }, ex.get(0));
		// callbackappeon passes its argument straight to JavaPostJSMessage, together with the
		// thread and the window handle.
		call("callbackappeon", "tap");
		assertArrayEquals(new String[] { "" + tid, "" + hwnd, "tap" }, TestApp.engineCalls("JavaPostJSMessage").get(0));
	}

	@Test
	public void disabledWindowBlocksTouchAndZoom() {
		MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		for (int on = 0; on < 2; on++) {
			// ACT_ENABLE reads the handle from iData[0] and the on flag from iData[1].
			mb.iData[0] = (int) hwnd;
			mb.iData[1] = on;
			app.runtime.ActionDispatch(0, WindowActionProvider.ACT_ENABLE);
			assertEquals(on == 1, web.isEnabled());
			assertEquals(on == 1, wv.getSettings().supportZoom());
			// While the window is disabled the touch listener consumes the event, so the page
			// never sees it; while enabled it returns false.
			assertEquals(on == 0, shadowOf(wv).getOnTouchListener().onTouch(wv, ev));
		}
	}

	/**
	 * Looks up the registered JavaScript interface and calls the named one-string method by
	 * reflection, as a page script would.
	 */
	private void call(String name, String arg) throws Exception {
		Object js = sw.getJavascriptInterface("eon_android");
		js.getClass().getMethod(name, String.class).invoke(js, arg);
	}
}
