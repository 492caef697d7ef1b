/*
 * Opens a camera with the requested facing, sets its preview size and focus mode, and shows a
 * preview turned upright for portrait on this view's surface. The constructor picks the camera id
 * and the display rotation, and setUp then chooses the preview size whose aspect ratio is closest
 * to the screen's. surfaceCreated attaches the surface, sets the stored frame callback and starts
 * the preview. surfaceDestroyed calls stop, which releases the camera and sets the field to null.
 * onMeasure sizes the view to the preview's ratio, either fitting inside the parent or filling it,
 * depending on LayoutMode.
 */
package com.jalsavel.semihealth.customui;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalsavel.semihealth.util.KSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机预览: 打开前置(1)或后置(0)摄像头, 竖屏显示预览, 把预览帧交给 setPreviewCallback 设的回调
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/** FitToParent: 整个预览放进父布局; NoBlank: 铺满父布局, 多出的部分裁掉 */
	public enum LayoutMode {
		FitToParent, NoBlank
	}

	protected Activity activity;
	protected Camera camera;
	protected LayoutMode layoutMode;
	protected Camera.Size previewSize;
	private PreviewCallback previewCallback;
	private int orientation;

	/** 选预览尺寸时也考虑宽高互换的尺寸 */
	private boolean addReversedSizes;

	public CameraPreview(Activity activity, int cameraType, LayoutMode mode) {
		this(activity, cameraType, mode, false);
	}

	protected CameraPreview(Activity activity, int cameraType, LayoutMode mode, boolean addReversedSizes) {
		super(activity);
		this.activity = activity;
		this.addReversedSizes = addReversedSizes;
		this.layoutMode = mode;
		// If no camera has the requested facing, id 0 is used and the rotation stays at 90.
		int cameraId = 0;
		// 竖屏: 把传感器方向转正, 前置镜头还要左右镜像; 查不到镜头信息时按常见的 90 度
		orientation = 90;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == (cameraType == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
				cameraId = i;
				// The front rotation is mirrored, e.g. a sensor at 270 gives (360 - 270) % 360 =
				// 90. The outer % 360 turns 0 into 0 rather than 360.
				orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation % 360) % 360 : info.orientation;
				break;
			}
		}
		// The camera is held from here until stop or surfaceDestroyed. Nothing in this class opens
		// it again.
		camera = Camera.open(cameraId);
		getHolder().addCallback(this);
		setUp();
	}

	/** 选预览尺寸和对焦方式 */
	private void setUp() {
		Camera.Parameters params = camera.getParameters();
		// This is null when the camera reports no sizes. The camera's default size is then kept,
		// and onMeasure falls back to the superclass.
		previewSize = choosePreviewSize(params.getSupportedPreviewSizes());
		if (previewSize != null) {
			params.setPreviewSize(previewSize.width, previewSize.height);
		}
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(params);
		camera.setDisplayOrientation(orientation);
	}

	/** 与屏幕(竖屏, 宽高互换后)比例最接近的尺寸 */
	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		// This is the portrait screen's height over width, e.g. 1920/1080 = 1.778, compared
		// against camera sizes given as landscape width/height. Math.max(1, …) keeps a zero width
		// from dividing by zero.
		float screen = (float) activity.getResources().getDisplayMetrics().heightPixels
				/ Math.max(1, activity.getResources().getDisplayMetrics().widthPixels);
		List<Camera.Size> all = new ArrayList<Camera.Size>(sizes);
		if (addReversedSizes) {
			for (Camera.Size s : sizes) {
				// A swapped copy of each size is added, so 720x1280 competes alongside 1280x720.
				all.add(camera.new Size(s.height, s.width));
			}
		}
		Camera.Size best = all.get(0);
		for (Camera.Size s : all) {
			// The strict < keeps the earlier size on ties. With the screen at 1.778, 1280x720
			// (1.778) beats 640x480 (1.333).
			if (Math.abs((float) s.width / s.height - screen) < Math.abs((float) best.width / best.height - screen)) {
				best = s;
			}
		}
		return best;
	}

	public void setPreviewCallback(PreviewCallback callback) {
		// The callback is stored so that surfaceCreated can attach it when the preview starts.
		previewCallback = callback;
		if (camera != null) {
			camera.setPreviewCallback(callback);
		}
	}

	/** 停止预览并释放摄像头 */
	public void stop() {
		if (camera != null) {
			// The callback is cleared, then the preview is stopped and the camera released.
			// Nulling the field makes later calls skip the camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(previewCallback);
				camera.startPreview();
			}
		} catch (Exception e) {
			// Failures are only logged, and the preview stays off.
			KSLog.printException("相机预览出错", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec), h = View.MeasureSpec.getSize(heightMeasureSpec);
		if (previewSize == null || w == 0 || h == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// 竖屏时预览的宽高与相机尺寸相反
		float rate = (float) previewSize.height / previewSize.width;
		if (orientation % 180 == 0) {
			rate = 1 / rate;
		}
		// For a parent of 1080x1600, w/h = 0.675 is not below 0.5625. FitToParent then keeps the
		// height and sets w = round(1600 * 0.5625) = 900. NoBlank keeps the width and sets h =
		// round(1080 / 0.5625) = 1920, which overflows the parent.
		boolean fitWidth = (layoutMode == LayoutMode.FitToParent) == ((float) w / h < rate);
		if (fitWidth) {
			h = Math.round(w / rate);
		} else {
			w = Math.round(h * rate);
		}
		setMeasuredDimension(w, h);
	}

}
