/*
 * Stand-in for the older MPAndroidChart y labels (com.github.mikephil.charting.utils.YLabels):
 * LineChart.getYLabels() hands out this view of the chart's left YAxis.
 */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.components.YAxis;

public class YLabels {
	private final YAxis axis;

	public YLabels(YAxis axis) {
		this.axis = axis;
	}

	public void setLabelCount(int count) {
		axis.labelCount = count;
	}
}
