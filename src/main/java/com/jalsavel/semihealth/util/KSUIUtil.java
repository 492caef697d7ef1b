/*
 * Static helpers for the UI layer. The methods that open a page by class share newIntent, which
 * puts an optional map under the "data" extra. Results and broadcasts use the same key, so
 * receivers read it back the same way. The rest converts between dp and pixels, reads display
 * metrics, shows and hides the keyboard, and copies raw resources. It also decodes, saves and
 * rounds bitmaps, and assembles the rows of a settings screen from a parameter map.
 */
package com.jalsavel.semihealth.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalsavel.semihealth.KSDingningService;
import com.jalsavel.semihealth.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 界面工具：页面跳转、广播、尺寸换算、键盘、图片处理和设置页的行视图
 */
public class KSUIUtil {

	public static final int SDK = Build.VERSION.SDK_INT;

	/** openActivityForResult 的请求码 */
	public static final int REQUESTCODE_COMM = 100;
	/** 裁剪图片的请求码 */
	public static final int REQUESTCODE_CROP_PICTURE = 200;

	// ---------------- 页面跳转 ----------------

	private static Intent newIntent(Context context, Map<String, ?> data, Class<?> clazz) {
		Intent intent = new Intent(context, clazz);
		if (data != null) {
			// The extra must be Serializable, so a map type that is not one is copied into a
			// HashMap, while a HashMap is passed as is.
			intent.putExtra("data", data instanceof Serializable ? (Serializable) data
					: new HashMap<String, Object>(data));
		}
		return intent;
	}

	/** data 放在 Intent 的 "data" 里 */
	public static void openActivity(Context context, Map<String, ?> data, Class<?> clazz) {
		context.startActivity(newIntent(context, data, clazz));
	}

