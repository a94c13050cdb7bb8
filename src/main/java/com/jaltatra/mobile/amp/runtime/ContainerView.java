/*
 * A ViewGroup that shows the last DC handed to PaintView, falls back to a background fill or a
 * one-time render request when it has none, and can stroke an edge region on top. PaintView,
 * Release and the DC draw in onDraw all run under the view's own lock, so swapping or recycling a
 * DC cannot overlap drawing it. Children are placed at absolute x/y offsets from this class's
 * LayoutParams rather than flowed. Visibility changes recurse through nested ContainerViews to
 * pause or resume map containers, and enabled state is pushed to AMWebView children when
 * m_bContainWebView is set.
 */
package com.jaltatra.mobile.amp.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatra.mobile.amp.gdi.DC;
import com.jaltatra.mobile.amp.gdi.RegionEx;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.wnd.AMMapViewContainer;
import com.jaltatra.mobile.amp.wnd.AMWebView;
import com.jaltatra.mobile.amp.wnd.WindowActionProvider;

import de.sf.sf.R;

public class ContainerView extends ViewGroup {
	
	/**
	 * Keys for setTag/getTag must be resource ids, so existing string resource ids are reused here
	 * as keys.
	 */
	public static final int Tag_ThreadID = R.string.cancel;
	public static final int Tag_WindowObj = R.string.use_backup;
	
	private String strText = "";
	private DC mDc = null;
	private RegionEx mEdgeRgn = null;
	/**
	 * A negative value means no render request has been posted yet; onDraw sets it to 1 after
	 * posting, and SetEdgeProp replaces it with the real scale.
	 */
	private float mEdgeScale = -1;
	private Paint mEdgePaint = null;
	private boolean DrawBorder;
	private boolean FillColorOnly;
	public boolean m_bContainWebView;
	private int ContainerViewBackgroundColor;
	
	public ContainerView(Context context) {
		super(context);
		setWillNotDraw(false);
	}
	
