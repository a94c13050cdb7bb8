package com.jaltatra.mobile.amp.wnd;

import android.text.SpannableStringBuilder;

/**
 * The editable copy of an edit's text that AMEdit.filter builds the masked text in.
 */
public class AMSpannableStringBuilder extends SpannableStringBuilder {

	/**
	 * Copies the text with its spans, so the filter's edits leave the source unchanged.
	 */
	public AMSpannableStringBuilder(CharSequence text) {
		super(text);
	}
}
