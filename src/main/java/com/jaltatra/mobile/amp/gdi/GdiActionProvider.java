package com.jaltatra.mobile.amp.gdi;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.jaltatra.mobile.amp.inf.ActionProvider;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;
import com.jaltatra.mobile.amp.runtime.MobServiceApp;
import com.jaltatra.mobile.amp.runtime.ObjectToIndexMap;
import com.jaltatra.mobile.amp.wnd.AMWindow;

import java.util.WeakHashMap;

/**
 * Runs the engine's drawing actions on DC and RegionEx. A DC lives from begin paint to end paint,
 * then its window's view shows it. Colours are ARGB; pen, brush, hatch, background mode, fill mode
 * and region values are those of DC and RegionEx (as in Win32). Drawing actions answer 1 done, 0
 * not (unknown handle, no bitmap, or nothing drawn).
 */
public class GdiActionProvider implements ActionProvider {
	// Minor action ids. Arguments and results travel in the MemoryBlock: iData, fData, oData.
	// iData[0] is the DC handle (hdc) in every action from ACT_ENDPAINT to ACT_BRUSHBITMAP.
	public static final int ACT_BEGINPAINT = 1;      // iData[0] window handle -> hdc, 0 for an unknown or empty window
	public static final int ACT_ENDPAINT = 2;        // iData[0] hdc, fData[0] display scale (view pixels per bitmap pixel) -> 1 shown
	public static final int ACT_SELECTPEN = 3;       // iData[1] style PS_SOLID 0, DASH 1, DOT 2, DASHDOT 3, DASHDOTDOT 4, NULL 5, iData[2] colour, fData[0] width
	public static final int ACT_SELECTBRUSH = 4;     // iData[1] style BS_SOLID 0, NULL 1, HATCHED 2, iData[2] colour, iData[3] hatch HS_* 0..5, iData[4] 1 hatch background always opaque
	public static final int ACT_SELECTFONT = 5;      // oData[0] face name (null the default), fData[0] size, iData[1] underline 1/0, iData[2] strike-out 1/0, iData[3] escapement in tenths of a degree
	public static final int ACT_SETTEXTCOLOR = 6;    // iData[1] colour -> the old one
	public static final int ACT_SETBKMODE = 7;       // iData[1] TRANSPARENT 1, OPAQUE 2 -> the old one
	public static final int ACT_SETBKCOLOR = 8;      // iData[1] colour -> the old one
	public static final int ACT_SETPOLYFILLMODE = 9; // iData[1] ALTERNATE 1, WINDING 2 -> the old one
	public static final int ACT_SETCOLORFILTER = 10; // iData[1] 0 none, 1 selected, 2 highlight, 3 gray, 4 reverse, 5 old time
	public static final int ACT_MOVETO = 11;         // fData[0..1] x, y
	public static final int ACT_LINETO = 12;         // fData[0..1] x, y: a pen line from the current position, which moves there
	public static final int ACT_RECTANGLE = 13;      // fData[0..3] left, top, right, bottom: brush filled, pen outlined
	public static final int ACT_FRAMERECT = 14;      // fData[0..3] the rect, fData[4] width of the frame drawn with the brush
	public static final int ACT_FILLRECT = 15;       // fData[0..3] the rect, iData[1] colour
	public static final int ACT_ELLIPSE = 16;        // fData[0..3] the bounding rect
	public static final int ACT_ROUNDRECT = 17;      // fData[0..3] the rect, fData[4..5] corner radii x, y
	public static final int ACT_POLYGON = 18;        // oData[0] float[] x,y pairs, filled by the poly fill mode
	public static final int ACT_TEXTOUT = 19;        // oData[0] the text, fData[0..1] its top-left x, y -> 1 drawn; fData[2] its width
	public static final int ACT_EONGL = 20;          // oData[0] float[] x,y pairs, iData[1] colour, fData[0] 0 fill, > 0 stroke width, < 0 dotted stroke width
	public static final int ACT_CAPTURE = 21;        // iData[1..4] source x, y, width, height, iData[5..6] copy width, height -> oData[0] the Bitmap
	public static final int ACT_BRUSHBITMAP = 22;    // iData[1..2] width, height -> oData[0] a Bitmap painted with the brush
	// Regions by handle; a region action on an unknown handle answers 0 (ERROR).
	public static final int ACT_CREATERECTRGN = 23;      // iData[0..3] left, top, right, bottom -> region handle
	public static final int ACT_CREATEELLIPTICRGN = 24;  // fData[0..3] the bounding rect -> region handle
	public static final int ACT_CREATEPOLYGONRGN = 25;   // oData[0] float[] x,y pairs, iData[0] ALTERNATE 1, WINDING 2 -> region handle
	public static final int ACT_CREATEROUNDRECTRGN = 26; // fData[0..3] the rect, fData[4..5] corner radii x, y -> region handle
	public static final int ACT_CREATETRACKHINTRGN = 27; // fData[0..1] width, height, iData[0] tip side top 0, bottom 1, left 2, right 3, fData[2] tip height, fData[3] tip width, fData[4] corner diameter -> region handle
	public static final int ACT_CREATEHALFROUNDRECTRGN = 28; // fData[0..1] width, height, fData[2] top corner radius, fData[3] bottom corner radius -> region handle
	public static final int ACT_COMBINERGN = 29;     // iData[0] destination, iData[1..2] sources, iData[3] RGN_AND 1, OR 2, XOR 3, DIFF 4 -> region type
	public static final int ACT_OFFSETRGN = 30;      // iData[0] region, iData[1..2] dx, dy -> region type
	public static final int ACT_GETRGNBOX = 31;      // iData[0] region -> fData[0..3] left, top, right, bottom; region type
	public static final int ACT_PTINREGION = 32;     // iData[0] region, iData[1..2] x, y -> 1 inside, 0 not
	public static final int ACT_RECTINREGION = 33;   // iData[0] region, iData[1..4] left, top, right, bottom -> 1 wholly inside, 0 not
	public static final int ACT_DELETERGN = 34;      // iData[0] region -> 1 deleted
	public static final int ACT_SELECTCLIPRGN = 35;  // iData[0] hdc, iData[1] region (a copy is taken), 0 for no clip -> region type
	public static final int ACT_SETWINDOWRGN = 36;   // iData[0] window handle, iData[1] region (a copy is taken), 0 for none, iData[2] edge colour, fData[0] edge width, fData[1] display scale -> 1 set
	public static final int ACT_SCALEDBITMAP = 37;   // iData[0] window handle, fData[0..1] scale x, y -> oData[0] a Bitmap of what the window shows
	
