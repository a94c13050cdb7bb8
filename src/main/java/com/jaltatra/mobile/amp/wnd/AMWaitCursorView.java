package com.jaltatra.mobile.amp.wnd;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The busy indicator shown over the main view while the app waits: a spinning progress bar in
 * the middle of a dimmed area.
 */
public class AMWaitCursorView extends FrameLayout {

	public AMWaitCursorView(Context context) {
		super(context);
		// Black at alpha 0x40 out of 0xFF, about a quarter, dims what lies below.
		setBackgroundColor(Color.argb(0x40, 0, 0, 0));
		// Clickable, so touches end here instead of reaching the views beneath.
		setClickable(true);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(true);
		addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
