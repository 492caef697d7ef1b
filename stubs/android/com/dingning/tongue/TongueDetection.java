/*
 * Stand-in for the tongue detector's native library (com.dingning.tongue.TongueDetection, a JNI
 * class over OpenCV). It works on the OpenCV Mats and files it is given, with the org.opencv
 * classes of org.bytedeco:opencv (whose natives it loads, as the library loaded its own):
 * a tongue is present when enough pixels fall in a tongue-coloured hue/saturation band.
 *
 * nativeInit(cascade, tpl) reads the two data files the app ships as res/raw:
 * - cascade (res/raw/cascade_tondetect, copied out as cascade.xml): a text file of key=value
 *   lines (java.util.Properties, '#' comments); every key is optional, defaults in brackets:
 *     hue_tol   [15]   degrees either side of the template's hue that count as tongue colour
 *     sat_min   [0.20] saturation band of tongue pixels, 0..1
 *     sat_max   [0.90]
 *     val_min   [0.20] least brightness of a tongue pixel, 0..1
 *     light_min [50]   mean brightness of the frame, 0..255, below which the light is too low
 *     light_max [235]  and above which it is too bright
 *     min_area  [0.05] share of the frame the tongue pixels must cover
 * - tpl (res/raw/tpl, copied out as tpl.jpg): a template image of tongue colour in any format
 *   OpenCV reads (e.g. a small solid pink PNG or JPEG); the hue of its mean colour is the centre
 *   of the band.
 * It answers 0 when both are read, -1 when the cascade cannot be read, -2 when the template
 * cannot, -3 when the OpenCV natives did not load.
 *
 * Detection answers (nativeTonDetect, nativeTonDetectFileAndRotateROI): the number of tongue
 * pixels (> 0) on a hit; -1 no tongue; -2 light too low or too bright; -3 not initialised.
 * Angles are degrees counter-clockwise, multiples of 90. Mats passed by address are the callers'
 * camera frames in OpenCV's BGR order, as COLOR_YUV2BGR_NV21 gives them: BGRA with 4 channels, BGR with 3.
 */
package com.dingning.tongue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import android.util.Log;

public class TongueDetection {
	private static final String TAG = "TongueDetection";
	private static boolean loaded;
	static {
		try {
			Loader.load(opencv_java.class);
			loaded = true;
		} catch (Throwable e) {
			Log.e(TAG, "OpenCV natives not loaded", e);
		}
	}

	private static volatile boolean ready;
	/** 色带, 均为 OpenCV 8 位 HSV_FULL 刻度 (0..255) */
	private static double hue, hueTol, satMin, satMax, valMin, lightMin, lightMax, minArea;
	/** nativeRotate 交出的 Mat, 由 nativeTonDetect 收回释放 */
	private static final Map<Long, Mat> handedOut = new HashMap<Long, Mat>();

	/** 别人的 Mat: 只借用地址, 回收时不释放 */
	private static class Borrowed extends Mat {
		Borrowed(long addr) {
			super(addr);
		}

		@Override
		protected void finalize() {
		}
	}

