/*
 * Drives the window runtime through its action dispatch the way the engine does. Integer arguments
 * are copied into the shared memory block's iData, an AMWindow or text goes into oData[0], and
 * ActionDispatch returns a handle or a result, with some results left in oData[0]. The helpers
 * win, act, create, control and view wrap that protocol. Each test then checks the resulting
 * ContainerView tree under the desktop, the control hosted in a window, the messages TestApp
 * records as posted, and the MobServiceApp registries for capture, scale gesture and edit objects.
 * Checks on layout call TestApp.idle first, so queued main-looper work has run.
 */
package com.jaltatra.mobile.amp.wnd;

import static com.jaltatra.mobile.amp.wnd.WindowActionProvider.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaltatra.mobile.amp.TestApp;
import com.jaltatra.mobile.amp.gdi.DC;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;
import com.jaltatra.mobile.amp.runtime.MobServiceApp;
import com.jaltatra.mobile.amp.wnd.AMWindow.EonCtrlType;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WindowActionProviderTest {

	TestApp app;
	MemoryBlock mb;

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		mb = app.windowBlock();
	}

	/**
	 * Builds a visible, enabled, opaque window description with a blue ARGB background; parent 0
	 * places it under the desktop.
	 */
	AMWindow win(int parent, int x, int y, int w, int h, EonCtrlType type) {
		AMWindow o = new AMWindow();
		o.parent = parent;
		o.x = x; o.y = y; o.width = w; o.height = h;
		o.alpha = 1; o.visible = true; o.enabled = true;
		o.backgroundColor = 0xFF0000FF;
		o.eCtrlType = type;
		return o;
	}

	/**
	 * Copies only as many ints as are given, so slots beyond them keep whatever an earlier call
	 * left there.
	 */
	int act(int act, int... args) {
		System.arraycopy(args, 0, mb.iData, 0, args.length);
		return app.runtime.ActionDispatch(0, act);
	}

	int create(AMWindow o) {
		mb.oData[0] = o;
		return act(ACT_CREATE);
	}

	/**
	 * ACT_GETCONTROL writes the window's hosted control into oData[0], or null for a plain window.
	 */
	Object control(int h) {
		act(ACT_GETCONTROL, h);
		return mb.oData[0];
	}

	ContainerView view(int h) {
		return app.runtime.GetWindow(h).view;
	}

	@Test
	public void createsWindowOnEngineThreadAndAsksItToRenderOnce() throws Exception {
		final AMWindow o = win(0, 10, 20, 100, 50, EonCtrlType.WINDOW);
		// The window is created on TestApp's engine thread so that its thread tag can be compared
		// with the id the engine reported from JavaGetCurrentThreadId.
		int h = TestApp.onEngineThread(() -> create(o));
		long engine = Long.parseLong(TestApp.engineCalls("JavaGetCurrentThreadId").get(0)[0]);
		ContainerView v = view(h);
		// A window's handle is the hash code of its ContainerView.
		assertEquals(h, v.hashCode());
		assertSame(app.desktop, v.getParent());
		assertSame(o, v.getTag(ContainerView.Tag_WindowObj));
		assertEquals(engine, v.getTag(ContainerView.Tag_ThreadID));
		// Handle 0 asks about the desktop, whose first child is the new window.
		assertEquals(h, act(ACT_GETTOPCHILD, 0));
		AMWindow c = win(h, 7, 9, 30, 30, EonCtrlType.WINDOW);
		c.visible = false;
		ContainerView cv = view(create(c));
		// Layout and visibility take effect only after the main looper has run.
		TestApp.idle();
		assertEquals(View.INVISIBLE, cv.getVisibility());
		assertEquals(10, v.getLeft());
		assertEquals(50, v.getHeight());
		assertEquals(7, cv.getLeft());
		assertEquals(9, cv.getTop());

		// Drawing twice must post only one message with id 15, sent to the engine thread and
		// addressed to this window.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		v.draw(canvas);
		List<long[]> render = TestApp.posted(15);
		assertEquals(1, render.size());
		assertEquals(engine, render.get(0)[0]);
		assertEquals(h, render.get(0)[1]);
	}

	@Test
	public void createsControlsByType() throws Exception {
		AMWindow o = win(0, 0, 0, 200, 40, EonCtrlType.SINGLELINEEDIT);
		o.text = "abc";
		// The spin view adds a second child to the edit's ContainerView and widens the edit's
		// right padding: 41 at height 40 here, and 31 at height 30 in the move test.
		o.bIsSpinView = true;
		int h = create(o);
		AMEdit e = (AMEdit) control(h);
		assertSame(view(h), e.getParentView());
		assertSame(view(h), e.getParent());
		assertEquals("abc", e.getText().toString());
		assertEquals(2, view(h).getChildCount());
		assertEquals(41, e.getPaddingRight());

		// A multiline edit sits inside a FrameLayout rather than directly in the window's view.
		AMEdit m = (AMEdit) control(create(win(0, 0, 0, 200, 80, EonCtrlType.MULTILINEEDIT)));
		assertTrue(m.getParent() instanceof FrameLayout);
		assertEquals(EonCtrlType.MULTILINEEDIT, m.m_eEditCtrlType);
		AMEdit k = (AMEdit) control(create(win(0, 0, 0, 200, 40, EonCtrlType.EDITMASK)));
		assertTrue(k.isEditMask());

		int w = create(win(0, 0, 0, 200, 200, EonCtrlType.WEBVIEW));
		AMWebView web = (AMWebView) control(w);
		assertTrue(view(w).m_bContainWebView);
		// The web view is tagged with the id of the thread that created it, here the test thread.
		assertEquals(Long.valueOf(Thread.currentThread().getId()), web.getTag(ContainerView.Tag_ThreadID));

		mb.oData[0] = win(0, 0, 0, 200, 200, EonCtrlType.WINDOW);
		// ACT_CREATEMAP takes a plain window description and hosts a map container, which in this
		// test setup reports error code -1012.
		int map = act(ACT_CREATEMAP);
		AMMapViewContainer mv = (AMMapViewContainer) control(map);
		assertSame(view(map), mv.getParent());
		assertEquals(-1012, mv.getLastErrorCode());
		// A plain WINDOW hosts no control, so GETCONTROL yields null.
		assertNull(control(create(win(0, 0, 0, 5, 5, EonCtrlType.WINDOW))));
	}

	@Test
	public void destroyTakesChildrenControlsAndRegistriesAlong() throws Exception {
		int p = create(win(0, 0, 0, 50, 50, EonCtrlType.WINDOW));
		int c = create(win(p, 0, 0, 5, 5, EonCtrlType.WINDOW));
		int e = create(win(p, 0, 0, 50, 20, EonCtrlType.SINGLELINEEDIT));
		AMEdit ed = (AMEdit) control(e);
		ContainerView pv = view(p), ev = view(e);
		MobServiceApp.Instance().getEditObject(ev).strText = "x";
		// Capture, scale gesture, focus and a committed input are all set up so that the destroy
		// below must undo each of them.
		act(ACT_SETCAPTURE, e);
		act(ACT_SETSCALEGESTURE, p);
		ed.requestFocus();
		ed.onCreateInputConnection(new EditorInfo()).commitText("a", 1);
		// Destroying the parent returns 1. It detaches the view, drops the parent, child and edit
		// windows from the registry, clears the edit object's text, and drops capture and scale
		// gesture.
		assertEquals(1, act(ACT_DESTROY, p));
		assertNull(pv.getParent());
		assertNull(app.runtime.GetWindow(p));
		assertNull(app.runtime.GetWindow(c));
		assertNull(app.runtime.GetWindow(e));
		assertEquals(0, act(ACT_GETTOPCHILD, 0));
		assertNull(ed.getParentView());
		assertEquals("", MobServiceApp.Instance().getEditObject(ev).strText);
		assertNull(MobServiceApp.Instance().GetScaleGestureView());
		assertEquals(0, MobServiceApp.Instance().setCapture(null));
		// A second destroy of the same handle, or a destroy of the desktop's own handle, returns
		// 0.
		assertEquals(0, act(ACT_DESTROY, p));
		assertEquals(0, act(ACT_DESTROY, app.desktop.hashCode()));
		// handle 0 is the desktop too
		int q = create(win(0, 0, 0, 5, 5, EonCtrlType.WINDOW));
		// Destroying handle 0 also returns 0 and leaves the desktop's windows and the desktop
		// itself attached.
		assertEquals(0, act(ACT_DESTROY, 0));
		assertNotNull(app.runtime.GetWindow(q));
		assertNotNull(app.desktop.getParent());
	}

	@Test
	public void moveResizesWindowControlAndSpin() throws Exception {
		AMWindow o = win(0, 0, 0, 200, 40, EonCtrlType.SINGLELINEEDIT);
		o.bIsSpinView = true;
		int e = create(o);
		// ACT_MOVE takes handle, x, y, width and height.
		act(ACT_MOVE, e, 5, 6, 100, 30);
		TestApp.idle();
		ContainerView v = view(e);
		AMEdit ed = (AMEdit) control(e);
		assertEquals(5, v.getLeft());
		assertEquals(6, v.getTop());
		assertEquals(100, v.getWidth());
		assertEquals(30, ed.getHeight());
		// Within the 100-wide, 30-high box the spin view moves to left 70, and the padding drops
		// to 31.
		assertEquals(70, v.getChildAt(1).getLeft());
		assertEquals(31, ed.getPaddingRight());
	}

	@Test
	public void showAndEnableReachWebViewsAndMaps() throws Exception {
		int w = create(win(0, 0, 0, 50, 50, EonCtrlType.WEBVIEW));
		act(ACT_ENABLE, w, 0);
		assertFalse(view(w).isEnabled());
		assertFalse(((View) control(w)).isEnabled());
		act(ACT_ENABLE, w, 1);
		assertTrue(((View) control(w)).isEnabled());
		act(ACT_SHOW, w, 0);
		assertEquals(View.INVISIBLE, view(w).getVisibility());
		assertFalse(app.runtime.GetWindow(w).visible);

		mb.oData[0] = win(0, 0, 0, 50, 50, EonCtrlType.WINDOW);
		int m = act(ACT_CREATEMAP);
		AMMapViewContainer map = (AMMapViewContainer) control(m);
		// The map is swapped for a Mockito spy in the same view so that the PauseMap and ResumeMap
		// calls from ACT_SHOW can be verified.
		view(m).removeView(map);
		AMMapViewContainer spy = Mockito.spy(map);
		view(m).addView(spy);
		act(ACT_SHOW, m, 0);
		Mockito.verify(spy).PauseMap();
		act(ACT_SHOW, m, 1);
		Mockito.verify(spy).ResumeMap();
	}

	@Test
	public void textOfWindowsAndEdits() throws Exception {
		int w = create(win(0, 0, 0, 5, 5, EonCtrlType.WINDOW));
		mb.oData[0] = "hi";
		act(ACT_SETTEXT, w);
		assertEquals("hi", view(w).GetWindowText());
		mb.oData[0] = null;
		// ACT_GETTEXT returns the text's length, 2 for "hi", and puts the text in oData[0].
		assertEquals(2, act(ACT_GETTEXT, w));
		assertEquals("hi", mb.oData[0]);
		int e = create(win(0, 0, 0, 50, 20, EonCtrlType.MULTILINEEDIT));
		mb.oData[0] = "one";
		act(ACT_SETTEXT, e);
		AMEdit ed = (AMEdit) control(e);
		assertEquals("one", ed.getText().toString());
		// ACT_GETTEXT reports the text typed into the edit, not the last text set.
		ed.setText("typed");
		act(ACT_GETTEXT, e);
		assertEquals("typed", mb.oData[0]);
	}

	@Test
	public void setPropertyAppliesOnlyFlaggedProperties() throws Exception {
		int e = create(win(0, 0, 0, 50, 20, EonCtrlType.SINGLELINEEDIT));
		AMEdit ed = (AMEdit) control(e);
		AMWindow p = new AMWindow();
		p.text = "new";
		p.bReadOnly = true;
		p.eShowType = AMEdit.EonShowType.PASSWORD;
		p.nTextColor = 0xFFFF0000;
		p.iSelStart = 1;
		p.iSelEnd = 2;
		// nTextColor is set, but its flag is not, so the colour stays 0xFF000000 while the four
		// flagged properties apply.
		p.bModify = MODIFY_TEXT | MODIFY_READONLY | MODIFY_SHOWTYPE | MODIFY_SELECTION;
		mb.oData[0] = p;
		assertEquals(1, act(ACT_SETPROPERTY, e));
		assertEquals("new", ed.getText().toString());
		// Read-only takes away the key listener.
		assertNull(ed.getKeyListener());
		assertTrue(ed.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(0xFF000000, ed.getCurrentTextColor());
		assertEquals(1, ed.getSelectionStart());
		// A window without an edit returns 0.
		assertEquals(0, act(ACT_SETPROPERTY, create(win(0, 0, 0, 5, 5, EonCtrlType.WINDOW))));
	}

	@Test
	public void relationsAndZOrder() throws Exception {
		int p = create(win(0, 0, 0, 50, 50, EonCtrlType.WINDOW));
		int a = create(win(p, 0, 0, 5, 5, EonCtrlType.WINDOW));
		int b = create(win(p, 0, 0, 5, 5, EonCtrlType.WINDOW));
		int c = create(win(p, 0, 0, 5, 5, EonCtrlType.WINDOW));
		// GETTOPCHILD gives the first child created, and GETNEXT and GETPREV walk creation order,
		// returning 0 past either end.
		assertEquals(a, act(ACT_GETTOPCHILD, p));
		assertEquals(b, act(ACT_GETNEXT, p, a));
		assertEquals(0, act(ACT_GETNEXT, p, c));
		assertEquals(b, act(ACT_GETPREV, p, c));
		assertEquals(0, act(ACT_GETPREV, p, a));
		assertEquals(1, act(ACT_ISCHILD, p, c));
		// ISCHILD on the desktop answers 0 for c, which sits under p rather than directly under
		// the desktop.
		assertEquals(0, act(ACT_ISCHILD, 0, c));
		ViewGroup pv = view(p);
		// View order is the reverse of handle order: the top child a is the last view, at index 2.
		assertSame(view(a), pv.getChildAt(2));
		// Z-order -1 brings c to the top, which is the last view index, and 0 sends it to the
		// bottom, index 0.
		act(ACT_SETZORDER, c, -1);
		assertEquals(c, act(ACT_GETTOPCHILD, p));
		assertSame(view(c), pv.getChildAt(2));
		assertSame(view(b), pv.getChildAt(0));
		act(ACT_SETZORDER, c, 0);
		assertSame(view(c), pv.getChildAt(0));
		assertSame(view(a), pv.getChildAt(2));
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * A two-pointer event with pointer 0 at the origin and pointer 1 at (d, d), so the span
	 * between them grows with d.
	 */
	static MotionEvent pinch(int action, float d) {
		PointerProperties[] pp = { new PointerProperties(), new PointerProperties() };
		pp[1].id = 1;
		PointerCoords[] pc = { new PointerCoords(), new PointerCoords() };
		pc[1].x = pc[1].y = d;
		return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesGoToTheWindowOrTheCaptureAndScaleGesture() throws Exception {
		// Releases any capture left over so that touches go to the window under the finger.
		act(ACT_RELEASECAPTURE);
		int a = create(win(0, 10, 20, 100, 50, EonCtrlType.WINDOW));
		int e = create(win(0, 0, 100, 100, 30, EonCtrlType.SINGLELINEEDIT));
		TestApp.idle();
		ContainerView av = view(a);
		touch(av, MotionEvent.ACTION_DOWN, 5, 6);
		touch(av, MotionEvent.ACTION_MOVE, 7, 6);
		touch(view(e), MotionEvent.ACTION_DOWN, 3, 4);
		// Posted entries are thread, window, id, wParam and lParam, and sub drops the thread.
		// lParam packs y in the high 16 bits and x in the low 16, relative to the touched window:
		// (5, 6) gives 6<<16|5.
		assertArrayEquals(new long[] { a, 0x201, 0, 6 << 16 | 5 }, sub(TestApp.posted(0x201).get(0)));
		assertArrayEquals(new long[] { e, 0x201, 0, 4 << 16 | 3 }, sub(TestApp.posted(0x201).get(1)));
		assertEquals(2, TestApp.posted(0x201).size());
		assertEquals(6 << 16 | 7, TestApp.posted(0x200).get(0)[4]);

		assertEquals(0, act(ACT_SETCAPTURE, e));
		touch(av, MotionEvent.ACTION_UP, 5, 6);
		// With capture on e, the up on a goes to e in e's coordinates: x 5+10-0 = 15 and y
		// 6+20-100 = -74, masked to 16 bits.
		assertArrayEquals(new long[] { e, 0x202, 0, (-74 & 0xFFFF) << 16 | 15 }, sub(TestApp.posted(0x202).get(0)));
		act(ACT_RELEASECAPTURE);
		touch(av, MotionEvent.ACTION_UP, 5, 6);
		assertEquals(a, TestApp.posted(0x202).get(1)[1]);

		act(ACT_SETSCALEGESTURE, a);
		touch(av, MotionEvent.ACTION_DOWN, 0, 0);
		// A second finger at 100 followed by a move to 300 makes the scale gesture report, posted
		// as 66319 to the gesture window.
		av.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
		av.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 300));
		assertEquals(a, TestApp.posted(66319).get(0)[1]);
		act(ACT_SETSCALEGESTURE, 0);
		assertNull(MobServiceApp.Instance().GetScaleGestureView());
	}

	static long[] sub(long[] m) {
		return new long[] { m[1], m[2], m[3], m[4] };
	}

	@Test
	public void dragBitmapFollowsTheFingerUntilRelease() throws Exception {
		int a = create(win(0, 10, 20, 100, 50, EonCtrlType.WINDOW));
		TestApp.idle();
		ViewGroup main = (ViewGroup) app.desktop.getParent();
		int n = main.getChildCount();
		// After a down and a move, the drag bitmap appears as an ImageView added after the main
		// view's existing children; the up removes it.
		app.runtime.SetDragBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		touch(view(a), MotionEvent.ACTION_DOWN, 5, 6);
		touch(view(a), MotionEvent.ACTION_MOVE, 25, 6);
		TestApp.idle();
		View drag = main.getChildAt(n);
		assertTrue(drag instanceof ImageView);
		// 30 and 21 are the finger's point in the window's parent, (25+10, 6+20) = (35, 26), less
		// 5, which is half the 10-pixel bitmap.
		assertEquals(30, drag.getLeft());
		assertEquals(21, drag.getTop());
		touch(view(a), MotionEvent.ACTION_UP, 5, 6);
		assertEquals(n, main.getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fillOnlyWindowsDrawColourAndBorder() throws Exception {
		AMWindow o = win(0, 0, 0, 20, 20, EonCtrlType.WINDOW);
		o.backgroundColor = 0xFFFF0000;
		// Fill-only with a border: the edge pixels differ from the fill colour while the centre
		// matches it.
		o.nStyle = STYLE_FILLCOLORONLY | STYLE_BORDER;
		Bitmap bm = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		int h = create(o);
		TestApp.idle();
		view(h).draw(new Canvas(bm));
		for (int[] p : new int[][] { { 5, 0 }, { 0, 5 }, { 19, 5 }, { 5, 19 } }) {
			assertNotEquals(0xFFFF0000, bm.getPixel(p[0], p[1]));
		}
		assertEquals(0xFFFF0000, bm.getPixel(10, 10));
		o = win(0, 0, 0, 20, 20, EonCtrlType.WINDOW);
		o.nStyle = STYLE_FILLCOLORONLY;
		h = create(o);
		TestApp.idle();
		view(h).draw(new Canvas(bm));
		// Without the border, the edge pixel is win's default blue, drawn over the same bitmap;
		// fill-only windows post no render message.
		assertEquals(0xFF0000FF, bm.getPixel(5, 0));
		assertEquals(0, TestApp.posted(15).size());
	}

	@Test
	public void aPaintingIsNotRecycledWhileItIsDrawn() throws Exception {
		ContainerView v = view(create(win(0, 0, 0, 20, 20, EonCtrlType.WINDOW)));
		// The mocked painting's draw blocks for 300 ms, so the second PaintView arrives while it
		// is still being drawn.
		DC shown = Mockito.mock(DC.class);
		CountDownLatch drawing = new CountDownLatch(1);
		AtomicBoolean drawn = new AtomicBoolean();
		Mockito.doAnswer(i -> {
			drawing.countDown();
			Thread.sleep(300);
			drawn.set(true);
			return null;
		}).when(shown).draw(Mockito.any());
		v.PaintView(shown);
		Thread ui = new Thread(() -> v.onDraw(new Canvas()));
		ui.start();
		drawing.await();
		// the engine's next painting comes while the screen draws the one shown
		v.PaintView(Mockito.mock(DC.class));
		// The shown painting is recycled only after its draw has finished, which drawn proves.
		Mockito.verify(shown).recycle(true);
		assertTrue("recycled while drawn", drawn.get());
		ui.join();
	}

	@Test
	public void releaseReleasesEveryWindow() throws Exception {
		int e = create(win(0, 0, 0, 50, 20, EonCtrlType.EDITMASK));
		AMEdit ed = (AMEdit) control(e);
		act(ACT_SETCAPTURE, e);
		// Destroying the activity releases every window: the edit is detached and the capture
		// cleared.
		app.controller.pause().stop().destroy();
		assertNull(ed.getParentView());
		assertEquals(0, MobServiceApp.Instance().setCapture(null));
	}
}
