/*
 * Stand-in for the older MPAndroidChart x labels (com.github.mikephil.charting.utils.XLabels):
 * LineChart.getXLabels() hands out this view of the chart's XAxis.
 */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.components.XAxis;

public class XLabels {
	public enum XLabelPosition {
		TOP, BOTTOM
	}

	private final XAxis axis;

	public XLabels(XAxis axis) {
		this.axis = axis;
	}

	public void setPosition(XLabelPosition position) {
		axis.setPosition(position == XLabelPosition.TOP ? XAxis.XAxisPosition.TOP : XAxis.XAxisPosition.BOTTOM);
	}

	public void setAvoidFirstLastClipping(boolean enabled) {
		axis.avoidFirstLastClipping = enabled;
	}
}