	/**
	 * The solid brush style, as in ACT_SELECTBRUSH.
	 */
	static final int BS_SOLID = 0;
	
	/** A window's region and edge, given to each DC begun on it. */
	private static final class WndRgn {
		RegionEx mRgn;
		int mEdgeColor;
		float mEdgeWidth;
	}
	
	private Activity mActivity;
	private MemoryBlock mMB;
	private ObjectToIndexMap mViewMapHandle;
	private GDI mGdi;
	/**
	 * DC handles live from ACT_BEGINPAINT to ACT_ENDPAINT. Region handles live until ACT_DELETERGN
	 * or Release.
	 */
	private ObjectToIndexMap mDCs = new ObjectToIndexMap(16);
	private ObjectToIndexMap mRgns = new ObjectToIndexMap(64);
	/**
	 * The last DC each view shows. Weak keys drop the entry once the view itself is gone.
	 */
	private WeakHashMap<ContainerView, DC> mShownDCs = new WeakHashMap<ContainerView, DC>();
	private WeakHashMap<ContainerView, WndRgn> mWndRgns = new WeakHashMap<ContainerView, WndRgn>();
	
	public GdiActionProvider(Activity activity, MemoryBlock mb, ObjectToIndexMap viewMapHandle) {
		mActivity = activity;
		mMB = mb;
		mViewMapHandle = viewMapHandle;
	}
	
	public void setGdiObject(GDI gdi) {
		mGdi = gdi;
	}
	
	/**
	 * Null when the handle is unknown or is not a ContainerView.
	 */
	private ContainerView getView(int hwnd) {
		Object v = mViewMapHandle.Get(hwnd);
		return v instanceof ContainerView ? (ContainerView) v : null;
	}
	
	/** The desktop's window object is not in its tag: MobServiceApp holds it. */
	private static AMWindow getWindow(ContainerView v) {
		Object w = v.getTag(ContainerView.Tag_WindowObj);
		if (w instanceof AMWindow) return (AMWindow) w;
		return v.IsDesktop ? MobServiceApp.Instance().GetAWSDesktopWindow() : null;
	}
	
	private RegionEx getRgn(int hrgn) {
		return (RegionEx) mRgns.Get(hrgn);
	}
	
	private int putRgn(RegionEx r) {
		return mRgns.Put(r);
	}
	