	public static void openActivity(Context context, Map<String, ?> data, Class<?> clazz, int enterAnim, int exitAnim) {
		openActivity(context, data, clazz);
		// The transition override only applies when the caller is an Activity; other contexts just
		// start the page.
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(enterAnim, exitAnim);
		}
	}

	/** 以请求码 100 打开 */
	public static void openActivityForResult(Context context, Map<String, ?> data, Class<?> clazz) {
		((Activity) context).startActivityForResult(newIntent(context, data, clazz), REQUESTCODE_COMM);
	}

	/** 回到栈中已有的 clazz 页面（关闭其上的页面），由其 onNewIntent 收到 data */
	public static void openActivityForClear(Context context, Map<String, ?> data, Class<?> clazz) {
		Intent intent = newIntent(context, data, clazz);
		// Without SINGLE_TOP, a standard-mode target would be finished and recreated rather than
		// receive onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/** flags 中每项为一个 Intent 标志 */
	public static void openActivityWithFlags(Context context, Map<String, ?> data, List<?> flags, Class<?> clazz) {
		Intent intent = newIntent(context, data, clazz);
		for (Object flag : flags) {
			// Each entry is read through getInt, so numbers and numeric strings both work;
			// anything unparseable adds flag 0, which changes nothing.
			intent.addFlags(KSStringUtil.getInt(flag));
		}
		context.startActivity(intent);
	}

	/** 以 resultCode 返回 data（放在 "data" 里）并关闭页面 */
	public static void finishActivityForResult(Context context, Map<String, ?> data, int resultCode) {
		// The context must be an Activity; any other kind fails with ClassCastException.
		Activity activity = (Activity) context;
		Intent intent = new Intent();
		if (data != null) {
			intent.putExtra("data", data instanceof Serializable ? (Serializable) data
					: new HashMap<String, Object>(data));
		}
		activity.setResult(resultCode, intent);
		activity.finish();
	}

	public static void openWebUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK allows this to be called from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 发送应用内广播，data 放在 "data" 里 */
	public static void sendBroadcast(Context context, String action, Map<String, ?> data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra("data", data instanceof Serializable ? (Serializable) data
					: new HashMap<String, Object>(data));
		}
		context.sendBroadcast(intent);
	}

	public static void startService(Context context) {
		context.startService(new Intent(context, KSDingningService.class));
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and the lack of an active network both count as
		// disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ---------------- 尺寸 ----------------

	public static int dip2px(Context context, float dp) {
		// Rounds half up for positive sizes: 80dp at density 1.5 is 120px, and 10dp at 1.75 gives
		// 17.5 plus 0.5, which is 18.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	public static void hideStatusBar(Activity activity) {
		// FLAG_FULLSCREEN hides the status bar for this window only.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// ---------------- 键盘 ----------------

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to hide from, so nothing happens.
		if (view != null) {
			hideKeyboard(activity, view);
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard even when it was shown explicitly.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		// Focus is requested first because showSoftInput works on the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// ---------------- 网页、资源 ----------------

	public static void initWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Sets the fallback charset for pages that do not declare one.
		settings.setDefaultTextEncodingName("utf-8");
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
	}

	/** raw 资源的文本内容（UTF-8） */
	public static String getFromRaw(Resources resources, int rawId) throws Exception {
		InputStream in = resources.openRawResource(rawId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The text is decoded only after all bytes are read, so multibyte characters split
			// across buffer reads stay intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** 把 raw 资源复制到应用私有目录 dirName 下的 fileName，返回其路径 */
	public static String copyRawFileToData(Context context, int rawId, String dirName, String fileName) {
		// getDir creates the private folder if needed, and an existing file with this name is
		// overwritten.
		File file = new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = context.getResources().openRawResource(rawId);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			KSLog.printException("复制raw文件 " + fileName, e);
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
		// The path is returned even if copying failed, so the file may be missing or partial.
		return file.getAbsolutePath();
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}

	// ---------------- 图片 ----------------

	/** 加载中、空地址和失败时都显示 resId */
	public static DisplayImageOptions getDisplayImageOptions(int resId) {
		// Caches images in memory and on disk, and decodes to RGB_565, which halves memory per
		// pixel but drops transparency.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(resId)
				.showImageForEmptyUri(resId)
				.showImageOnFail(resId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/** 打开摄像头，失败时为 null */
	public static Camera openCamera(int cameraId) {
		try {
			// Camera.open throws when the camera is missing or in use; the exception goes to
			// KSLog.printException and null is returned, so callers must check for it.
			return Camera.open(cameraId);
		} catch (Exception e) {
			KSLog.printException("打开摄像头 " + cameraId, e);
			return null;
		}
	}

	/** 系统裁剪页，结果以请求码 200 返回 */
	public static void cropImage(Context context, Uri uri, int outputX, int outputY) {
		// Asks a crop activity for a square image of outputX by outputY, returned inline in the
		// result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", true);
		((Activity) context).startActivityForResult(intent, REQUESTCODE_CROP_PICTURE);
	}

	/** 整个 ScrollView 内容的截图 */
	public static Bitmap getBitmapFromView(ScrollView scrollView) {
		int height = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			// The content height is the sum of the children, not the ScrollView's visible height,
			// so the whole scrolled content fits.
			height += scrollView.getChildAt(i).getHeight();
		}
		// Sizes are kept at least 1 because createBitmap rejects zero, as happens before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(scrollView.getWidth(), 1), Math.max(height, 1),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// New bitmaps start as zero, which is black in RGB_565, so transparent parts of the view
		// would render black without this fill.
		canvas.drawColor(Color.WHITE);
		scrollView.draw(canvas);
		return bitmap;
	}

	public static void saveJpeg(Bitmap bitmap, String path) {
		saveJpeg(bitmap, path, 90);
	}

	/** 以 JPEG 质量 quality（0-100）保存到 path */
	public static void saveJpeg(Bitmap bitmap, String path, int quality) {
		FileOutputStream out = null;
		try {
			// createFile builds any missing parent folders before the stream opens.
			File file = KSFileUtil.createFile(path);
			out = new FileOutputStream(file);
			// compress writes the encoded JPEG straight into the stream; flush and close follow so
			// the file is complete before returning.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			KSLog.printException("保存图片 " + path, e);
		} finally {
			// closeQuietly also runs after the normal close, covering failures that happen before
			// it.
			closeQuietly(out);
		}
	}

	/** 按不超过 maxSize 的边长缩小读取 */
	private static Bitmap decodeSampled(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight and returns no bitmap, so no pixel
		// memory is used.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halves until both sides fit: a 4000 by 3000 image with maxSize 1000 stops at sample 4,
		// giving 1000 by 750; an unreadable file leaves both sizes at -1 and sample at 1.
		while (options.outWidth / sample > maxSize || options.outHeight / sample > maxSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// The same options object is reused, now decoding pixels at the chosen sample size; an
		// unreadable file gives null.
		return BitmapFactory.decodeFile(path, options);
	}

	/** 读取图片并缩小到边长不超过 1000 像素（上传用） */
	public static Bitmap revitionImageSize(String path) {
		// The limit applies after power-of-two sampling, so the longer side can come out at little
		// more than half of 1000.
		return decodeSampled(path, 1000);
	}

	/** 读取缩小到边长不超过 480 像素的图片 */
	public static Bitmap getSmallBitmap(String path) {
		return decodeSampled(path, 480);
	}

	/** 截取中间的正方形并裁成圆形，bitmap 为 null 时为 null */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The shorter side sets the circle, so a 300 by 200 image gives a 200px circle taken from
		// its middle, starting 50px in from the left.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The output is ARGB_8888 because the corners must be transparent.
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was drawn, so the circle must be
		// drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	// ---------------- 设置页的行视图 ----------------

	/** 一组设置行的白色底板 */
	public static LinearLayout newSettingBgView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = dip2px(context, 10);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		return layout;
	}

	/** 一行设置（横向、可点击） */
	public static LinearLayout newLinearLayout(Context context) {
		LinearLayout linear = new LinearLayout(context);
		linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.setGravity(Gravity.CENTER_VERTICAL);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		int padding = dip2px(context, 5);
		linear.setPadding(padding, padding, padding, padding);
		linear.setBackgroundResource(R.drawable.setting_line_bg);
		// Rows are at least 50dp tall even when their content is short.
		linear.setMinimumHeight(dip2px(context, 50));
		return linear;
	}

	public static TextView newValueText(Context context, int resId) {
		TextView titleText = new TextView(context);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = dip2px(context, 10);
		titleText.setLayoutParams(textParams);
		titleText.setTextColor(context.getResources().getColor(R.color.myself_title));
		titleText.setTextSize(16);
		titleText.setText(context.getString(resId));
		return titleText;
	}

	/** 占满剩余宽度、靠右的数值文字 */
	public static TextView newTitleNumText(Context context, String text) {
		TextView numberView = new TextView(context);
		// Zero width with weight 1 makes this text take the space left between the title and the
		// arrow, pushing the arrow to the right edge.
		LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		int size = dip2px(context, 10);
		numberParams.rightMargin = size;
		numberParams.leftMargin = size;
		numberParams.weight = 1;
		numberView.setLayoutParams(numberParams);
		numberView.setGravity(Gravity.RIGHT);
		numberView.setTextSize(14);
		numberView.setTextColor(context.getResources().getColor(R.color.info_font));
		numberView.setText(text);
		return numberView;
	}

	public static ImageView newGotoIcon(Context context) {
		ImageView gotoImg = new ImageView(context);
		int imgSize = dip2px(context, 12);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imgSize, imgSize);
		param.rightMargin = dip2px(context, 10);
		gotoImg.setLayoutParams(param);
		gotoImg.setImageResource(R.drawable.discover_arrow);
		return gotoImg;
	}

	/** 1 像素高的分隔线，左边缩进 leftDip */
	public static View newLine(Context context, int leftDip) {
		View lineView = new View(context);
		// The height is 1 raw pixel, not dp, so the line stays a hairline on any density.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		params.leftMargin = dip2px(context, leftDip);
		lineView.setLayoutParams(params);
		lineView.setBackgroundResource(R.drawable.shape_line);
		return lineView;
	}

	/** 通栏分隔线 */
	public static View newLineHorizontal(Context context) {
		return newLine(context, 0);
	}

	public static LinearLayout addSettingLineView(Context context, LinearLayout parent, Map<String, Object> params) {
		// Same as the full form, with a divider added after the row.
		return addSettingLineView(context, parent, params, false);
	}

	/**
	 * 添加一行设置：params 中 imgId 图标、valueId 标题、numTextId 右侧文字（带 tag "numTextId"）、
	 * resId 行的 tag（无则用 valueId）。lastLine 为 true 时不加分隔线。
	 */
	public static LinearLayout addSettingLineView(Context context, LinearLayout parent, Map<String, Object> params,
			boolean lastLine) {
		LinearLayout linearLayout = newLinearLayout(context);
		// Ids come through getInteger, so missing or non-numeric values become null and their
		// parts are left out.
		Integer imgId = KSStringUtil.getInteger(params.get("imgId"));
		Integer resId = KSStringUtil.getInteger(params.get("resId"));
		Integer valueId = KSStringUtil.getInteger(params.get("valueId"));

		// The row tag lets click handlers tell rows apart; resId takes precedence over valueId,
		// and with neither the tag stays unset.
		if (resId != null) {
			linearLayout.setTag(resId);
		} else if (valueId != null) {
			linearLayout.setTag(valueId);
		}
		if (imgId != null) {
			ImageView icon = new ImageView(context);
			int size = dip2px(context, 25);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
			iconParams.leftMargin = dip2px(context, 10);
			icon.setLayoutParams(iconParams);
			icon.setImageResource(imgId);
			linearLayout.addView(icon);
		}
		if (valueId != null) {
			linearLayout.addView(newValueText(context, valueId));
		}
		// The right-hand text is always added, empty when numTextId is absent, and is tagged so
		// callers can find it later with findViewWithTag.
		TextView numText = newTitleNumText(context, KSStringUtil.getString(params.get("numTextId")));
		numText.setTag("numTextId");
		linearLayout.addView(numText);
		linearLayout.addView(newGotoIcon(context));
		parent.addView(linearLayout);
		if (!lastLine) {
			// The divider is indented 55dp when the row has an icon and 17dp otherwise, so it
			// starts further in past the icon.
			parent.addView(newLine(context, imgId == null ? 17 : 55));
		}
		return linearLayout;
	}
}
