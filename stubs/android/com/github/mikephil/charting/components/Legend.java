/*
 * Stand-in for MPAndroidChart's legend (com.github.mikephil.charting.components.Legend): when
 * enabled, LineChart lists each data set's colour and label under the chart.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