	/**
	 * pts must hold at least one x,y pair, and a trailing odd value is ignored. {0,0, 10,0, 10,10}
	 * gives two lines starting at (0,0).
	 */
	private static Path polyPath(float[] pts, Path.FillType type) {
		Path path = new Path();
		path.setFillType(type);
		path.moveTo(pts[0], pts[1]);
		for (int i = 2; i + 1 < pts.length; i += 2) {
			path.lineTo(pts[i], pts[i + 1]);
		}
		return path;
	}
	
	public int ActionDispatch(int MinActId) {
		int[] id = mMB.iData;
		float[] fd = mMB.fData;
		// Region and window actions need no DC. Every id left after this switch reads iData[0] as
		// an hdc.
		switch (MinActId) {
		case ACT_BEGINPAINT:
			return beginPaint(id[0]);
		case ACT_ENDPAINT:
			return endPaint(id[0], fd[0]);
		case ACT_CREATERECTRGN: {
			RegionEx r = new RegionEx();
			r.createRect(id[0], id[1], id[2], id[3]);
			return putRgn(r);
		}
		case ACT_CREATEELLIPTICRGN: {
			RegionEx r = new RegionEx();
			r.createElliptic(fd[0], fd[1], fd[2], fd[3]);
			return putRgn(r);
		}
		case ACT_CREATEPOLYGONRGN: {
			RegionEx r = new RegionEx();
			// Any mode other than ALTERNATE is taken as winding.
			r.createPolygon((float[]) mMB.oData[0], id[0] == DC.ALTERNATE);
			return putRgn(r);
		}
		case ACT_CREATEROUNDRECTRGN: {
			RegionEx r = new RegionEx();
			r.createRoundRect(fd[0], fd[1], fd[2], fd[3], fd[4], fd[5]);
			return putRgn(r);
		}
		case ACT_CREATETRACKHINTRGN: {
			RegionEx r = new RegionEx();
			r.createTrackHint(fd[0], fd[1], id[0], fd[2], fd[3], fd[4]);
			return putRgn(r);
		}
		case ACT_CREATEHALFROUNDRECTRGN: {
			RegionEx r = new RegionEx();
			r.createHalfRoundRect(fd[0], fd[1], fd[2], fd[3]);
			return putRgn(r);
		}
		case ACT_COMBINERGN: {
			RegionEx d = getRgn(id[0]), s1 = getRgn(id[1]), s2 = getRgn(id[2]);
			if (null == d || null == s1 || null == s2) return RegionEx.ERROR;
			return d.op(s1, s2, id[3]);
		}
		case ACT_OFFSETRGN: {
			RegionEx r = getRgn(id[0]);
			return null == r ? RegionEx.ERROR : r.offset(id[1], id[2]);
		}
		case ACT_GETRGNBOX: {
			RegionEx r = getRgn(id[0]);
			// getBox writes the box into fData[0..3] itself.
			return null == r ? RegionEx.ERROR : r.getBox(fd);
		}
		case ACT_PTINREGION: {
			RegionEx r = getRgn(id[0]);
			return null != r && r.contains(id[1], id[2]) ? 1 : 0;
		}
		case ACT_RECTINREGION: {
			RegionEx r = getRgn(id[0]);
			return null != r && r.contains(new Rect(id[1], id[2], id[3], id[4])) ? 1 : 0;
		}
		case ACT_DELETERGN: {
			// An unknown handle answers 0 and removes nothing.
			if (null == getRgn(id[0])) return 0;
			mRgns.Remove(id[0]);
			return 1;
		}
		case ACT_SETWINDOWRGN:
			return setWindowRgn(id[0], id[1], id[2], fd[0], fd[1]);
		case ACT_SCALEDBITMAP: {
			ContainerView v = getView(id[0]);
			DC shown = null == v ? null : mShownDCs.get(v);
			// Only a window that has ended a paint has a shown DC to scale.
			mMB.oData[0] = null == shown ? null : shown.createScaledBitmap(fd[0], fd[1]);
			return null == mMB.oData[0] ? 0 : 1;
		}
		}
		// An unknown hdc answers 0 for every DC action.
		DC dc = (DC) mDCs.Get(id[0]);
		if (null == dc) return 0;
		return dcAction(MinActId, dc, id, fd);
	}
	
