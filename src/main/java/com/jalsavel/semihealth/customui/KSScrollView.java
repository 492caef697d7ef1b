/*
 * ScrollView that hides the soft keyboard when a touch starts inside it and still scrolls as
 * usual.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.jalsavel.semihealth.util.KSUIUtil;

public class KSScrollView extends ScrollView {
	private Context context;

	public KSScrollView(Context context) {
		super(context);
		this.context = context;
	}

	public KSScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public KSScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The keyboard is hidden only on ACTION_DOWN, and the event still goes on to
			// ScrollView so scrolling is not blocked.
			KSUIUtil.hideKeyboard(context, this);
		}
		return super.onTouchEvent(ev);
	}
}
