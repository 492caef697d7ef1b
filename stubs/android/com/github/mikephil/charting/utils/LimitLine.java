/*
 * Stand-in for the older MPAndroidChart limit line (com.github.mikephil.charting.utils.LimitLine),
 * added to LineData: the same line as components.LimitLine, labelled with its own value when
 * setDrawValue(true).
 */
package com.github.mikephil.charting.utils;

public class LimitLine extends com.github.mikephil.charting.components.LimitLine {
	public enum LimitLabelPosition {
		LEFT, RIGHT
	}

	private boolean drawValue;

	public LimitLine(float limit) {
		super(limit, "");
	}

	public void setDrawValue(boolean drawValue) {
		this.drawValue = drawValue;
	}

	public void setLabelPosition(LimitLabelPosition position) {
		setLabelPosition(position == LimitLabelPosition.LEFT ? com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.POS_LEFT
				: com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.POS_RIGHT);
	}

	@Override
	public String getLabel() {
		return drawValue ? String.valueOf(limit) : "";
	}
}