	private int beginPaint(int hwnd) {
		ContainerView v = getView(hwnd);
		AMWindow w = null == v ? null : getWindow(v);
		// The DC's bitmap takes the window's size, so an empty window gets no DC.
		if (null == w || w.width <= 0 || w.height <= 0) return 0;
		DC dc = new DC(mGdi, new MemBitmap(w.width, w.height), hwnd,
				mActivity.getResources().getDisplayMetrics().density);
		dc.mWndBkBrush = dc.new Brush(w.backgroundColor, BS_SOLID, 0, false);
		// Win32's defaults: black pen, white brush, black text on an opaque white background.
		dc.mPen = dc.new Pen(Color.BLACK, DC.Pen.PS_SOLID, 1);
		dc.mBrush = dc.new Brush(Color.WHITE, BS_SOLID, 0, false);
		dc.mTextColor = Color.BLACK;
		dc.mBkColor = Color.WHITE;
		dc.mBkMode = DC.OPAQUE;
		// The DC shares the window's region object. setWindowRgn always stores a new copy, so a DC
		// begun earlier keeps the old region.
		WndRgn wr = mWndRgns.get(v);
		if (null != wr) {
			dc.mWndRgn = wr.mRgn;
			dc.mEdgeColor = wr.mEdgeColor;
			dc.mEdgeWidth = wr.mEdgeWidth;
		}
		return mDCs.Put(dc);
	}
	
	private int endPaint(int hdc, float scale) {
		DC dc = (DC) mDCs.Get(hdc);
		if (null == dc) return 0;
		// The handle is dropped before showing, so it is dead even when the paint fails and the
		// bitmap is recycled.
		mDCs.Remove(hdc);
		ContainerView v = getView(dc.mWnd);
		if (null == v || !dc.prepareToCanvas(true, scale)) {
			dc.recycle(true);
			return 0;
		}
		v.PaintView(dc);
		// The DC stays alive as what the view shows, and ACT_SCALEDBITMAP reads it.
		mShownDCs.put(v, dc);
		return 1;
	}
	
	private int setWindowRgn(int hwnd, int hrgn, int edgeColor, float edgeWidth, float scale) {
		ContainerView v = getView(hwnd);
		RegionEx r = getRgn(hrgn);
		// hrgn 0 clears the window region. An unknown non-zero handle answers 0 and changes
		// nothing.
		if (null == v || (0 != hrgn && null == r)) return 0;
		WndRgn wr = null;
		if (null != r) {
			wr = new WndRgn();
			// A copy, so later combine, offset or delete on the handle leaves the window's shape
			// as it is.
			wr.mRgn = new RegionEx(r);
			wr.mEdgeColor = edgeColor;
			wr.mEdgeWidth = edgeWidth;
			mWndRgns.put(v, wr);
		} else {
			mWndRgns.remove(v);
		}
		v.SetEdgeProp(null == wr ? null : wr.mRgn, edgeColor, edgeWidth, scale);
		return 1;
	}
	
