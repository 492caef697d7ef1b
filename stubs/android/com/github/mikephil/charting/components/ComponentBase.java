/*
 * Stand-in for MPAndroidChart's chart part base (com.github.mikephil.charting.components.ComponentBase):
 * shown or not, text colour and size (dp). Public fields are read by LineChart.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
	public boolean enabled = true;
	public int textColor = Color.BLACK;
	public float textSize = 10f;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
}
