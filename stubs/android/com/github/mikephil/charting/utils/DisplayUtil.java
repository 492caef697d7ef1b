/*
 * Stand-in for the screen helper DotryAnalyseActivityTimer imports as
 * com.github.mikephil.charting.utils.DisplayUtil (no chart code; nothing in the app holds it
 * under another name). Written from its caller.
 */
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
	/** 屏幕长边与短边之比, 与相机尺寸的 width/height 同向 */
	public static float getScreenRate(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float a = dm.widthPixels, b = dm.heightPixels;
		return Math.max(a, b) / Math.min(a, b);
	}
}