	public static int nativeInit(String cascadePath, String tplPath) {
		if (!loaded)
			return -3;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(cascadePath)) {
			p.load(in);
		} catch (Exception e) {
			Log.e(TAG, "cascade " + cascadePath, e);
			return -1;
		}
		Mat tpl = Imgcodecs.imread(tplPath);
		if (tpl.empty())
			return -2;
		// 模板平均色的色相 (红色跨 0 度, 故先求平均色再转 HSV)
		Mat mean = new Mat(1, 1, CvType.CV_8UC3, Core.mean(tpl));
		Mat meanHsv = new Mat();
		Imgproc.cvtColor(mean, meanHsv, Imgproc.COLOR_BGR2HSV_FULL);
		hue = meanHsv.get(0, 0)[0];
		tpl.release();
		hueTol = num(p, "hue_tol", 15) * 256 / 360;
		satMin = num(p, "sat_min", 0.20) * 255;
		satMax = num(p, "sat_max", 0.90) * 255;
		valMin = num(p, "val_min", 0.20) * 255;
		lightMin = num(p, "light_min", 50);
		lightMax = num(p, "light_max", 235);
		minArea = num(p, "min_area", 0.05);
		ready = true;
		return 0;
	}

	/** 旋转 bgra 帧并存到 savePath, 返回新 Mat 的地址 */
	public static long nativeRotate(long bgraAddr, int deg, String savePath) {
		Mat rotated = rotate(new Borrowed(bgraAddr), deg);
		Mat bgr = toBgr(rotated);
		Imgcodecs.imwrite(savePath, bgr);
		if (bgr != rotated)
			bgr.release();
		synchronized (handedOut) {
			handedOut.put(rotated.nativeObj, rotated);
		}
		return rotated.nativeObj;
	}

	public static long nativeTonDetect(long bgraAddr) {
		Mat own;
		synchronized (handedOut) {
			own = handedOut.remove(bgraAddr);
		}
		Mat src = own != null ? own : new Borrowed(bgraAddr);
		Mat bgr = toBgr(src);
		long result = detect(bgr, Imgproc.COLOR_BGR2HSV_FULL, null);
		if (bgr != src)
			bgr.release();
		if (own != null)
			own.release();
		return result;
	}

	/** 读图, 旋转, 找舌头; 找到时裁到舌头外框. 结果存回原文件 */
	public static long nativeTonDetectFileAndRotateROI(String path, int deg) {
		Mat img = Imgcodecs.imread(path);
		if (img.empty())
			return -1;
		Mat rotated = rotate(img, deg);
		Rect[] roi = new Rect[1];
		long result = detect(rotated, Imgproc.COLOR_BGR2HSV_FULL, roi);
		Imgcodecs.imwrite(path, result > 0 ? rotated.submat(roi[0]) : rotated);
		img.release();
		rotated.release();
		return result;
	}

	/** 4 通道的 bgra 帧转成 bgr, 3 通道的原样交回 */
	private static Mat toBgr(Mat frame) {
		if (frame.channels() != 4)
			return frame;
		Mat bgr = new Mat();
		Imgproc.cvtColor(frame, bgr, Imgproc.COLOR_BGRA2BGR);
		return bgr;
	}

	private static Mat rotate(Mat src, int deg) {
		Mat dst = new Mat();
		switch (((deg % 360) + 360) % 360) {
			case 90:
				Core.rotate(src, dst, Core.ROTATE_90_COUNTERCLOCKWISE);
				break;
			case 180:
				Core.rotate(src, dst, Core.ROTATE_180);
				break;
			case 270:
				Core.rotate(src, dst, Core.ROTATE_90_CLOCKWISE);
				break;
			default:
				src.copyTo(dst);
		}
		return dst;
	}

	private static long detect(Mat img, int toHsv, Rect[] roi) {
		if (!ready)
			return -3;
		Mat hsv = new Mat();
		Imgproc.cvtColor(img, hsv, toHsv);
		try {
			double light = Core.mean(hsv).val[2];
			if (light < lightMin || light > lightMax)
				return -2;
			double lo = hue - hueTol, hi = hue + hueTol;
			Mat mask = band(hsv, lo, hi);
			if (lo < 0 || hi > 255) {
				// 色相是个圈, 越过 0 的部分从另一端接上
				Mat wrap = lo < 0 ? band(hsv, lo + 256, 255) : band(hsv, 0, hi - 256);
				Core.bitwise_or(mask, wrap, mask);
				wrap.release();
			}
			int count = Core.countNonZero(mask);
			if (roi != null && count > 0)
				roi[0] = Imgproc.boundingRect(mask);
			mask.release();
			return count == 0 || count < minArea * hsv.total() ? -1 : count;
		} finally {
			hsv.release();
		}
	}

	private static Mat band(Mat hsv, double hueLow, double hueHigh) {
		Mat mask = new Mat();
		Core.inRange(hsv, new Scalar(Math.max(0, hueLow), satMin, valMin), new Scalar(Math.min(255, hueHigh), satMax, 255), mask);
		return mask;
	}

	private static double num(Properties p, String key, double def) {
		String v = p.getProperty(key);
		return v == null ? def : Double.parseDouble(v.trim());
	}
}
