/*
 * Stand-in for the ArcProgress view of the circle-progress library
 * (com.github.lzyzsd.circleprogress.ArcProgress): an open arc of 288 degrees with the finished
 * part (progress of 100) in the finished colour over a grey track, and the progress number in the
 * middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
	private static final int MAX = 100;
	private static final float ARC_ANGLE = 288f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;
	private int textColor = Color.WHITE;
	private int finishedStrokeColor = Color.WHITE;
	private final int unfinishedStrokeColor = Color.rgb(72, 106, 176);

	/**
	 * Only View attributes are passed on from attrs; the library's own arc attributes, such as
	 * colours, max and suffix, are ignored here, so the look comes from the setters and the fixed
	 * defaults.
	 */
	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
	}

	public void setFinishedStrokeColor(int finishedStrokeColor) {
		this.finishedStrokeColor = finishedStrokeColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 20f;
		float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
		oval.set(left + stroke, top + stroke, left + size - stroke, top + size - stroke);
		float start = 270 - ARC_ANGLE / 2f;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(unfinishedStrokeColor);
		canvas.drawArc(oval, start, ARC_ANGLE, false, paint);
		if (progress > 0) {
			paint.setColor(finishedStrokeColor);
			canvas.drawArc(oval, start, ARC_ANGLE * progress / MAX, false, paint);
		}

		String text = String.valueOf(progress);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTextSize(size / 3.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
	}
}
