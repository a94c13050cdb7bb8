/*
 * Holds a clip shape in one of two forms: an android Region, used for rectangles and for the
 * results of op, or a Path, used for ellipses, polygons, rounded shapes and tooltip outlines.
 * mClipRect keeps integer bounds alongside either form. Each create method sets one form and
 * clears the other. getRegion and getPath build the missing form on demand and cache it: the hit
 * tests and op work on the Region, while clipCanvas works on the Path.
 */
package com.jaltatra.mobile.amp.gdi;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Region.Op;

public final class RegionEx {
	
	/**
	 * Result codes returned by getType, offset, getBox and op.
	 */
	static final int ERROR         = 0;
	static final int NULLREGION    = 1;
	static final int SIMPLEREGION  = 2;
	static final int COMPLEXREGION = 3;
	
	/**
	 * Operation codes accepted by op.
	 */
	static final int RGN_AND       = 1;
	static final int RGN_OR        = 2;
	static final int RGN_XOR       = 3;
	static final int RGN_DIFF      = 4;
	static final int RGN_COPY      = 5;
	
	/**
	 * Values of iDirect for createTrackHint, selecting which edge carries the tip.
	 */
	private static final int eTDTop    = 0;
	private static final int eTDBottom = 1;
	private static final int eTDLeft   = 2;
	private static final int eTDRight  = 3;
	
	private Region mRgn   = null;
	private Path   mPath  = null;
	/**
	 * Null until a create method, clone, getBox or op sets it; getWidth, getHeight and both
	 * contains methods read it directly, so a shape must exist first.
	 */
	private Rect   mClipRect = null;
	
	RegionEx(){
		
	}
	
	RegionEx(RegionEx r)
	{
		clone(r);
	}
	
	int getWidth()
	{
		return mClipRect.width();
	}
	
	int getHeight()
	{
		return mClipRect.height();
	}
	
	/**
	 * Each non-null field is copied into a new object, so later edits to one instance do not reach
	 * the other. A null or self source leaves this instance unchanged.
	 */
	void clone(RegionEx src)
	{
		if(src == null
				|| src == this)
		{
			return;
		}
		if(src.mRgn != null)
			mRgn = new Region(src.mRgn);
		else
			mRgn = null;
		if(src.mPath != null)
			mPath = new Path(src.mPath);
		else
			mPath = null;
		if(src.mClipRect != null)
			mClipRect = new Rect(src.mClipRect);
		else
			mClipRect = null;
	}
	
	/**
	 * Left and top are truncated while right and bottom are rounded, so (1.7, 2.2, 9.4, 9.6) gives
	 * Rect(1, 2, 9, 10).
	 */
	private void updateClipRect(float l, float t, float r, float b)
	{
		mClipRect = new Rect((int)l, (int)t, Math.round(r), Math.round(b));
	}
	
	/**
	 * When both forms exist the Region decides. A Path is never reported as SIMPLEREGION, even if
	 * it traces a rectangle, and no shape at all gives ERROR.
	 */
	int getType()
	{
		if(mRgn != null)
		{
			if(mRgn.isEmpty())
				return NULLREGION;
			if(mRgn.isRect())
				return SIMPLEREGION;
			return COMPLEXREGION;
		}
		else if(mPath != null)
		{
			if(mPath.isEmpty())
				return NULLREGION;
			return COMPLEXREGION;
		}
		return ERROR;
	}

	void createElliptic(float left, float top, float right, float bottom)
	{
		mRgn   = null;
		mPath  = new Path();
		RectF rc = new RectF(left, top, right, bottom);
		mPath.addOval(rc, Path.Direction.CW);
		updateClipRect(left, top, right, bottom);
	}
	
	/**
	 * Pts holds flat x,y pairs and needs at least one pair. The bounds are tracked while the edges
	 * are added, so (0,0),(10,0),(5,8) gives a clip of (0,0,10,8). bIsAlternate selects even-odd
	 * fill; otherwise winding fill is used.
	 */
	void createPolygon(float[] Pts, boolean bIsAlternate)
	{
		mRgn   = null;
		mPath  = new Path();
		float R,L,B,T;
		R = L = Pts[0];
		B = T = Pts[1];
		mPath.setFillType(bIsAlternate ? FillType.EVEN_ODD : FillType.WINDING);
		mPath.moveTo(L, T);
		for(int i = 2 ; i < Pts.length ; i += 2)
		{
			float x = Pts[i];
			float y = Pts[i+1];
			mPath.lineTo(x, y);
			if(L > x)
				L = x;
			if(R < x)
				R = x;
			if(T > y)
				T = y;
			if(B < y)
				B = y;
		}
		mPath.close();
		updateClipRect(L, T, R, B);
	}
	
