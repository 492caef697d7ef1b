/*
 * Draws a rounded red badge over a target view and places it at a numbered corner. Changing the
 * position or the margin rebuilds the badge's FrameLayout parameters.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 目标视图上的小角标（数字或短字）。构造时把目标包进一个 FrameLayout，角标叠在其上，开始时隐藏。
 * 位置：1 左上，2 右上，3 左下，4 右下，5 居中，6 右侧竖直居中
 */
public class BadgeView extends TextView {
	private int badgePosition = 2;
	private int badgeMargin;

	public BadgeView(Context context, View target) {
		super(context);
		// 5dp converted to pixels, for example 10 px at density 2.0; the same value sets the
		// corner radius and the side padding.
		badgeMargin = (int) (5 * context.getResources().getDisplayMetrics().density);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(badgeMargin * 2);
		setBackground(bg);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(badgeMargin, 0, badgeMargin, 0);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		// A target with no parent is not wrapped, so this constructor leaves the badge out of any
		// layout.
		if (parent != null) {
			// The wrapper takes the target's index and layout params, so sibling order and sizing
			// in the parent stay as they were.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, lp);
			container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this);
		}
		applyPosition();
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		applyPosition();
	}

	public void setBadgeMargin(int margin) {
		badgeMargin = margin;
		applyPosition();
	}

	private void applyPosition() {
		int[] gravities = { Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP, Gravity.LEFT | Gravity.BOTTOM,
				Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL };
		// Positions outside 1 to 6 fall back to index 1 (top right), so 0 or 7 behaves like 2.
		int i = badgePosition >= 1 && badgePosition <= 6 ? badgePosition - 1 : 1;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravities[i]);
		// A centered badge (index 4, position 5) gets no margins.
		if (i != 4) {
			lp.setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin);
		}
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
