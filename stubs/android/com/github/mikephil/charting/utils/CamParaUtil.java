/*
 * Stand-in for the camera size helper DotryAnalyseActivityTimer imports as
 * com.github.mikephil.charting.utils.CamParaUtil (no chart code; nothing in the app holds it under
 * another name). Written from its caller: picks, from a camera's supported sizes, the smallest
 * one at least minWidth wide whose width/height is within 0.05 of the screen's rate; failing
 * that, the size whose rate is nearest (the widest of equals).
 */
package com.github.mikephil.charting.utils;

import java.util.List;

import android.hardware.Camera;

public class CamParaUtil {
	private static final CamParaUtil instance = new CamParaUtil();

	public static CamParaUtil getInstance() {
		return instance;
	}

	public Camera.Size getPropPictureSize(List<Camera.Size> sizes, float rate, int minWidth) {
		return pick(sizes, rate, minWidth);
	}

	public Camera.Size getPropPreviewSize(List<Camera.Size> sizes, float rate, int minWidth) {
		return pick(sizes, rate, minWidth);
	}

	private static Camera.Size pick(List<Camera.Size> sizes, float rate, int minWidth) {
		Camera.Size best = null, nearest = null;
		for (Camera.Size s : sizes) {
			float diff = Math.abs((float) s.width / s.height - rate);
			if (s.width >= minWidth && diff <= 0.05f && (best == null || s.width < best.width))
				best = s;
			float nd = nearest == null ? Float.MAX_VALUE : Math.abs((float) nearest.width / nearest.height - rate);
			if (nearest == null || diff < nd || (diff == nd && s.width > nearest.width))
				nearest = s;
		}
		return best != null ? best : nearest;
	}
}