	void createRect(int left, int top, int right, int bottom)
	{
		mClipRect = new Rect(left, top, right, bottom);
		mRgn = new Region(left, top, right, bottom);
		mPath = null;
	}
	
	void createRoundRect(float left, float top, float right, float bottom, 
			float widthEllipse, float heightEllipse)
	{
		mRgn   = null;
		mPath  = new Path();
		RectF rc = new RectF(left, top, right, bottom);
		mPath.addRoundRect(rc, widthEllipse, heightEllipse, Path.Direction.CW);
		updateClipRect(left, top, right, bottom);
	}
	
	/**
	 * Traces a w by h box with corner arcs of diameter dim and a triangular tip tipw wide and tiph
	 * deep. The body is shrunk by tiph on the tip's side, and each arcTo draws a line from the
	 * previous point to the start of its corner. An unknown iDirect leaves an empty path, but the
	 * clip is still (0,0,w,h).
	 */
	void createTrackHint(float w, float h, int iDirect, float tiph, float tipw, float dim)
	{
		RectF rc = new RectF(0, 0, dim, dim);
		mRgn   = null;
		mPath  = new Path();
		switch(iDirect)
		{
		case eTDTop:
			// With eTDTop the tip sits on the bottom edge: for w=100, h=50, tipw=10, tiph=8 its
			// base runs from (55,42) to (45,42) and its apex is at (50,50).
			mPath.moveTo((w+tipw)/2, h - tiph);
			mPath.lineTo(w/2,  h);
			mPath.lineTo((w-tipw)/2, h - tiph);
			
			rc.offsetTo(0, h - dim - tiph);
			mPath.arcTo(rc, 90, 90);
			
			rc.offsetTo(0, 0);
			mPath.arcTo(rc, 180, 90);
			
			rc.offsetTo(w - dim, 0);
			mPath.arcTo(rc, 270, 90);
			
			rc.offsetTo(w - dim, h - dim - tiph);
			mPath.arcTo(rc, 0, 90);
			break;
		case eTDBottom:
			mPath.moveTo((w-tipw)/2, tiph);
			mPath.lineTo(w/2,  0);
			mPath.lineTo((w+tipw)/2, tiph);
			
			rc.offsetTo(w - dim, tiph);
			mPath.arcTo(rc, 270, 90);
			
			rc.offsetTo(w - dim, h - dim);
			mPath.arcTo(rc, 0, 90);
			
			rc.offsetTo(0, h - dim);
			mPath.arcTo(rc, 90, 90);
			
			rc.offsetTo(0, tiph);
			mPath.arcTo(rc, 180, 90);
			break;
		case eTDLeft:
			mPath.moveTo(w - tiph, (h-tipw)/2);
			mPath.lineTo(w, h/2);
			mPath.lineTo(w - tiph, (h+tipw)/2);
			
			rc.offsetTo(w - dim - tiph, h - dim);
			mPath.arcTo(rc, 0, 90);
						
			rc.offsetTo(0, h - dim);
			mPath.arcTo(rc, 90, 90);
			
			rc.offsetTo(0, 0);
			mPath.arcTo(rc, 180, 90);
						
			rc.offsetTo(w - dim - tiph, 0);
			mPath.arcTo(rc, 270, 90);
			break;
		case eTDRight:
			mPath.moveTo(tiph, (h + tipw)/2);
			mPath.lineTo(0,  h/2);
			mPath.lineTo(tiph, (h - tipw)/2);
			
			rc.offsetTo(tiph, 0);
			mPath.arcTo(rc, 180, 90);
			
			rc.offsetTo(w - dim, 0);
			mPath.arcTo(rc, 270, 90);
			
			rc.offsetTo(w - dim, h - dim);
			mPath.arcTo(rc, 0, 90);
			
			rc.offsetTo(tiph, h - dim);
			mPath.arcTo(rc, 90, 90);
			break;
		}
		mPath.close();
		updateClipRect(0, 0, w, h);
	}
	
