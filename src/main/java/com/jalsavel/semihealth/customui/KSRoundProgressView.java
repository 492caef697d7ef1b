/*
 * Draws a faint full ring, then a white arc over it. The arc starts at the top and sweeps
 * clockwise in proportion to progress/max.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：灰色底环上画出 progress/max 的白色弧线（首页的保健指数）
 */
public class KSRoundProgressView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int max = 100;
	private float progress;

	public KSRoundProgressView(Context context) {
		this(context, null);
	}

	public KSRoundProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public float getProgress() {
		return progress;
	}

	/** 超出 0..max 的值取边界 */
	public void setProgress(float progress) {
		// Progress is clamped against max at call time, so set max before progress. For example,
		// with max 100, 120 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(max, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is 1/15 of the shorter side and at least 4px, e.g. 20px on a 300px view. The
		// oval is inset by a full stroke, so the ring stays inside the bounds.
		float stroke = Math.max(4, Math.min(getWidth(), getHeight()) / 15f);
		paint.setStrokeWidth(stroke);
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		// The background ring is white at alpha 0x55.
		paint.setColor(0x55FFFFFF);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.WHITE);
		// -90 is the 12 o'clock position. Progress 25 of max 100 sweeps 90 degrees, and a max of 0
		// or less draws no arc.
		canvas.drawArc(oval, -90, max <= 0 ? 0 : 360 * progress / max, false, paint);
	}
}
