/*
 * Places its children evenly around a circle in a square area, with the selected child at the top.
 * Clicking a child that is not selected makes it the selected one and requests a new layout, which
 * rotates the ring. It then calls the selection listener, and any click calls the click listener.
 * The index comes from the child's position and the name from its content description.
 */
package com.jalsavel.semihealth.customui.circlemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 圆形菜单：子控件等分排在一个圆上，选中的一项转到正上方。
 * 点击一项时先转到上方并回调 OnItemSelectedListener，再回调 OnItemClickListener；
 * name 取子控件的 contentDescription。
 */
public class CircleLayout extends ViewGroup {

	public interface OnItemSelectedListener {
		void onItemSelected(View view, int position, long id, String name);
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position, long id, String name);
	}

	private OnItemSelectedListener onItemSelectedListener;
	private OnItemClickListener onItemClickListener;
	/**
	 * This is the index of the child drawn at the top, 0 until a click changes it.
	 */
	private int selected;

	public CircleLayout(Context context) {
		super(context);
	}

	public CircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	@Override
	public void onViewAdded(final View child) {
		super.onViewAdded(child);
		// This replaces any click listener the child already had.
		child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is read at click time, so it follows any later adds or removes.
				int position = indexOfChild(v);
				String name = v.getContentDescription() == null ? null : v.getContentDescription().toString();
				// Clicking the child that is already selected neither rotates nor calls the
				// selection listener.
				if (position != selected) {
					selected = position;
					requestLayout();
					if (onItemSelectedListener != null) {
						onItemSelectedListener.onItemSelected(v, position, v.getId(), name);
					}
				}
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(v, position, v.getId(), name);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children get their natural size, with no limit.
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The view is a square with the smaller of the two allowed sizes as its side.
		int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int cx = (r - l) / 2, cy = (b - t) / 2;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The radius keeps each child inside the square, e.g. a 600px view with 100px children
			// gives 300 - 50 = 250.
			int radius = Math.max(0, Math.min(cx, cy) - Math.max(w, h) / 2);
			// 选中项在 -90 度（正上方），其余按顺序等分
			double angle = Math.toRadians(-90 + 360.0 * (i - selected) / count);
			int x = cx + (int) (radius * Math.cos(angle)), y = cy + (int) (radius * Math.sin(angle));
			child.layout(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
		}
	}
}