	public ContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		m_bContainWebView = false;
	}

	public ContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	/**
	 * Holds the lock so the DC is not recycled while onDraw is drawing it.
	 */
	public synchronized void Release() {
		if (mDc != null) {
			mDc.recycle(true);
			mDc = null;
		}
	}
	
	public void SetFillColorOnly(boolean NoDraw) {
		this.FillColorOnly = NoDraw;
		if (NoDraw) {
			if (null != mDc) {
			}
		}

	}
	
	public void SetDrawBorder(boolean DrawBorder) {
		this.DrawBorder = DrawBorder;
    }
    
    public void SetContainerViewBackgroundColor(int bgColor) {
    	this.ContainerViewBackgroundColor = bgColor;
    }
	
	/**
	 * Only a different region reference triggers an update, so calling again with the same region
	 * but a new color or width changes nothing. The stroke is twice the given width, e.g. 1.5
	 * becomes 3.
	 */
	public void SetEdgeProp(RegionEx rgn, int color, float width, float scale) {
		if (rgn != mEdgeRgn) {
			if (mEdgePaint == null) {
				mEdgePaint = new Paint();
				mEdgePaint.setStyle(Paint.Style.STROKE);
			}
			mEdgePaint.setColor(color);
			mEdgePaint.setStrokeWidth(width * 2);
			mEdgeRgn = rgn;
			mEdgeScale = scale;
			postInvalidate();
		}
	}
	
	public void SetWindowText(String txt) {
		strText = txt;
	}
	
	public String GetWindowText() {
		return strText;
	}
	
	/**
	 * The new DC is installed before the old one is recycled, so onDraw never sees a recycled DC
	 * through mDc; both hold this view's lock, so a DC is not recycled while onDraw draws it.
	 */
	public synchronized void PaintView(DC dc) {
		DC old_dc = mDc;
		mDc = dc;
		if (null != mDc && mDc.trackDebug) {
			mDc.trackDebug = true;
		}

		postInvalidate();

		if (old_dc != null) {
			old_dc.recycle(true);
		}

		if (null != mDc && mDc.trackDebug) {
			mDc.trackDebug = true;
		}

	}
	
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		if (null != mDc && mDc.trackDebug) {
			mDc.trackDebug = true;
		}
		// In this mode, with no DC, the stored background color is painted instead.
		if(this.FillColorOnly){
			synchronized (this) {
				if (mDc != null)
					mDc.draw(canvas);
				else
					canvas.drawColor(ContainerViewBackgroundColor);
			}

			if(this.DrawBorder){
				int H = getHeight();
				int W = getWidth();
				
				// Four gray lines trace the view's outer edge when DrawBorder is set.
				Paint pen = new Paint();
				pen.setARGB(255, 128, 128, 128);
				canvas.drawLine(0.0f, 0.0f, W-1, 0.0f,pen);
				canvas.drawLine(0.0f, 0.0f, 0.0f, H ,pen);
				pen.setARGB(255, 128, 128, 128);
				canvas.drawLine(W ,H -1, 1.0f, H -1,pen);
				canvas.drawLine(W-1 ,H, W-1, 0.0f,pen);
			}
			
		}else{
			// An edge region with no DC still goes to the drawing branch below.
			if (mDc == null && mEdgeRgn == null) {
				// Nothing to draw yet: ask the owning thread once to render this container
				if (mEdgeScale < 0) {
					Object oTag = getTag(Tag_ThreadID);
					if (oTag != null) {
						// The tag is read through its string form, so either a Long or a numeric
						// String works; any other text throws NumberFormatException.
						long lThreadID = Long.valueOf(String.valueOf(oTag));
						NDKAppFunction.JavaPostThreadMessage(lThreadID, hashCode(), 15,
								0, 0, 0, 0);
						// Marks the request as sent so later draws do not post it again; without a
						// thread tag the flag stays negative and the next draw tries again.
						mEdgeScale = 1;
					}
				}
			} else {
				synchronized (this) {
					if (mDc != null) {
						mDc.draw(canvas);
					}
				}
				if (mEdgeRgn != null) {
					canvas.save();
					// The region path is scaled by mEdgeScale; save/restore keeps that scale from
					// affecting later drawing.
					canvas.scale(mEdgeScale, mEdgeScale);
					canvas.drawPath(mEdgeRgn.getPath(true), mEdgePaint);
					canvas.restore();
				}
			}
		}
	}
	
	public boolean IsDesktop;
	public void SetDesktopFlag() {
		IsDesktop = true;
	}

	private WindowActionProvider.TouchMessager touchMsger;
	public void setTouchMsger(WindowActionProvider.TouchMessager msger) {
		this.touchMsger = msger;
		this.setOnTouchListener(this.touchMsger);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams la = getLayoutParams();
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// The view's own size comes from its layout params, not from the parent's specs; children
		// are measured with the parent's specs.
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(la.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(la.height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i=0; i < count; i++) {
	        View child = getChildAt(i);
	        // Safe to cast because checkLayoutParams makes addView convert other params to this
	        // class.
	        LayoutParams p = (LayoutParams) child.getLayoutParams();
	        // The child's own padding and its x/y offset set its position, e.g. padding 4 and x 10
	        // puts its left edge at 10+4=14.
	        int cl = child.getPaddingLeft()+p.x;
	        int ct = child.getPaddingTop()+p.y;
	        int cr = cl + child.getMeasuredWidth();
	        int cb = ct + child.getMeasuredHeight();
	        child.layout(cl, ct, cr, cb);
        }
	}
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int x;
		public int y;
		public int w;
		public int h;
		public LayoutParams(int _w, int _h, int _x, int _y) {
			super(_w, _h);
			this.x = _x;
			this.y = _y;
			this.w = _w;
			this.h = _h;
		}
		/**
		 * Converted params leave x and y at 0, so such a child is placed at the top-left.
		 */
		private LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
	
	/**
	 * Only nested ContainerViews are searched, so a map inside another kind of ViewGroup is not
	 * reached. Any value other than VISIBLE, such as INVISIBLE or GONE, pauses the map.
	 */
	public void CheckContainMap(ViewGroup oParent, int iVisibility)
	{
		int iChildCount = oParent.getChildCount();
		for(int i = 0 ; i < iChildCount; i ++)
		{
			View oView = oParent.getChildAt(i);
			if(oView instanceof AMMapViewContainer)
			{
				if(iVisibility == View.VISIBLE)
				{
					AMMapViewContainer oMap = (AMMapViewContainer)oView;
					oMap.ResumeMap();
				}
				else
				{
					AMMapViewContainer oMap = (AMMapViewContainer)oView;
					oMap.PauseMap();
				}
			}
			else if(oView instanceof ContainerView)
			{
				ViewGroup oChild = (ViewGroup)oView;
				CheckContainMap(oChild, iVisibility);
			}
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		CheckContainMap(this, visibility);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only direct AMWebView children are updated.
		if(m_bContainWebView)
		{
			int iChildCount = getChildCount();
			for(int i = 0; i < iChildCount; i++)
			{
				View oView = getChildAt(i);
				if(oView instanceof AMWebView)
				{
					oView.setEnabled(enabled);
				}
			}
		}
	}
	
	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
	
	@Override
	protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}
	
	@Override
	public boolean shouldDelayChildPressedState() {
		// Children show the pressed state at once instead of after the scroll-detection delay.
		return false;
	}
}
