package com.jaltatra.mobile.amp.wnd;

import static com.jaltatra.mobile.amp.wnd.WindowActionProvider.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.jaltatra.mobile.amp.TestApp;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;
import com.jaltatra.mobile.amp.wnd.AMWindow.EonCtrlType;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowActionProviderTest {

	TestApp app;
	MemoryBlock mb;

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		mb = app.windowBlock();
	}

	AMWindow win(int parent, int x, int y, int w, int h, EonCtrlType type) {
		AMWindow o = new AMWindow();
		o.parent = parent;
		o.x = x; o.y = y; o.width = w; o.height = h;
		o.alpha = 1; o.visible = true; o.enabled = true;
		o.backgroundColor = 0xFF0000FF;
		o.eCtrlType = type;
		return o;
	}

	int act(int act, int... args) {
		System.arraycopy(args, 0, mb.iData, 0, args.length);
		return app.runtime.ActionDispatch(0, act);
	}

	int create(AMWindow o) {
		mb.oData[0] = o;
		return act(ACT_CREATE);
	}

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
		int h = TestApp.onEngineThread(() -> create(o));
		long engine = Long.parseLong(TestApp.engineCalls("JavaGetCurrentThreadId").get(0)[0]);
		ContainerView v = view(h);
		assertEquals(h, v.hashCode());
		assertSame(app.desktop, v.getParent());
		assertSame(o, v.getTag(ContainerView.Tag_WindowObj));
		assertEquals(engine, v.getTag(ContainerView.Tag_ThreadID));
		assertEquals(h, act(ACT_GETTOPCHILD, 0));
		AMWindow c = win(h, 7, 9, 30, 30, EonCtrlType.WINDOW);
		c.visible = false;
		ContainerView cv = view(create(c));
		TestApp.idle();
		assertEquals(View.INVISIBLE, cv.getVisibility());
		assertEquals(10, v.getLeft());
		assertEquals(50, v.getHeight());
		assertEquals(7, cv.getLeft());
		assertEquals(9, cv.getTop());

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
		o.bIsSpinView = true;
		int h = create(o);
		AMEdit e = (AMEdit) control(h);
		assertSame(view(h), e.getParentView());
		assertSame(view(h), e.getParent());
		assertEquals("abc", e.getText().toString());
		assertEquals(2, view(h).getChildCount());
		assertEquals(41, e.getPaddingRight());

		AMEdit m = (AMEdit) control(create(win(0, 0, 0, 200, 80, EonCtrlType.MULTILINEEDIT)));
		assertTrue(m.getParent() instanceof FrameLayout);
		assertEquals(EonCtrlType.MULTILINEEDIT, m.m_eEditCtrlType);
		AMEdit k = (AMEdit) control(create(win(0, 0, 0, 200, 40, EonCtrlType.EDITMASK)));
		assertTrue(k.isEditMask());

		int w = create(win(0, 0, 0, 200, 200, EonCtrlType.WEBVIEW));
		AMWebView web = (AMWebView) control(w);
		assertTrue(view(w).m_bContainWebView);
		assertEquals(Long.valueOf(Thread.currentThread().getId()), web.getTag(ContainerView.Tag_ThreadID));

		mb.oData[0] = win(0, 0, 0, 200, 200, EonCtrlType.WINDOW);
		int map = act(ACT_CREATEMAP);
		AMMapViewContainer mv = (AMMapViewContainer) control(map);
		assertSame(view(map), mv.getParent());
		assertEquals(-1012, mv.getLastErrorCode());
		assertNull(control(create(win(0, 0, 0, 5, 5, EonCtrlType.WINDOW))));
	}
}
