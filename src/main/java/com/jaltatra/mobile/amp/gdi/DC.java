/*
 * Emulates a GDI-style device context on top of an off-screen MemBitmap, a Canvas and one shared
 * Paint. Pen, Brush, text, font and colour-filter helpers each reconfigure that single Paint, so
 * whichever apply ran last decides how the next primitive is stroked or filled. Drawing needs
 * lockBitmap first, which reloads a swapped-out bitmap and reapplies the window background and
 * clip. Helpers that render into a temporary bitmap call innerRestore to point the canvas back.
 * prepareToCanvas ends a paint pass and unlocks, draw scales the result by mDensity onto a target
 * canvas, and recycle frees the bitmap and paint.
 */
package com.jaltatra.mobile.amp.gdi;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import com.jaltatra.mobile.amp.runtime.MobServiceApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DC {
	GDI mGdiAction;
	
	int mWnd;
	
	/**
	 * Holds stroke colour, style and width; the dash effect is built lazily and kept until the
	 * style changes.
	 */
	final class Pen {
		private PathEffect mEffect = null;
		
		int mColor, mStyle;
		float mWidth;

		static final int PS_SOLID		= 0;
		static final int PS_DASH		= 1;
		static final int PS_DOT			= 2;
		static final int PS_DASHDOT		= 3;
		static final int PS_DASHDOTDOT  = 4;
		static final int PS_NULL		= 5;
		
		Pen(int color, int Style, float Width) {
			mColor = color;
			mStyle = Style;
			mWidth	= Width;
		}
		
		/**
		 * Colour and width are copied as given, but a style change clears the cached effect so the
		 * next apply builds the dash pattern for the new style.
		 */
		void update(int color, int Style, float Width) {
			mColor = color;
			if (mStyle != Style) {
				mStyle = Style;
				mEffect = null;
			}
			mWidth = Width;
		}
		
		/**
		 * Returns false when there is no paint or the pen is PS_NULL, telling callers to skip the
		 * outline. For PS_SOLID mEffect stays null, so the comparison below removes any dash an
		 * earlier pen left on the shared paint; the shader is cleared so a hatched brush does not
		 * tile into the stroke.
		 */
		boolean apply() {
			if (null == mPaint)	return false;
			if (mStyle == PS_NULL) return false;
			if (null == mEffect && mStyle != PS_SOLID) mEffect = getPathEffect(mStyle);
			if (mEffect != mPaint.getPathEffect()) mPaint.setPathEffect(mEffect);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mWidth);
			mPaint.setColor(mColor);
			if (null != mPaint.getShader()) {
				mPaint.setShader(null);
			}
			return true;
		}
	};
	
	Pen		mPen;
	
	/**
	 * Fill colour and style; for BS_HATCHED a repeating BitmapShader is cached, and mShaderBk
	 * records the background value it was built for.
	 */
	final class Brush {
		int mColor, mStyle, mHatchStyle;
		private BitmapShader mShader = null;
		private int mShaderBk;

		static final int BS_NULL	 = 1;
		static final int BS_HATCHED  = 2;
		
		static final int HS_HORIZONTAL	= 0;
		static final int HS_VERTICAL	= 1;
		static final int HS_FDIAGONAL   = 2;
		static final int HS_BDIAGONAL	= 3;
		static final int HS_CROSS		= 4;
		static final int HS_DIAGCROSS	= 5;
		
		boolean mForceOpaque;
		
		Brush(int color, int Style, int HatchStyle, boolean ForceOpaque) {
			mColor	= color;
			mStyle 	= Style;
			mHatchStyle = HatchStyle;
			mForceOpaque = ForceOpaque;
		}
		
		void update(int color, int Style, int HatchStyle, boolean ForceOpaque) {
			// The cached hatch shader bakes in the color, the opaque background and the hatch,
			// so it is dropped when one of those or the style changes.
			if (	mShader != null && 
					(mForceOpaque != ForceOpaque
					||
					mColor != color || mStyle != Style || mHatchStyle != HatchStyle)) {
				mShader = null;
			}
			mColor 		= color;
			mStyle 		= Style;
			mHatchStyle = HatchStyle;
			mForceOpaque = ForceOpaque;
		}
		
		/**
		 * Draws one 8-unit tile scaled by density, e.g. density 2 gives a 16x16 pixel tile with
		 * 2-pixel lines. The background is painted only in opaque mode or when forced, otherwise
		 * the gaps stay transparent; a hatch style outside the six cases yields a tile with no
		 * lines.
		 */
		private Bitmap createHatchBitmap(int BkColor) {
			int sz = Math.round(mDensity * 8);
			
			Bitmap bS = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
			if (null == bS) return bS;
			
			Canvas c = new Canvas(bS);
			Paint p = new Paint();
			p.setColor(mColor);
			p.setStrokeWidth(mDensity);
			if (isOpaque() || mForceOpaque) c.drawColor(BkColor);
			
			switch(mHatchStyle) {
			case HS_HORIZONTAL:
				c.drawLine(0, 3 * mDensity, 8 * mDensity, 3 * mDensity, p);
				break;
			case HS_VERTICAL:
				c.drawLine(3 * mDensity, 0, 3 * mDensity, 8 * mDensity, p);
				break;
			case HS_FDIAGONAL:
				c.drawLine(0, 0, 8 * mDensity, 8 * mDensity, p);
				break;
			case HS_BDIAGONAL:
				c.drawLine(8 * mDensity, 0, 0, 8 * mDensity, p);
				break;
			case HS_CROSS:
				c.drawLine(0, 3 * mDensity, 8 * mDensity, 3 * mDensity, p);
				c.drawLine(4 * mDensity, 0, 4 * mDensity, 8 * mDensity, p);
				break;
			case HS_DIAGCROSS:
				c.drawLine(0, 0, 8 * mDensity, 8 * mDensity, p);
				c.drawLine(8 * mDensity, 0, 0, 8 * mDensity, p);
				break;
			}
			return bS;
		}
		
		/**
		 * A ForFrameWidth above 1e-3 strokes with that width to draw a frame, otherwise the brush
		 * fills. Non-hatched styles leave mShader null, so setShader also removes a hatch left by
		 * a previous brush.
		 */
		boolean apply(float ForFrameWidth) {
			if (null == mPaint) return false;
			if (mStyle == BS_NULL)	return false; 
			// The hatch's gaps show the background colour and mode of the time of drawing.
			int bk = isOpaque() || mForceOpaque ? mBkColor : 0;
			// bk is 0 in transparent mode, so changing the background colour while transparent
			// keeps the shader; in opaque mode, switching the background colour from one value to
			// another rebuilds the tile.
			if (mShader != null && mShaderBk != bk) mShader = null;
			if (null == mShader && mStyle == BS_HATCHED) {
				mShaderBk = bk;
				// mBkColor is passed as is; createHatchBitmap itself decides whether to paint it.
				Bitmap hatch = createHatchBitmap(mBkColor);
				if (null != hatch) {
					mShader = new BitmapShader(hatch, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
			if (mShader != mPaint.getShader()) mPaint.setShader(mShader);
			mPaint.setColor(mColor);
			if (ForFrameWidth > 1e-3f) {
				if (mPaint.getPathEffect() != null) {
					mPaint.setPathEffect(null);
				}
				mPaint.setStrokeWidth(ForFrameWidth);
				mPaint.setStyle(Paint.Style.STROKE);
			} else {
				mPaint.setStyle(Paint.Style.FILL);
			}
			return true;
		}
		
	}
	Brush 	mBrush;

	//Something For TextOut
	Typeface tfSaved = null;
	boolean  isUnderlineTextSaved = false;
	boolean  isStrikeThruTextSaved = false;
	float fTextSizeSaved = 0;
	int  mFontEscapementSaved = -1;
	
	//Text's attributes
	int mTextAlign = 0;
	
	//Rgn params
	int mPolyfillMode	=	1;
	/**
	 * Mapped to Path fill types by getPolyFillMode: ALTERNATE gives even-odd, any other value
	 * winding.
	 */
	static final int ALTERNATE			= 1;
	static final int WINDING			= 2;			
	
	int mhClipRgn		= 0;		//0 for invalid rgn
	RegionEx mClipRgn	= null;
	
	int  mFontEscapement = 0;
	
	//Draw Params
	int mBkMode;
	int mBkColor, mTextColor;
	/**
	 * Scales hatch tiles, dash lengths and the size used by draw; prepareToCanvas replaces it with
	 * the scale it is given.
	 */
	float mDensity  = 1;
	static final int TRANSPARENT = 1;
	static final int OPAQUE = 2;
	/**
	 * Cleared by prepareToCanvas once the bitmap is handed out for display; after that only a
	 * forced recycle releases resources.
	 */
	boolean mIsInnerManaged = true;
	
	/**
	 * Each matrix uses the 4x5 ColorMatrix layout: one row per output channel R, G, B, A, the
	 * fifth column an additive offset.
	 */
	private static final float mSelectedColorFilter[] = {
		0.286f, 1.543f,-0.829f,0f,0f,
		0.109f, 0.528f, 0.363f, 0f , 0f,
		1.025f, 0.135f, -0.160f, 0f, 0f,
		0f, 0f, 0f, 1f, 0f
	};
	
	private static final float mHighLightColorFilter[] = {
		13.281f, -2.011f, -0.271f, 0f, 23f,
		-1.018f, 12.289f, -0.271f, 0f , 23f,
		-1.018f, -2.011f, 14.029f, 0f, 23f,
		0f, 0f, 0f, 1f, 0f
	};

	private static final float	mGrayColorFilter[] = {
		0.213f,  0.715f,  0.072f,  0f, 0f,
		0.213f,  0.715f,  0.072f,  0f, 0f,
		0.213f,  0.715f,  0.072f,  0f, 0f,
		0,		 0,		  0,	  1f, 0f
	};
	
	private static final float	mReverseColorFilter[] = {
		-1f, 0f ,0f, 0f, 255f,
		0f, -1f, 0f, 0f, 255f,
		0f, 0f, -1f, 0f, 255f,
		0,		 0,		  0,	  1, 0f
	};
	
	private static final float	mOldTimeColorFilter[] = {
		0.393f,  0.769f,  0.189f,  0f, 0f,
		0.349f,  0.686f,  0.168f,  0f, 0f,
		0.272f,  0.534f,  0.131f,  0f, 0f,
		0,		 0,		  0,	  1f, 0f
	};
	
	/**
	 * Indexed by setColorFilter; entry 0 is null so that index removes any filter.
	 */
	private static final ColorFilter[] mEonGLColorFilter = new ColorFilter[] {
		null,
		new ColorMatrixColorFilter(mSelectedColorFilter),
		new ColorMatrixColorFilter(mHighLightColorFilter),
		new ColorMatrixColorFilter(mGrayColorFilter),
		new ColorMatrixColorFilter(mReverseColorFilter),
		new ColorMatrixColorFilter(mOldTimeColorFilter)
	};
	
	/**
	 * idx must be 0 to 5, as any other value throws ArrayIndexOutOfBoundsException. The filters
	 * are shared static instances, so a reference comparison is enough to touch the paint only on
	 * a real change.
	 */
	void setColorFilter(int idx) {
		if (mPaint == null) return;
		ColorFilter filter = mEonGLColorFilter[idx];
		if (this.mPaint.getColorFilter() != filter) {
			this.mPaint.setColorFilter(filter);
		}
	}
	
	/**
	 * Window shape; clip intersects it with the selected clip region, and innerRestore clips the
	 * background fill to it.
	 */
	RegionEx mWndRgn = null;
	//DEBUG
	public boolean trackDebug = false;
	
	/**
	 * With a bitmap the canvas draws into it, with a MemBitmap lacking one it starts unbound, and
	 * with no MemBitmap mCanvas stays null. The paint is always created anti-aliased.
	 */
	public DC(GDI gdiAction, MemBitmap b, int hwnd, float density) {
		this.mGdiAction 	= gdiAction;
		this.mWnd			= hwnd;
		this.mDensity		= density;
		this.mBmp			= b;
		if (null != b) {
			Bitmap bmp = b.getBitmapDirect();
			if (null != bmp) {
				mCanvas 	= new Canvas(bmp);
			}
			else {
				mCanvas		= new Canvas();
			}
		}
		mPaint			= new Paint();
		mPaint.setAntiAlias(true);
	}
	
	/**
	 * After recycle mPaint is null, so every apply method returns false and skips drawing.
	 */
	public void recycle(boolean DoForce) {
		if (mIsInnerManaged || DoForce) {
			if (null != mBmp) {
				this.mBmp.recycle();
				this.mBmp = null;
			}
			this.mGdiAction 	= null;
			this.mCanvas 		= null;
			this.mPaint			= null;
		}
	}
	
	float mX = 0, mY = 0;
	float mLastX = 0, mLastY = 0;

	MemBitmap 	mBmp;
	Canvas 		mCanvas;
	Paint		mPaint;
	
	/**
	 * Background brush painted over the whole bitmap when a never-initialised bitmap is first
	 * locked or restored.
	 */
	Brush mWndBkBrush = null;
	Path.FillType getPolyFillMode() {		//Default FILL_EVEN_ODD according to MSDN
		return mPolyfillMode == ALTERNATE ?	Path.FillType.EVEN_ODD : Path.FillType.WINDING;
	}
	
	public int swap() {
		return mBmp.swap(mGdiAction);
	}
	
	boolean isTransparent() {
		return mBkMode == TRANSPARENT;
	}
	
	boolean isOpaque() {
		return mBkMode == OPAQUE;
	}
	
	/**
	 * Clears shader and dash, uses a thin FILL_AND_STROKE and always aligns left; colour 0 returns
	 * false so the caller draws nothing.
	 */
	boolean applyText(int iTxtColor) {
		if (null == mPaint) return false;
		if (null != mPaint.getShader()) mPaint.setShader(null);
		if (null != mPaint.getPathEffect()) mPaint.setPathEffect(null);
		mPaint.setStrokeWidth(0.1f);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		if (0 != iTxtColor) {
			mPaint.setColor(iTxtColor);
			return true;
		}
		return false;
	}
	
	/**
	 * Width 0 fills, a positive width strokes solid, and a negative width strokes dotted at its
	 * absolute value, e.g. -2 gives a 2-pixel dotted line. Returns false for colour 0.
	 */
	boolean applyEonGL(int color, float fLineWidth) {
		if (null == mPaint) return false;
		
		if (null != mPaint.getShader()) mPaint.setShader(null);
		mPaint.setColor(color);
		
		PathEffect effect = null;
		if (0.0F == fLineWidth) {
			mPaint.setStyle(Paint.Style.FILL);
		} else {
			mPaint.setStyle(Paint.Style.STROKE);
			if (fLineWidth < 0 ) {
                effect = getPathEffect(Pen.PS_DOT);
                fLineWidth = -fLineWidth;				
			}
			mPaint.setStrokeWidth(fLineWidth);
		}
		if (mPaint.getPathEffect() != effect) {
			mPaint.setPathEffect(effect);
		}
		if (0 != color) return true; else return false;
	}
	
	/**
	 * Escapement is only stored here; the paint does not rotate text.
	 */
	void applyFont(Typeface tf, boolean bUnderLine, boolean bStrikeOut, 
			       float fSize, int nEscapement) {
		if (null != mPaint) {
			this.mPaint.setUnderlineText(bUnderLine);
			this.mPaint.setStrikeThruText(bStrikeOut);		
			this.mPaint.setTextSize(fSize);
			mFontEscapement = nEscapement;
			if (tf == null) {
				tf = Typeface.DEFAULT;
			}
			this.mPaint.setTypeface(tf);
		}
	}
	
	/**
	 * Pattern lengths scale with density, e.g. PS_DASH at density 1.5 gives 27 on and 9 off;
	 * PS_SOLID, PS_NULL and other values return null, meaning a plain line.
	 */
	private PathEffect getPathEffect(int Style) {
		PathEffect effect = null;
		switch(Style) {
		case Pen.PS_DASH:
			effect = new DashPathEffect(new float[] {18 * mDensity, 6 * mDensity}, 0);
			break;
		case Pen.PS_DOT:
			effect = new DashPathEffect(new float[] {3 * mDensity, 3 * mDensity}, 0);
			break;
		case Pen.PS_DASHDOT:
			effect = new DashPathEffect(new float[] {9 * mDensity, 6 * mDensity, 3 * mDensity, 6 * mDensity}, 0);
			break;
		case Pen.PS_DASHDOTDOT:
			effect = new DashPathEffect(new float[] {8 * mDensity, 4 * mDensity, 2 * mDensity, 4 * mDensity, 2 * mDensity, 4 * mDensity}, 0);
			break;
		}
		return effect;
	}
	
	/**
	 * Does nothing while the bitmap is swapped out. With neither region set, bForce clips to the
	 * full bitmap bounds, otherwise the canvas clip is left alone.
	 */
	void clip(boolean bForce) {
		if (mBmp == null || mBmp.isSwaped())	return;
		RegionEx rClip = this.mClipRgn, rFinal = mWndRgn;
		if (null != mWndRgn && null != rClip) {
			//We must WndRGN must be action as init-ClipRgn
			//Also the final clip-Rgn does not and can not return back to -
			//any more judgement on Wnd's rgn 
			rFinal = new RegionEx();
			// The window region acts as the starting clip, so the final clip is the selected clip
			// region intersected with it; the result is a new region, leaving both inputs untouched.
			rFinal.op(rClip, this.mWndRgn, RegionEx.RGN_AND);
		} else if (null != rClip) {
			rFinal = rClip;
		}
		if (null != rFinal) {
			rFinal.clipCanvas(mCanvas);
		} else if (bForce) {
			Rect rect = new Rect(0, 0, this.mBmp.getWidth(), this.mBmp.getHeight());
			RegionEx.clipRect(mCanvas, rect);
		}
	}
	
	/**
	 * Rebinds the canvas to the DC's bitmap after a temporary retarget, optionally paints the
	 * window background clipped to the window region, then reapplies the selected clip. mBkColor
	 * is swapped out around the fill so a hatched background brush does not use the current
	 * background colour.
	 */
	void innerRestore(boolean initWndBkBrush) {
		if (null == mBmp) return ;
		Bitmap bmp = mBmp.getBitmapDirect();
		if (null == bmp) return ;
		mCanvas.setBitmap(bmp);
		if (initWndBkBrush && null != mWndBkBrush) {
			if (null != mWndRgn) {
				mWndRgn.clipCanvas(mCanvas);
			}
			int color = this.mBkColor;
		    this.mBkColor = -1;	//in case unkown color
		    if (mWndBkBrush.apply(0)) {
		    	mCanvas.drawRect(0, 0, mBmp.getWidth(), mBmp.getHeight(), mPaint);
		    }
		    this.mBkColor = color;
		}
	    clip(false);
	}
	
	/**
	 * Locks and returns true at once when the bitmap is resident; otherwise reloads it and
	 * restores state, painting the background only if it had never been initialised, which is why
	 * hasInited is read before getBitmap. On failure it unlocks so no lock is left held.
	 */
	boolean lockBitmap() {
		if (null == mBmp) return false;
		mBmp.lock(true);
		if (!mBmp.isSwaped())	return true;
		boolean hasInited = mBmp.hasInited();
		Bitmap bmp = mBmp.getBitmap(mGdiAction, true);
		if (null == bmp) {
			Log.e("DC", "init (lock) DC failed, skip...");
			mBmp.lock(false);
			return false;
		}
		innerRestore(!hasInited);
		return true;
	}
	
	/**
	 * Colour 0 skips drawing yet still returns true.
	 */
	boolean fillRect(float left, float top, float right, float bottom, int color) {
		if (color != 0) {
			if (null != mPaint.getShader()) mPaint.setShader(null);
			mPaint.setColor(color);
			mPaint.setStyle(Paint.Style.FILL);
			mCanvas.drawRect(left, top, right, bottom, mPaint);
		}
		return true;
	}
	
	/**
	 * Horizontal lines are lengthened and vertical ones shortened by half the stroke so corners
	 * meet without overlap; stroke 4 gives offset 2, so the top runs from left-2 to right+2 and
	 * the right side from top+2 to bottom-2.
	 */
	void drawRectLines(float left, float top, float right, float bottom) {
		//Bottom 0 right 0 top 0 left 0
		float offset = mPaint.getStrokeWidth() / 2;
		mCanvas.drawLine(left - offset, top, right + offset, top, mPaint);
		mCanvas.drawLine(right, top + offset, right, bottom - offset, mPaint);
		mCanvas.drawLine(right + offset, bottom, left - offset, bottom, mPaint);
		mCanvas.drawLine(left, bottom - offset, left, top + offset, mPaint);
	}
	
	/**
	 * Renders the current brush into a new w by h bitmap by retargeting the canvas; a null or
	 * unusable brush gives solid black.
	 */
	Bitmap createBrushBitmap(int w, int h) {
		Bitmap bmpbrush = mGdiAction.createBitmap(w, h, true);
		if (null != bmpbrush) {
			mCanvas.setBitmap(bmpbrush);
			if (mBrush.apply(0)) {
				mCanvas.drawRect(0, 0, w, h, mPaint);
			} else {
				bmpbrush.eraseColor(Color.BLACK);
			}
			innerRestore(false);
		}
		return bmpbrush;
	}
	
    /**
     * Copies the source rectangle scaled into a bitmap of the destination size. If the source
     * extends past the DC bitmap, the result is first erased to black so uncovered parts are
     * black. When the DC bitmap is unavailable the new bitmap is recycled and null returned.
     */
    Bitmap createCapture(int nXSrc,int nYSrc, int nWidthSrc, int nHeightSrc,
    		                       int nWidthDest, int nHeightDest) {
    	Bitmap ret = mGdiAction.createBitmap(nWidthDest, nHeightDest, true);
    	if (null != ret) {
    		Rect rectS = new Rect(nXSrc, nYSrc, nXSrc + nWidthSrc, nYSrc + nHeightSrc);
    		if (nXSrc < 0 || nYSrc < 0 || rectS.right > this.mBmp.getWidth() || rectS.bottom > this.mBmp.getHeight()) {
    			ret.eraseColor(Color.BLACK);
    		}
    		Bitmap b = this.mBmp.getBitmapDirect();
    		if (null != b) {
    			mCanvas.setBitmap(ret);
    			mCanvas.drawBitmap(b, rectS, new Rect(0, 0, nWidthDest, nHeightDest), mPaint);
    			innerRestore(false);
    		} else {
    			ret.recycle();
    			ret = null;
    		}
    	}
    	return ret;
    }
    
    /**
     * Draw Text at last
     * @return true if the text was drawn
     */
    boolean textOut(String s, int start, int end, float X, float Y, Rect rc) {
    	// rc is taken relative to the start point: in opaque mode the background box spans X to
    	// X+rc.right horizontally and Y+rc.top to Y+rc.bottom vertically before the text is drawn
    	// at baseline Y.
    	if (null == mPaint)	return false;
    	if (null != mPaint.getPathEffect()) mPaint.setPathEffect(null);
    	if (isOpaque()) {
    		fillRect(X, Y + rc.top, X + rc.right, Y + rc.bottom, this.mBkColor);
    	}
    	if (applyText(mTextColor)) {
    		mCanvas.drawText(s, start, end, X, Y, mPaint);
    	} else return false;
    	return true;
    }

	/**
	 * Returns false when nothing was drawn and there is no background brush to paint at the end of
	 * a paint pass. Otherwise it makes the bitmap resident, draws the optional window edge, marks
	 * the DC as no longer inner-managed, unlocks and stores scale as the density used by draw.
	 */
	boolean prepareToCanvas(boolean bIsEndPaint, float scale) {
		if (null == mBmp)	return false;

		if (trackDebug) {
    		trackDebug = true;
    	}
		///
		if (mBmp.hasInited() || (bIsEndPaint && null != mWndBkBrush)) {
			///fall to ok
		} else {
			if (trackDebug) {
				trackDebug = true;
			}
			//nothing drawn yet and no background to paint
			return false;
		}
    	///////////Normal
		boolean tryEdge = (null != mWndRgn && 0 != this.mEdgeColor);
		// && binds tighter than ||, so lockBitmap is skipped only when there is no edge to draw
		// and the bitmap is already initialised.
		if (!tryEdge && mBmp.hasInited() || lockBitmap()) {
		} else return false;
		if (tryEdge) {
			mWndRgn.clipCanvas(mCanvas);
			// The stroke is centred on the region outline and clipped to the region, so only the
			// inner half of the doubled width shows, i.e. mEdgeWidth pixels.
			applyEonGL(this.mEdgeColor, 2*this.mEdgeWidth);
			mCanvas.drawPath(mWndRgn.getPath(true), mPaint);
		}
		mIsInnerManaged = false;
		mBmp.lock(false);
    	this.mDensity = scale;
    	return true;
    }
    
    /**
     * A colour of 0 turns edge drawing off.
     */
    int			mEdgeColor = 0;//Color
    float		mEdgeWidth = 0;
    /**
     * Scales the whole bitmap by mDensity, e.g. 100x50 at 1.5 lands on 150x75; runtime errors are
     * logged and not rethrown.
     */
    public void draw(Canvas canvas) {
    	try {
    		if (trackDebug) {
    			trackDebug = true;
    		}
    		if (null == mBmp || null == mGdiAction)	return ;
	        Bitmap cur = mBmp.getBitmap(this.mGdiAction, false);
	        assert(null != cur);
	        if (null == cur) return ;
	        int w = cur.getWidth();
	        int h = cur.getHeight();
	        float dw = w  * this.mDensity, dh  = h * this.mDensity;
	        canvas.drawBitmap(cur, new Rect(0, 0, w, h), new RectF(0, 0, dw, dh), null);
    	}
    	catch (RuntimeException ex)
		{
			Log.e("DC", "draw failed", ex);
		}
    }
    
    //DEBUG
    public void saveBitmap(Bitmap bm) {  
        // Replaces any existing file and writes the bitmap as PNG at full quality; I/O errors are
        // only printed.
        File f = new File("/sdcard/", "yrc_1.PNG");  
        if (f.exists()) f.delete();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);  
            out.flush();  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }
    } 
    
    
    int mHRgnTmp = -1;	//Create a new-rgn next clip  :Not inner applied :: return TRUE
    /**
     * Applies the sx and sy scale with filtering only when both display dimensions exceed 800,
     * otherwise returns an unscaled copy. A missing bitmap, bad arguments or runtime errors give
     * null.
     */
    public Bitmap createScaledBitmap(float sx, float sy) {
    	try{
    		Bitmap cur = mBmp.getBitmap(this.mGdiAction, false);
    		Bitmap bitmap = null;
    		if (null != cur) {
    			int width = MobServiceApp.Instance().getMainActivity().getWindowManager().getDefaultDisplay().getWidth();
    			int height= MobServiceApp.Instance().getMainActivity().getWindowManager().getDefaultDisplay().getHeight();
    			Log.i("createScaledBitmap", "w:"+cur.getWidth()+",h:"+cur.getHeight());
    			if (width > 800 && height>800)
    			{
    				Matrix m = new Matrix();
    				m.setScale(sx,sy);  	
    				bitmap =  Bitmap.createBitmap(  cur,0,0,cur.getWidth(),cur.getHeight(), m, true);
    			}
    			else
    				bitmap =  Bitmap.createBitmap(  cur,0,0,cur.getWidth(),cur.getHeight());
    				
    		}
    		return bitmap;
    	}
    	catch(IllegalArgumentException ex)
    	{
    		return null;
    	}
    	catch(RuntimeException ex)
    	{
    		return null;
    	}
    	
    }
}