	void createHalfRoundRect(float w, float h, float topCorner, float bottomCorner)
	{
		mRgn = null;
		mPath = new Path();
		RectF r = new RectF(0, 0, w, h);
		// Radii are x,y pairs in the order top-left, top-right, bottom-right, bottom-left, so the
		// top corners take topCorner and the bottom corners take bottomCorner.
		float[] radii = new float[]{topCorner, topCorner, topCorner, topCorner, bottomCorner, bottomCorner, bottomCorner, bottomCorner}; 
		mPath.addRoundRect(r, radii, Path.Direction.CW);
		updateClipRect(0, 0, w, h);
	}
	
	/**
	 * The Region outline is converted once and cached. offset moves both forms and op clears the
	 * cache, which keeps the two in step. With bCreate false, or with no Region, this may return
	 * null.
	 */
	public Path getPath(boolean bCreate)
	{
		if(mPath == null
				&& bCreate == true
				&& mRgn != null)
		{
			mPath = new Path();
			mPath.setFillType(FillType.WINDING);
			mRgn.getBoundaryPath(mPath);
		}
		return mPath;
	}
	
	public Region getRegion(boolean bCreate)
	{
		if(mRgn == null
				&& bCreate == true
				&& mPath != null)
		{
			mRgn = new Region();
			// The path is clipped to the mClipRect region, so the resulting Region never extends
			// past the stored bounds.
			mRgn.setPath(mPath, new Region(mClipRect));
		}
		return mRgn;
	}
	
	boolean contains(int X, int Y)
	{
		// The cheap bounds test runs first, so the Region is only built for points inside the box.
		if(mClipRect.contains(X, Y))
			return getRegion(true).contains(X, Y);
		return false;
	}
	
	boolean contains(Rect r)
	{
		if(mClipRect.contains(r))
			return !new Region(r).op(getRegion(true), Op.DIFFERENCE);
		return false;
	}
	
	int offset(int offsetX, int offsetY)
	{
		if(mRgn != null)
			mRgn.translate(offsetX, offsetY);
		if(mPath != null)
			mPath.offset(offsetX, offsetY);
		if(mClipRect != null)
			mClipRect.offset(offsetX, offsetY);
		return getType();
	}
	
	int getBox(float[] rect)
	{
		// With no bounds yet they are taken from mRgn, so one of the two must be set. rect needs
		// at least four slots.
		if(mClipRect == null)
			mClipRect = mRgn.getBounds();
		rect[0] = mClipRect.left;// left;
		rect[1] = mClipRect.top;// top;
		rect[2] = mClipRect.right;// right;
		rect[3] = mClipRect.bottom;// bottom;
		return getType();
	}
	
	/**
	 * With neither form set, the canvas is left untouched.
	 */
	void clipCanvas(Canvas canvas)
	{
		if(mPath != null)
		{
			clipPath(canvas, mPath);
		}
		else if(mRgn != null)
		{
			getPath(true);
			clipPath(canvas, mPath);
		}
	}
	
	/**
	 * restore pops the previous save so each call replaces the clip rather than intersecting with
	 * it. A restore with nothing saved raises IllegalStateException, which is caught and logged
	 * before the new save.
	 */
	public static void clipPath(Canvas canvas, Path path)
	{
		try {
			canvas.restore();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		canvas.save();
		
		canvas.clipPath(path);
	}
	
	/**
	 * Same save and restore pattern as clipPath, for a rectangle.
	 */
	public static void clipRect(Canvas canvas, Rect rect)
	{
		try
		{
			canvas.restore();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		canvas.save();
		canvas.clipRect(rect);
	}
	
	/**
	 * The result is always held as a Region and any old Path is dropped. RGN_COPY and unknown
	 * codes return ERROR, and by then mPath has already been cleared. The operands' Regions are
	 * built first, so this region may be one of them.
	 */
	int op(RegionEx s1, RegionEx s2, int rgnOp)
	{
		s1.getRegion(true);
		s2.getRegion(true);
		if(mRgn == null)
			mRgn = new Region();
		mPath = null;
		switch(rgnOp)
		{
		case RGN_AND:
			mRgn.op(s1.getRegion(true), s2.getRegion(true), Op.INTERSECT);
			break;
		case RGN_OR:
			mRgn.op(s1.getRegion(true), s2.getRegion(true), Op.UNION);
			break;
		case RGN_XOR:
			mRgn.op(s1.getRegion(true), s2.getRegion(true), Op.XOR);
			break;
		case RGN_DIFF:
			mRgn.op(s1.getRegion(true), s2.getRegion(true), Op.DIFFERENCE);
			break;
		default:
			return ERROR;
		}
		// The bounds are recomputed from the result, so contains and getBox agree with the new
		// Region.
		mClipRect = mRgn.getBounds();
		return getType();
	}
}
