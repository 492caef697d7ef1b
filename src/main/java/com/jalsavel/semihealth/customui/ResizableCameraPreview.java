/*
 * Makes the protected constructor public, so callers can choose whether swapped preview sizes are
 * considered.
 */
package com.jalsavel.semihealth.customui;

import android.app.Activity;

/**
 * 可调尺寸的相机预览: addReversedSizes 为 true 时, 宽高互换的尺寸也可选作预览尺寸
 */
public class ResizableCameraPreview extends CameraPreview {

	public ResizableCameraPreview(Activity activity, int cameraType, LayoutMode mode, boolean addReversedSizes) {
		super(activity, cameraType, mode, addReversedSizes);
	}
}
