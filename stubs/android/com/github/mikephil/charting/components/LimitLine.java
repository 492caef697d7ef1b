/*
 * Stand-in for MPAndroidChart's limit line (com.github.mikephil.charting.components.LimitLine): a
 * horizontal line at a y value with a label at its right or left end. Public fields are read by
 * LineChart (sizes in dp).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {
	public enum LimitLabelPosition {
		POS_LEFT, POS_RIGHT
	}

	public final float limit;
	private final String label;
	public float lineWidth = 2f, textSize = 9f;
	public int lineColor = Color.rgb(237, 91, 91), textColor = Color.BLACK;
	/** null: 实线 */
	public float[] dash;
	public float dashPhase;
	public LimitLabelPosition labelPosition = LimitLabelPosition.POS_RIGHT;

	public LimitLine(float limit, String label) {
		this.limit = limit;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void enableDashedLine(float lineLength, float spaceLength, float phase) {
		dash = new float[] { lineLength, spaceLength };
		dashPhase = phase;
	}

	public void setLabelPosition(LimitLabelPosition labelPosition) {
		this.labelPosition = labelPosition;
	}
}
