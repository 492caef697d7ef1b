/*
 * Stand-in for MPAndroidChart's y axis (com.github.mikephil.charting.components.YAxis): its range
 * (from the data unless fixed), label count and format, and its limit lines. Public fields are
 * read by LineChart.
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {
	public boolean startAtZero = true;
	/** NaN: 由数据决定 */
	public float axisMinValue = Float.NaN, axisMaxValue = Float.NaN;
	public int labelCount = 6;
	/** 为空时按刻度间距取整数或一位小数 */
	public ValueFormatter valueFormatter;
	public final List<LimitLine> limitLines = new ArrayList<LimitLine>();

	public void addLimitLine(LimitLine line) {
		limitLines.add(line);
	}

	public void setStartAtZero(boolean startAtZero) {
		this.startAtZero = startAtZero;
	}

	public void setAxisMinValue(float min) {
		this.axisMinValue = min;
	}

	public void setAxisMaxValue(float max) {
		this.axisMaxValue = max;
	}

	public void setValueFormatter(ValueFormatter valueFormatter) {
		this.valueFormatter = valueFormatter;
	}
}
