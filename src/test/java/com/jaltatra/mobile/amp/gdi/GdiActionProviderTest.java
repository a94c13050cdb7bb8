/*
 * Tests the GDI action provider by writing arguments into the shared GDI memory block and
 * dispatching action ids under major id 1. Results are then read from return values, from the
 * block's float and object arrays, or from pixels of the desktop view drawn into a 100x100 bitmap.
 * Painting tests open a device context with begin() and close it with end(). The handle that
 * begin() stores in the hdc field is read implicitly by every drawing helper, so helpers only work
 * between those two calls. Region tests instead pass the handles that the create actions return.
 */
package com.jaltatra.mobile.amp.gdi;

import static com.jaltatra.mobile.amp.gdi.GdiActionProvider.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.jaltatra.mobile.amp.TestApp;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GdiActionProviderTest {
	/**
	 * All colours are ARGB with full alpha. GRAY is what an empty paint leaves on the desktop, and
	 * -1 in the asserts is opaque white, 0xFFFFFFFF.
	 */
	static final int GRAY = 0xFF888888, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, CYAN = 0xFF00FFFF;
	TestApp app;
	MemoryBlock mb;
	/**
	 * desk is the desktop view's hashCode, which the runtime uses as that window's handle.
	 */
	int hdc, desk;

	@Before
	public void start() throws Exception {
		app = TestApp.start();
		mb = app.gdiBlock();
		desk = app.desktop.hashCode();
	}

	/**
	 * Copies the ints into iData from index 0 and dispatches under major id 1. Slots past i.length
	 * keep whatever earlier calls left there, which is how fill() and draw() pass values ahead of
	 * the call.
	 */
	int act(int id, int... i) {
		System.arraycopy(i, 0, mb.iData, 0, i.length);
		return app.runtime.ActionDispatch(1, id);
	}

	/**
	 * Floats go into fData from index 0, and i0 lands in iData[0] only. For example,
	 * go(ACT_MOVETO, hdc, 0, 5) leaves fData = {0, 5, ...} and iData[0] = hdc.
	 */
	int go(int id, int i0, float... f) {
		System.arraycopy(f, 0, mb.fData, 0, f.length);
		return act(id, i0);
	}

	int draw(int id, Object o, float... f) {
		mb.oData[0] = o;
		return go(id, hdc, f);
	}

	/**
	 * The width goes in fData[0], and the style and colour go in iData[1] and iData[2] behind hdc.
	 */
	void pen(int style, int color, float width) {
		mb.fData[0] = width;
		act(ACT_SELECTPEN, hdc, style, color);
	}

	/**
	 * iData[1] must be set before go(), because act() copies only the one-element array into
	 * iData[0] and so leaves the colour in place.
	 */
	void fill(int color, float... f) {
		mb.iData[1] = color;
		go(ACT_FILLRECT, hdc, f);
	}

	void begin() {
		hdc = act(ACT_BEGINPAINT, desk);
	}

	/** Ends the paint and draws the desktop view as the screen would. */
	Bitmap end(float scale) {
		// ENDPAINT takes the scale in fData[0] and returns 1 for an open paint. Repeating it on
		// the same hdc returns 0, as the first test checks.
		assertEquals(1, go(ACT_ENDPAINT, hdc, scale));
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		app.desktop.draw(new Canvas(b));
		return b;
	}

	/**
	 * Scans the half-open box [l, r) x [t, btm) for a red channel (bits 16 to 23) below 0x40. The
	 * gray, white and yellow backgrounds used here all have high red, so only glyph pixels count
	 * as dark.
	 */
	static boolean anyDark(Bitmap b, int l, int t, int r, int btm) {
		for (int x = l; x < r; x++)
			for (int y = t; y < btm; y++)
				if ((b.getPixel(x, y) >> 16 & 0xFF) < 0x40) return true;
		return false;
	}

	/**
	 * Builds 8 points that go round a 20-unit square twice in the same direction. For example,
	 * twice(45, 45) gives (45,45) (65,45) (65,65) (45,65) and then the same four again. The inside
	 * therefore has winding number 2: a nonzero fill paints it, and an even-odd fill leaves it
	 * empty.
	 */
	static float[] twice(float x, float y) {
		float[] p = new float[16];
		for (int i = 0; i < 16; i += 2) {
			p[i] = x + (i % 8 == 2 || i % 8 == 4 ? 20 : 0);
			p[i + 1] = y + (i % 8 >= 4 ? 20 : 0);
		}
		return p;
	}

	@Test
	public void paintShowsPensBrushesAndFillModes() {
		begin();
		assertEquals(GRAY, end(1).getPixel(50, 50));
		assertEquals(0, act(ACT_ENDPAINT, hdc));

		begin();
		// The asserts at (2,5) red and (21,5) gray show that pen style 1 leaves gaps along the
		// line.
		pen(1, RED, 3);
		go(ACT_MOVETO, hdc, 0, 5);
		go(ACT_LINETO, hdc, 100, 5);
		// After this pen, the corner pixel (50,10) of the solid rectangle is blue, not the pen's
		// black, so no outline is drawn.
		pen(5, 0, 0);
		act(ACT_SELECTBRUSH, hdc, 2, BLUE, 4, 0);
		draw(ACT_RECTANGLE, null, 0, 10, 40, 40);
		// the same hatch on a yellow background, then on none
		act(ACT_SETBKCOLOR, hdc, 0xFFFFFF00);
		draw(ACT_RECTANGLE, null, 0, 92, 20, 100);
		act(ACT_SETBKMODE, hdc, 1);
		draw(ACT_RECTANGLE, null, 20, 92, 40, 100);
		act(ACT_SELECTBRUSH, hdc, 0, BLUE);
		draw(ACT_RECTANGLE, null, 50, 10, 90, 40);
		// With corner size 10, the corner pixel (61,76) stays gray while the centre (70,85) is
		// blue.
		draw(ACT_ROUNDRECT, null, 60, 75, 80, 95, 10, 10);
		// twice round a square: filled under WINDING, empty under ALTERNATE
		act(ACT_SELECTBRUSH, hdc, 0, RED);
		// The return value is the previous fill mode, so 1 here is the mode in force before the
		// call.
		assertEquals(1, act(ACT_SETPOLYFILLMODE, hdc, 2));
		draw(ACT_POLYGON, twice(45, 45));
		act(ACT_SETPOLYFILLMODE, hdc, 1);
		// This square covers 60..80 x 75..95 over the blue round rectangle. The centre stays blue,
		// which proves the even-odd polygon painted nothing inside.
		draw(ACT_POLYGON, twice(60, 75));
		pen(0, GREEN, 2);
		// Brush style 1 leaves the ellipse hollow: its top edge at (20,50) is the green pen and
		// its middle at (20,70) is still gray.
		act(ACT_SELECTBRUSH, hdc, 1);
		draw(ACT_ELLIPSE, null, 0, 50, 40, 90);
		Bitmap b = end(1);
		assertEquals(RED, b.getPixel(2, 5));
		assertEquals(GRAY, b.getPixel(21, 5));
		// the hatch lies on the opaque white background; the solid brush after it is solid
		assertEquals(-1, b.getPixel(17, 14));
		assertEquals(0xFFFFFF00, b.getPixel(17, 94));
		assertEquals(GRAY, b.getPixel(33, 94));
		assertEquals(BLUE, b.getPixel(57, 14));
		assertEquals(BLUE, b.getPixel(50, 10));
		assertEquals(RED, b.getPixel(55, 55));
		assertEquals(GREEN, b.getPixel(20, 50));
		assertEquals(GRAY, b.getPixel(20, 70));
		assertEquals(BLUE, b.getPixel(70, 85));
		assertEquals(GRAY, b.getPixel(61, 76));
	}

	@Test
	public void textOutWithBackgroundAndEscapement() {
		begin();
		mb.oData[0] = null;
		go(ACT_SELECTFONT, hdc, 20);
		act(ACT_SETBKCOLOR, hdc, 0xFFFFFF00);
		// After the call, fData[2] holds a value past the x origin of 10.
		assertEquals(1, draw(ACT_TEXTOUT, "Hi", 10, 10));
		assertTrue(mb.fData[2] > 10);
		mb.oData[0] = null;
		mb.fData[0] = 20;
		// iData[3] = 900 is the escapement; the asserts below show it as a quarter turn.
		act(ACT_SELECTFONT, hdc, 0, 0, 900);
		// SETBKMODE returns the previous mode, 2, so the rotated text is drawn without the yellow
		// background.
		assertEquals(2, act(ACT_SETBKMODE, hdc, 1));
		draw(ACT_TEXTOUT, "Hi", 50, 90);
		Bitmap b = end(1);
		// The yellow at (11,11) is the opaque background laid under the first, unrotated text.
		assertEquals(0xFFFFFF00, b.getPixel(11, 11));
		assertTrue(anyDark(b, 10, 10, 30, 30));
		// turned a quarter anticlockwise: the text runs up from its origin
		assertTrue(anyDark(b, 50, 60, 75, 90));
		assertFalse(anyDark(b, 52, 91, 100, 100));
	}

	/**
	 * Returns a new region handle for the rectangle l, t, r, b.
	 */
	int rect(int l, int t, int r, int b) {
		return act(ACT_CREATERECTRGN, l, t, r, b);
	}

	/**
	 * PTINREGION returns 1 for a point inside the region.
	 */
	boolean pt(int h, int x, int y) {
		return act(ACT_PTINREGION, h, x, y) == 1;
	}

	@Test
	public void regionsByHandle() {
		int a = rect(0, 0, 10, 10), b = rect(5, 5, 20, 20), d = rect(0, 0, 1, 1);
		// Mode 1 stores a ∩ b = (5,5)-(10,10) in d. RECTINREGION checks full containment: widening
		// the right edge to 11 reaches past the region and gives 0.
		assertEquals(RegionEx.SIMPLEREGION, act(ACT_COMBINERGN, d, a, b, 1));
		assertEquals(1, act(ACT_RECTINREGION, d, 5, 6, 10, 10));
		assertEquals(0, act(ACT_RECTINREGION, d, 5, 6, 11, 10));
		// Offsetting by 10 moves d to (15,5)-(20,10). GETRGNBOX writes that box to fData[0..3] and
		// returns the region type.
		act(ACT_OFFSETRGN, d, 10, 0);
		assertEquals(RegionEx.SIMPLEREGION, act(ACT_GETRGNBOX, d));
		assertArrayEquals(new float[] { 15, 5, 20, 10 }, Arrays.copyOf(mb.fData, 4), 0);
		// Mode 3 keeps the points in exactly one of a and b: (2,2) is only in a, (15,15) only in
		// b, and (7,7) is in both, so it falls out.
		assertEquals(RegionEx.COMPLEXREGION, act(ACT_COMBINERGN, d, a, b, 3));
		assertTrue(pt(d, 2, 2) && pt(d, 15, 15) && !pt(d, 7, 7));
		// Mode 4 is b minus a. Since a's right edge of 10 is exclusive, (10,5) stays and (9,5)
		// goes.
		act(ACT_COMBINERGN, d, b, a, 4);
		assertTrue(pt(d, 10, 5) && !pt(d, 9, 5));
		assertEquals(1, act(ACT_RECTINREGION, d, 10, 5, 20, 20));
		assertEquals(0, act(ACT_RECTINREGION, d, 5, 5, 20, 20));
		// The bounds come as floats after a 0 in iData[0]. For this circle of centre (10,10) and
		// radius 10, the corner (5,5) lies about 7.07 from the centre, so the box 5..15 is inside,
		// while the box 0..10 has its (0,0) corner outside.
		int e = go(ACT_CREATEELLIPTICRGN, 0, 0, 0, 20, 20);
		assertEquals(1, act(ACT_RECTINREGION, e, 5, 5, 15, 15));
		assertEquals(0, act(ACT_RECTINREGION, e, 0, 0, 10, 10));
		// a path region combined into itself keeps its own shape
		e = go(ACT_CREATEELLIPTICRGN, 0, 0, 0, 20, 20);
		// e is both destination and source here. The union with a brings in (1,1), and (18,18)
		// stays outside both shapes.
		assertEquals(RegionEx.COMPLEXREGION, act(ACT_COMBINERGN, e, e, a, 2));
		assertTrue(pt(e, 10, 10) && pt(e, 1, 1) && !pt(e, 18, 18));
		// a region given a new shape keeps nothing of its former one
		RegionEx r = new RegionEx();
		r.createRect(0, 0, 10, 10);
		r.createElliptic(20, 20, 40, 40);
		assertTrue(r.getType() == RegionEx.COMPLEXREGION && r.contains(30, 30));
		r.createRect(50, 50, 60, 60);
		RectF box = new RectF();
		// The bounds match the last rectangle exactly, so nothing of the earlier ellipse survives.
		r.getPath(true).computeBounds(box, true);
		assertEquals(new RectF(50, 50, 60, 60), box);
		// The points go in oData[0] and the fill mode in iData[0]. As with the polygon fill, mode
		// 1 leaves the doubly wound square empty and mode 2 fills it.
		mb.oData[0] = twice(0, 0);
		assertFalse(pt(act(ACT_CREATEPOLYGONRGN, 1), 5, 5));
		assertTrue(pt(act(ACT_CREATEPOLYGONRGN, 2), 5, 5));
		// With corner size 8, (10,1) on the straight top edge is inside and (1,1) in the rounded
		// corner is not.
		int rr = go(ACT_CREATEROUNDRECTRGN, 0, 0, 0, 20, 20, 8, 8);
		assertTrue(pt(rr, 10, 1) && !pt(rr, 1, 1));
		int th = go(ACT_CREATETRACKHINTRGN, 0, 40, 30, 10, 10, 8);
		assertTrue(pt(th, 20, 27) && !pt(th, 10, 25) && pt(th, 10, 10));
		int hr = go(ACT_CREATEHALFROUNDRECTRGN, 0, 20, 20, 8, 0);
		assertTrue(pt(hr, 1, 19) && !pt(hr, 1, 1));
		// DELETERGN returns 1 for a live handle and 0 once the handle is gone. A deleted handle
		// then tests as containing nothing.
		assertEquals(1, act(ACT_DELETERGN, hr));
		assertEquals(0, act(ACT_DELETERGN, hr));
		assertFalse(pt(hr, 1, 19));
	}

	@Test
	public void clipAndWindowRegionWithEdge() {
		begin();
		int left = rect(0, 0, 50, 100);
		// The selected clip outlives the deletion of its handle, because the red fill below still
		// stops at x 50.
		assertEquals(RegionEx.SIMPLEREGION, act(ACT_SELECTCLIPRGN, hdc, left));
		act(ACT_DELETERGN, left);
		fill(RED, 0, 0, 100, 100);
		// Handle 0 removes the clip, so the blue band reaches across the whole width.
		act(ACT_SELECTCLIPRGN, hdc, 0);
		fill(BLUE, 0, 0, 100, 10);
		Bitmap b = end(1);
		assertTrue(b.getPixel(25, 50) == RED && b.getPixel(75, 50) == GRAY && b.getPixel(75, 5) == BLUE);

		int oval = go(ACT_CREATEELLIPTICRGN, 0, 0, 0, 100, 100);
		mb.fData[0] = 2;
		mb.fData[1] = 1;
		// The asserts show the oval window region with a green line at its top edge (50,1) and
		// white outside it at (2,2).
		assertEquals(1, act(ACT_SETWINDOWRGN, desk, oval, GREEN));
		begin();
		b = end(1);
		assertTrue(b.getPixel(50, 50) == GRAY && b.getPixel(50, 1) == GREEN && b.getPixel(2, 2) == -1);
		// Handle 0 removes the window region, so the corner is gray again on the next paint.
		act(ACT_SETWINDOWRGN, desk, 0);
		begin();
		assertEquals(GRAY, end(1).getPixel(2, 2));
	}

	@Test
	public void filtersEonGLCopiesAndScale() {
		float[] square = { 20, 0, 40, 0, 40, 20, 20, 20 };
		begin();
		mb.iData[1] = BLUE;
		// EONGL takes its points from oData[0], the colour from iData[1] and a value in fData[0].
		// With 0, it fills the square 20..40 x 0..20 blue.
		draw(ACT_EONGL, square, 0);
		// Under colour filter 4, the red fill comes out cyan at (5,5).
		act(ACT_SETCOLORFILTER, hdc, 4);
		fill(RED, 0, 0, 10, 10);
		act(ACT_SETCOLORFILTER, hdc, 0);
		mb.iData[1] = RED;
		draw(ACT_EONGL, new float[] { 0, 30, 100, 30 }, 2);
		mb.iData[1] = GREEN;
		draw(ACT_EONGL, new float[] { 0, 40, 100, 40 }, -2);
		// The capture is taken mid-paint and starts at x -10. Its first 10 columns lie off the
		// desktop and come back black, and column 15 maps to desktop x 5, where the cyan fill is.
		assertEquals(1, act(ACT_CAPTURE, hdc, -10, 0, 20, 10, 20, 10));
		Bitmap cap = (Bitmap) mb.oData[0];
		act(ACT_SELECTBRUSH, hdc, 0, GREEN);
		assertEquals(1, act(ACT_BRUSHBITMAP, hdc, 4, 4));
		assertEquals(GREEN, ((Bitmap) mb.oData[0]).getPixel(3, 3));
		// The filter was reset to 0 before this fill, so red stays red at (95,95).
		fill(RED, 90, 90, 100, 100);
		Bitmap b = end(1);
		assertEquals(CYAN, b.getPixel(5, 5));
		assertEquals(BLUE, b.getPixel(30, 10));
		assertEquals(RED, b.getPixel(50, 30));
		assertTrue(b.getPixel(1, 40) == GREEN && b.getPixel(4, 40) == GRAY);
		assertTrue(cap.getPixel(2, 5) == 0xFF000000 && cap.getPixel(15, 5) == CYAN);
		assertEquals(RED, b.getPixel(95, 95));
		assertEquals(1, go(ACT_SCALEDBITMAP, desk, 0.5f, 0.5f));
		assertEquals(BLUE, ((Bitmap) mb.oData[0]).getPixel(30, 10));

		begin();
		mb.iData[1] = BLUE;
		draw(ACT_EONGL, square, 0);
		// With scale 2, the square at 20..40 x 0..20 lands on 40..80 x 0..40, which contains
		// (70,30).
		assertEquals(BLUE, end(2).getPixel(70, 30));
	}

	@Test
	public void swappedPixelsComeBack() {
		GDI gdi = new GDI();
		MemBitmap m = new MemBitmap(4, 4);
		// Before any request with true, no bitmap exists and null comes back.
		assertNull(m.getBitmap(gdi, false));
		m.getBitmap(gdi, true).eraseColor(RED);
		m.lock(true);
		// A locked bitmap is not swapped, so swap returns 0. Once unlocked, it returns 1, and the
		// next getBitmap brings back the red pixels.
		assertEquals(0, m.swap(gdi));
		m.lock(false);
		assertEquals(1, m.swap(gdi));
		assertTrue(m.isSwaped() && m.hasInited());
		assertEquals(RED, m.getBitmap(gdi, false).getPixel(3, 3));
	}
}
