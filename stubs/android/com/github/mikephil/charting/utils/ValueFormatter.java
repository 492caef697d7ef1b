/*
 * Stand-in for MPAndroidChart's value formatter (com.github.mikephil.charting.utils.ValueFormatter):
 * turns an axis or point value into its label.
 */
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
	String getFormattedValue(float value);
}
