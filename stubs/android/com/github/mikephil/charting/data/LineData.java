/*
 * Stand-in for MPAndroidChart's line chart data (com.github.mikephil.charting.data.LineData): the
 * x labels, the line data sets and (older API) the limit lines.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.github.mikephil.charting.components.LimitLine;

public class LineData {
	private final List<String> xVals;
	private final List<LineDataSet> dataSets;
	private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	public LineData(List<String> xVals, LineDataSet dataSet) {
		this(xVals, Collections.singletonList(dataSet));
	}

	public void addLimitLine(com.github.mikephil.charting.utils.LimitLine line) {
		limitLines.add(line);
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<LineDataSet> getDataSets() {
		return dataSets;
	}

	public List<LimitLine> getLimitLines() {
		return limitLines;
	}
}
