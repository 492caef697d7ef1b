/*
 * Stand-in for MPAndroidChart's selection listener
 * (com.github.mikephil.charting.interfaces.OnChartValueSelectedListener): LineChart calls it when
 * a touch picks a point or misses them all.
 */
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {
	void onValueSelected(Entry e, int dataSetIndex);

	void onNothingSelected();
}
