/*
 * A vertical container that puts a hidden "refreshing" tip above the wrapped list and a "loading"
 * tip below it. It takes over a drag when the list is at its top and dragged down, or at its
 * bottom and dragged up, beyond the touch slop. This works only if the matching listener is set.
 * Releasing after at least 60dp shows the tip and calls the listener. The tip stays visible until
 * the matching complete method hides it.
 */
package com.jalsavel.semihealth.customui.circle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的容器：包住一个列表（或 ScrollView），列表在顶部时下拉、在底部时上拉，
 * 拉过一段距离松手即回调监听器，并显示提示条直到 onXxxRefreshComplete。
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;
	private TextView header, footer;
	private float downY;
	/**
	 * 1 is a pull down, -1 is a pull up, and 0 is none.
	 */
	private int pull; // 1 下拉, -1 上拉, 0 无
	private final int slop, distance;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		// For example, 60dp at density 3 is 180px.
		distance = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = tip(context, "正在刷新...");
		footer = tip(context, "正在加载...");
	}

	private TextView tip(Context context, String text) {
		TextView v = new TextView(context);
		v.setText(text);
		v.setGravity(Gravity.CENTER);
		// This padding is in raw pixels, not dp.
		v.setPadding(0, 20, 0, 20);
		v.setVisibility(GONE);
		return v;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The tips are added after inflation, with the header at index 0 and the footer last, so
		// the inflated children sit between them.
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		headerListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		footerListener = l;
	}

	public void onHeaderRefreshComplete() {
		header.setVisibility(GONE);
	}

	public void onFooterRefreshComplete() {
		footer.setVisibility(GONE);
	}

	/** 被包住的列表 */
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// The first AdapterView or ScrollView child is the content. The tip TextViews never
			// match.
			if (v instanceof AdapterView || v instanceof ScrollView) return v;
		}
		return null;
	}

	private boolean atTop(View v) {
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			// An empty list counts as top. Otherwise the first item must be visible and its top
			// not above the top padding.
			return a.getChildCount() == 0 || (a.getFirstVisiblePosition() == 0 && a.getChildAt(0).getTop() >= a.getPaddingTop());
		}
		// No content, or a ScrollView scrolled to 0, counts as top.
		return v == null || v.getScrollY() <= 0;
	}

	private boolean atBottom(View v) {
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			int n = a.getChildCount();
			// An empty list counts as bottom. Otherwise the last item must be visible and end
			// within the bottom padding.
			return n == 0 || (a.getLastVisiblePosition() == a.getCount() - 1 && a.getChildAt(n - 1).getBottom() <= a.getHeight() - a.getPaddingBottom());
		}
		// A ScrollView is at the bottom when its scroll plus its height reaches its child's
		// height.
		return v == null || v.getScrollY() + v.getHeight() >= ((ScrollView) v).getChildAt(0).getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pull = 0;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = e.getY() - downY;
			View v = content();
			// With a slop of 16px, a 20px drag down on a list at its top starts a pull down.
			if (dy > slop && headerListener != null && atTop(v)) pull = 1;
			else if (dy < -slop && footerListener != null && atBottom(v)) pull = -1;
			// Returning true takes over the gesture, so the rest of it arrives in onTouchEvent.
			return pull != 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// When no pull is in progress, the event gets the normal LinearLayout handling.
		if (pull == 0) return super.onTouchEvent(e);
		if (e.getAction() == MotionEvent.ACTION_UP) {
			float dy = e.getY() - downY;
			// The drag is measured from the ACTION_DOWN point. A shorter release only ends the
			// pull.
			if (pull == 1 && dy >= distance) {
				header.setVisibility(VISIBLE);
				headerListener.onHeaderRefresh(this);
			} else if (pull == -1 && -dy >= distance) {
				footer.setVisibility(VISIBLE);
				footerListener.onFooterRefresh(this);
			}
			pull = 0;
		}
		// Every event of a pull is consumed.
		return true;
	}
}
