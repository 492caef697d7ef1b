/*
 * Stand-in for MPAndroidChart's x axis (com.github.mikephil.charting.components.XAxis): the x
 * labels above or below the chart. Public fields are read by LineChart.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition {
		TOP, BOTTOM
	}

	public XAxisPosition position = XAxisPosition.TOP;
	/** 首尾标签收进图内, 不被切掉 */
	public boolean avoidFirstLastClipping;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}
}