	private int dcAction(int MinActId, DC dc, int[] id, float[] fd) {
		int old;
		switch (MinActId) {
		case ACT_SELECTPEN:
			// The MemoryBlock holds style then colour, but update takes colour then style.
			dc.mPen.update(id[2], id[1], fd[0]);
			return 1;
		case ACT_SELECTBRUSH:
			dc.mBrush.update(id[2], id[1], id[3], id[4] != 0);
			return 1;
		case ACT_SELECTFONT: {
			String face = (String) mMB.oData[0];
			// A null face keeps the default typeface.
			Typeface tf = null == face ? null : Typeface.create(face, Typeface.NORMAL);
			dc.applyFont(tf, id[1] != 0, id[2] != 0, fd[0], id[3]);
			return 1;
		}
		case ACT_SETTEXTCOLOR:
			// The four setters answer the previous value, not 1.
			old = dc.mTextColor;
			dc.mTextColor = id[1];
			return old;
		case ACT_SETBKMODE:
			old = dc.mBkMode;
			dc.mBkMode = id[1];
			return old;
		case ACT_SETBKCOLOR:
			old = dc.mBkColor;
			dc.mBkColor = id[1];
			return old;
		case ACT_SETPOLYFILLMODE:
			old = dc.mPolyfillMode;
			dc.mPolyfillMode = id[1];
			return old;
		case ACT_SETCOLORFILTER:
			dc.setColorFilter(id[1]);
			return 1;
		case ACT_MOVETO:
			dc.mX = fd[0];
			dc.mY = fd[1];
			return 1;
		case ACT_SELECTCLIPRGN: {
			RegionEx r = getRgn(id[1]);
			// An unknown non-zero handle answers ERROR and leaves the clip. Handle 0 removes the
			// clip and answers SIMPLEREGION.
			if (0 != id[1] && null == r) return RegionEx.ERROR;
			dc.mhClipRgn = id[1];
			// A copy, so changing the handle afterwards does not move the clip.
			dc.mClipRgn = null == r ? null : new RegionEx(r);
			dc.clip(true);
			return null == r ? RegionEx.SIMPLEREGION : dc.mClipRgn.getType();
		}
		}
		// The rest draw, so the bitmap must be live first.
		if (!dc.lockBitmap()) return 0;
		Paint p = dc.mPaint;
		// Built for every draw action but read only by those that take a rect in fData[0..3].
		RectF rc = new RectF(fd[0], fd[1], fd[2], fd[3]);
		switch (MinActId) {
		case ACT_LINETO:
			// The current position moves even when the pen draws nothing.
			if (dc.mPen.apply()) dc.mCanvas.drawLine(dc.mX, dc.mY, fd[0], fd[1], p);
			dc.mX = fd[0];
			dc.mY = fd[1];
			return 1;
		case ACT_RECTANGLE:
			// Fill first, then outline, so the pen lies over the brush.
			if (dc.mBrush.apply(0)) dc.mCanvas.drawRect(rc, p);
			if (dc.mPen.apply()) dc.mCanvas.drawRect(rc, p);
			return 1;
		case ACT_FRAMERECT:
			if (dc.mBrush.apply(fd[4])) dc.drawRectLines(fd[0], fd[1], fd[2], fd[3]);
			return 1;
		case ACT_FILLRECT:
			return dc.fillRect(fd[0], fd[1], fd[2], fd[3], id[1]) ? 1 : 0;
		case ACT_ELLIPSE:
			if (dc.mBrush.apply(0)) dc.mCanvas.drawOval(rc, p);
			if (dc.mPen.apply()) dc.mCanvas.drawOval(rc, p);
			return 1;
		case ACT_ROUNDRECT:
			if (dc.mBrush.apply(0)) dc.mCanvas.drawRoundRect(rc, fd[4], fd[5], p);
			if (dc.mPen.apply()) dc.mCanvas.drawRoundRect(rc, fd[4], fd[5], p);
			return 1;
		case ACT_POLYGON: {
			Path path = polyPath((float[]) mMB.oData[0], dc.getPolyFillMode());
			// Closed, so the last point joins the first. ACT_EONGL leaves its path open.
			path.close();
			if (dc.mBrush.apply(0)) dc.mCanvas.drawPath(path, p);
			if (dc.mPen.apply()) dc.mCanvas.drawPath(path, p);
			return 1;
		}
		case ACT_EONGL:
			if (!dc.applyEonGL(id[1], fd[0])) return 0;
			dc.mCanvas.drawPath(polyPath((float[]) mMB.oData[0], dc.getPolyFillMode()), p);
			return 1;
		case ACT_TEXTOUT: {
			String s = (String) mMB.oData[0];
			Paint.FontMetrics fm = p.getFontMetrics();
			float w = p.measureText(s);
			// The width is written back before drawing, so fData[2] holds it even when nothing is
			// drawn.
			fd[2] = w;
			// textOut takes the baseline and the background box relative to the text origin.
			Rect box = new Rect(0, (int) Math.floor(fm.ascent), (int) Math.ceil(w), (int) Math.ceil(fm.descent));
			dc.mCanvas.save();
			// Escapement is in tenths of a degree, counter-clockwise, turning about the top-left.
			// 900 rotates the canvas by -90.
			dc.mCanvas.rotate(-dc.mFontEscapement / 10f, fd[0], fd[1]);
			// Baseline = top - ascent. A top of 20 with ascent -12.3 gives 32.3.
			boolean drawn = dc.textOut(s, 0, s.length(), fd[0], fd[1] - fm.ascent, box);
			dc.mCanvas.restore();
			return drawn ? 1 : 0;
		}
		case ACT_CAPTURE:
			mMB.oData[0] = dc.createCapture(id[1], id[2], id[3], id[4], id[5], id[6]);
			return null == mMB.oData[0] ? 0 : 1;
		case ACT_BRUSHBITMAP:
			mMB.oData[0] = dc.createBrushBitmap(id[1], id[2]);
			return null == mMB.oData[0] ? 0 : 1;
		}
		return 0;
	}
	
	/** Frees the DCs still open and forgets the regions. */
	public void Release() {
		Object o;
		// The loop ends only if a handle equals its object's hashCode, so that Remove drops the
		// object GetFirstObject returned.
		while (null != (o = mDCs.GetFirstObject())) {
			((DC) o).recycle(true);
			mDCs.Remove(o.hashCode());
		}
		while (null != (o = mRgns.GetFirstObject())) {
			mRgns.Remove(o.hashCode());
		}
		// Shown DCs are forgotten here, not recycled.
		mShownDCs.clear();
		mWndRgns.clear();
	}
}
