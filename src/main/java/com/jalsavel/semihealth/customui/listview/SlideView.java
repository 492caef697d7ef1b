/*
 * A list row that slides left to reveal a fixed-width red delete area beside its content. The
 * owning list passes touch events to onRequireTouchEvent, which drags the horizontal scroll
 * between 0 and holderWidth while a move is mostly sideways. On release it animates to fully open
 * or closed through a Scroller that computeScroll advances frame by frame. The listener hears
 * START_SCROLL on press and OFF or ON on release.
 */
package com.jalsavel.semihealth.customui.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSUIUtil;

/**
 * 可左滑的列表行：左边是内容，右边是删除区（id 为 holder），左滑露出删除区
 */
public class SlideView extends LinearLayout {

	/** onSlide 的状态：收起、滑动中、展开 */
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	public static final int SLIDE_STATUS_ON = 2;

	public interface OnSlideListener {
		void onSlide(View view, int status);
	}

	private LinearLayout viewContent;
	private LinearLayout holder;
	private Scroller scroller;
	private OnSlideListener onSlideListener;
	/**
	 * Delete area width in pixels, 80dp; it is also the largest scroll offset.
	 */
	private int holderWidth;
	/**
	 * Touch position from the previous event, used to compute the move deltas.
	 */
	private int lastX, lastY;

	public SlideView(Context context) {
		super(context);
		init(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		scroller = new Scroller(context);
		holderWidth = KSUIUtil.dip2px(context, 80);

		viewContent = new LinearLayout(context);
		addView(viewContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		holder = new LinearLayout(context);
		holder.setId(R.id.holder);
		holder.setGravity(Gravity.CENTER);
		holder.setBackgroundColor(Color.RED);
		TextView textDelete = new TextView(context);
		textDelete.setText(R.string.comm_delete);
		textDelete.setTextColor(Color.WHITE);
		holder.addView(textDelete);
		addView(holder, new LayoutParams(holderWidth, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 内容占满整行，删除区排在屏幕外
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Setting the content width to the full row width before measuring pushes the delete area
		// past the right edge, so it only shows once the row is scrolled.
		viewContent.getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setContentView(View view) {
		viewContent.removeAllViews();
		viewContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		this.onSlideListener = onSlideListener;
	}

	/** 收起删除区 */
	public void shrink() {
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	/** 由 SlideListView 转来的触摸事件 */
	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int scrollX = getScrollX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			if (onSlideListener != null) {
				onSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = x - lastX;
			// 横向滑动明显多于纵向时才跟着手指移动
			if (Math.abs(deltaX) >= Math.abs(y - lastY) * 2) {
				// Dragging left makes deltaX negative and increases scrollX; the clamp keeps it
				// within 0..holderWidth, so a 160px holder at scroll 150 with deltaX -30 stops at
				// 160.
				int newScrollX = Math.max(0, Math.min(holderWidth, scrollX - deltaX));
				scrollTo(newScrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 过了一半就展开，否则收起
			int target = scrollX > holderWidth / 2 ? holderWidth : 0;
			smoothScrollTo(target);
			if (onSlideListener != null) {
				onSlideListener.onSlide(this, target == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
			}
			break;
		}
		// Stored after every action, including DOWN, so the first MOVE measures from the press
		// point.
		lastX = x;
		lastY = y;
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		// The duration is 3 ms per pixel, so closing from 160 takes 480 ms.
		scroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
