/*
 * Stand-in for MPAndroidChart's axis base (com.github.mikephil.charting.components.AxisBase): the
 * axis line and grid lines. Public fields are read by LineChart.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {
	public int gridColor = Color.rgb(220, 220, 220), axisLineColor = Color.GRAY;
	public boolean drawGridLines = true, drawAxisLine = true;

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public void setAxisLineColor(int axisLineColor) {
		this.axisLineColor = axisLineColor;
	}

	public void setDrawGridLines(boolean drawGridLines) {
		this.drawGridLines = drawGridLines;
	}

	public void setDrawAxisLine(boolean drawAxisLine) {
		this.drawAxisLine = drawAxisLine;
	}
}
