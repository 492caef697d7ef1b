/*
 * Stand-in for MPAndroidChart's line data set (com.github.mikephil.charting.data.LineDataSet):
 * the entries of one line and how LineChart draws them (public fields, read by LineChart; sizes
 * in dp).
 */
package com.github.mikephil.charting.data;

import java.util.List;

import android.graphics.Color;

import com.github.mikephil.charting.utils.ValueFormatter;

public class LineDataSet {
	public final List<Entry> entries;
	public String label;
	public int color = Color.rgb(140, 234, 255), circleColor = Color.rgb(140, 234, 255);
	public float lineWidth = 1f, circleSize = 4f;
	public boolean drawCircles = true, drawFilled, drawValues = true;
	public int fillColor = Color.rgb(140, 234, 255), fillAlpha = 85;
	public int highLightColor = Color.rgb(255, 187, 115);
	public int valueTextColor = Color.BLACK;
	public float valueTextSize = 9f;
	/** 为空时数值按一位小数显示 */
	public ValueFormatter valueFormatter;

	public LineDataSet(List<Entry> yVals, String label) {
		this.entries = yVals;
		this.label = label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	/**
	 * Stores the width exactly as given, unlike MPAndroidChart, whose setter clamps it to a fixed
	 * range and converts it from dp to pixels when set; here LineChart reads the dp value.
	 */
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setDrawCircles(boolean drawCircles) {
		this.drawCircles = drawCircles;
	}

	public void setCircleSize(float circleSize) {
		this.circleSize = circleSize;
	}

	public void setDrawFilled(boolean drawFilled) {
		this.drawFilled = drawFilled;
	}

	public void setFillAlpha(int fillAlpha) {
		this.fillAlpha = fillAlpha;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setHighLightColor(int highLightColor) {
		this.highLightColor = highLightColor;
	}

	public void setValueTextColor(int valueTextColor) {
		this.valueTextColor = valueTextColor;
	}

	public void setValueTextSize(float valueTextSize) {
		this.valueTextSize = valueTextSize;
	}

	public void setDrawValues(boolean drawValues) {
		this.drawValues = drawValues;
	}

	public void setValueFormatter(ValueFormatter valueFormatter) {
		this.valueFormatter = valueFormatter;
	}
}
