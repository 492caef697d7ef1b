/*
 * A ListView that hands each touch event to the SlideView row pressed on ACTION_DOWN, then still
 * runs its own handling so the list keeps scrolling and clicking.
 */
package com.jalsavel.semihealth.customui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 行为 SlideView 的列表：把触摸事件交给按下处的那一行，让它左右滑动
 */
public class SlideListView extends ListView {

	private SlideView focusedItemView;

	public SlideListView(Context context) {
		super(context);
	}

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			// Cleared on every press, so a gesture starting outside any SlideView row forwards
			// nothing.
			focusedItemView = null;
			if (position != INVALID_POSITION) {
				// getChildAt counts only visible children, so the adapter position is offset by
				// the first visible one: position 12 with 10 first visible is child 2.
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SlideView) {
					focusedItemView = (SlideView) child;
				}
			}
		}
		if (focusedItemView != null) {
			focusedItemView.onRequireTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
