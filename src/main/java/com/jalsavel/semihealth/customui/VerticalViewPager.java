/*
 * Pages vertically by turning ViewPager's horizontal layout and touch handling on their side. Each
 * page's horizontal offset is cancelled and turned into a vertical one. Touch coordinates are
 * swapped, scaled to the view's size, before ViewPager sees them.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖直翻页的 ViewPager：页面用变换摆成上下排列，触摸事件的 x/y 互换后交给 ViewPager 处理
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// 抵消横向滑动，改为纵向位移
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(position * page.getHeight());
			}
		});
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/** 按本视图的宽高把竖直移动换成水平移动 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		// For a 1080x1920 view, the point (0, 1920) maps to (1080, 0): a drag up becomes a drag
		// left.
		float newX = (ev.getY() / height) * width;
		float newY = (ev.getX() / width) * height;
		ev.setLocation(newX, newY);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The mapping is its own inverse, so a second swap restores the original coordinates.
		swapXY(ev); // 还原，子视图仍收到原坐标
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}
}
