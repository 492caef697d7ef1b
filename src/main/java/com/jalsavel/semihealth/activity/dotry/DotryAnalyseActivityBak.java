/*
 * Runs a camera screen that watches live preview frames for a tongue, takes a full photo once
 * enough frames in a row pass a native detector, and uploads that photo with the user's profile
 * fields for analysis. onCreate checks the camera permission, logs an analytics event, builds the
 * views and loads the native detector; creating the surface opens a camera, and showPreview sizes
 * it and registers this activity as the preview callback. onPreviewFrame hands every tenth frame
 * to doTongueDetection, which counts consecutive hits in successTime and calls takePicture after
 * three. The picture callback saves the file on a worker thread and sends handler message 1, which
 * runs doAnalyse; the response opens a result or question screen, or reTakePhoto starts the scan
 * again. flag, successTime, uploadPath, inHttp and jsonObject are shared across these callbacks,
 * and handler message 0 drives the rotating tips.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dingning.tongue.TongueDetection;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogTakePhoto;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class DotryAnalyseActivityBak extends BaseActivity implements PreviewCallback {

	/** 非开发模式才删除扫描及上传文件 */
	private static final boolean DELETE_FILE = !KSStringUtil.ISDEVMODE;

	private KSDialogTakePhoto takePhotoDialog;
	private LinearLayout layoutWord;
	private ImageView imageLight, imageOutside, imageFlick;
	private TextView textDesc, textAlert, textPercent;

	private String uploadPath;
	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;
	private Camera mCamera = null;
	/**
	 * Compared with CameraInfo.CAMERA_FACING_FRONT and CAMERA_FACING_BACK in changeCamera,
	 * doTongueDetection and the picture thread, so 0 and 1 must keep matching those constants;
	 * helper mode sets it to 0 in onCreate.
	 */
	private int mCameraType = 1; // (0代表) 后置摄像头（1代表）前置摄像头
	@SuppressWarnings("deprecation")
	private MediaPlayer mMediaPlayer;// 播放器
	private AlertDialog alertDialog;
	/**
	 * Filled in initView and cycled one entry at a time by startAlertAnim, which finds the current
	 * position by matching the text shown in textAlert.
	 */
	private List<String> tips;
	/**
	 * Its parity picks the flick background: even is green, odd is white. It goes up by one after
	 * each fade-in ends, so the colour alternates every cycle.
	 */
	private int flickTimes = 0;
	/**
	 * Frame counter for onPreviewFrame: it runs 0 to 1001 and wraps, and showPreview and
	 * reTakePhoto set it back to 0 when a scan restarts.
	 */
	private int flag = 0;
	/**
	 * Number of consecutive analysed frames in which the detector found a tongue; a miss, or
	 * either dialog being open, sets it back to 0.
	 */
	private int successTime = 0;
	/**
	 * Kept as a float so successTime * 100 / totalScan in doTongueDetection divides in floating
	 * point; a streak of three hits triggers the photo.
	 */
	private float totalScan = 3.0f;
	/**
	 * Written by onSuccess and read in onFinish; it is cleared before each request, so null in
	 * onFinish means no JSON response arrived.
	 */
	private JSONObject jsonObject;
	/**
	 * True only while an upload is pending; doBack and finish clear it so the later onFinish
	 * returns without touching the closed screen.
	 */
	private boolean inHttp;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Puts the profile fields saved by onSaveInstanceState back into app data, so doAnalyse
		// still has them after the activity is recreated.
		if (savedInstanceState != null) {
			putAppData("gender", savedInstanceState.getString("gender"));
			putAppData("birthday", savedInstanceState.getString("birthday"));
			putAppData("height", savedInstanceState.getString("height"));
			putAppData("weight", savedInstanceState.getString("weight"));
		}

		boolean permission;
		// Only checks the permission for the fixed package name and never requests it; without it
		// the screen shows a toast and closes before any view is built.
		if (getPackageManager().checkPermission(Manifest.permission.CAMERA, "com.jalsavel.semihealth") == PackageManager.PERMISSION_GRANTED) {
			permission = true;
		} else {
			permission = false;
		}
		if (!permission) {
			KSToast.showToastLong(context, "尼玛，摄像头权限没允许怎么拍呀~");
			this.finish();
			return;
		}
		// Picks the analytics event from the user state: no user gives "try", helper mode gives
		// "help", a user with no lastHisId gives "reg", and anyone else gives "again". doBack uses
		// the same tree.
		Map<String, Object> user = getUser_2();
		if (user == null) {
			umOnEvent("analyse_open_try");
		} else {
			boolean isHelp = isHelp();
			if (isHelp) {
				umOnEvent("analyse_open_help");
			} else {
				String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
				if (KSStringUtil.isEmpty(lastHisId)) {
					umOnEvent("analyse_open_reg");
				} else {
					umOnEvent("analyse_open_again");
				}
			}
		}
		// In helper mode the camera type starts at 0, so surfaceCreated opens that camera first.
		if (isHelp()) {
			mCameraType = 0;
		}

		KSUIUtil.hideStatusBar(this);
		// Keeps the display awake while frames are scanned, since a scan can take a while with no
		// touch input.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_dotry_analyse);
		setTitle("扫描舌头");

		// initView registers the surface callback that opens the camera, and initScanLib loads the
		// detector that doTongueDetection calls on each analysed frame.
		initView();
		initScanLib();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each value is stored as a string, which onCreate reads back into app data with the same
		// keys.
		outState.putString("gender", KSStringUtil.getString(getAppData("gender")));
		outState.putString("birthday", KSStringUtil.getString(getAppData("birthday")));
		outState.putString("height", KSStringUtil.getString(getAppData("height")));
		outState.putString("weight", KSStringUtil.getString(getAppData("weight")));
	}

	@Override
	public void finish() {
		// Cleanup runs after super.finish: it closes the back dialog, silences the player, clears
		// inHttp so a pending onFinish exits early, and deletes files on a worker thread.
		super.finish();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		inHttp = false;
		if (DELETE_FILE) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					KSFileUtil.deleteScanFile();
					KSFileUtil.deleteUploadFile();
				}
			}).start();
		}
	}

	@Override
	protected void onStop() {
		// 做回收操作
		stopAnim();
		// Detaching the callback stops frame analysis while the screen is hidden; onResume
		// attaches it again if the camera is still open.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only onDestroy releases the player; finish just stops it, and playMedia reuses it in
		// between.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
		}

		// One second after resume, shows the photo tips unless the "notshow_takephoto" preference
		// is set or they are already on screen; onPreviewFrame ignores frames while they show.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (takePhotoDialog == null || !takePhotoDialog.isShowing()) {
					boolean isNotShow = SharedPrefsSysUtil.getValue(context, "notshow_takephoto", false);
					if (!isNotShow) {
						takePhotoDialog.show();
					}
				}
			}
		}, 1000l);
	}

	private void initView() {
		try {
			// One player is made here for the activity's life, and playMedia resets it before each
			// sound.
			mMediaPlayer = new MediaPlayer();

			mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
			mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceCreated(SurfaceHolder arg0) {
					// Releases any camera still held, then opens the requested one; if that fails
					// the switch button is hidden and camera type 0 is tried. The preview starts
					// only if a camera opened.
					KSLog.print(TAG, "surfaceCreated mCamera:" + mCamera);
					if (mCamera != null) {
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
					}
					mCamera = KSUIUtil.openCamera(mCameraType);
					if (mCamera == null) {
						// 打不开指定摄像头，就隐藏切换按钮并改用后置
						@SuppressWarnings("deprecation")
						ImageButton barItem = (ImageButton) findViewById(R.id.barItemRight1);
						if (barItem != null) {
							barItem.setVisibility(View.GONE);
						}
						mCameraType = 0;
						mCamera = KSUIUtil.openCamera(mCameraType);
					}

					if (mCamera != null) {
						showPreview();
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					KSLog.print(TAG, "surfaceChanged");
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder arg0) {
					KSLog.print(TAG, "surfaceDestroyed");
					// The callback is removed before stopPreview and release so no frame arrives
					// for a released camera, and mCamera is nulled so later code sees no camera.
					if (mCamera != null) {
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
					}
				}
			});
			layoutWord = (LinearLayout) findViewById(R.id.layoutWord);
			textDesc = (TextView) findViewById(R.id.textDesc);
			textAlert = (TextView) findViewById(R.id.textAlert);
			textPercent = (TextView) findViewById(R.id.textPercent);
			imageLight = (ImageView) findViewById(R.id.imageLight);
			imageOutside = (ImageView) findViewById(R.id.imageOutside);
			imageFlick = (ImageView) findViewById(R.id.imageFlick);
			imageLight.setVisibility(View.INVISIBLE);

			startWordAnim();
			startFlickAnim();
			startLightAnim();

			takePhotoDialog = new KSDialogTakePhoto(context);
			tips = new ArrayList<String>();
			tips.add("尽量伸长舌头");
			tips.add("光线要好");
			tips.add("舌头不染色");
			tips.add("吐舌不超10秒");
			textAlert.setText(tips.get(0));
			textPercent.setText("0%");
			// Message 0 after four seconds starts the first tip change; startAlertAnim schedules
			// the next one itself, so a tip changes about every six seconds (4 s wait, 1 s fade
			// out, 1 s fade in).
			handler.sendEmptyMessageDelayed(0, 4000);
		} catch (Exception e) {
			KSLog.printException("扫描舌头初始化界面失败", e);
		}
	}

	private void startWordAnim() {
	}

	/**
	 * Two 500 ms fades chained by their end listeners: fade-out end starts fade-in, fade-in end
	 * starts fade-out again, so the blink runs until stopAnim clears imageFlick.
	 */
	private void startFlickAnim() {
		final AlphaAnimation aAnim1 = new AlphaAnimation(1, 0);
		final AlphaAnimation aAnim2 = new AlphaAnimation(0, 1);
		aAnim1.setDuration(500);
		aAnim2.setDuration(500);
		aAnim1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				imageFlick.startAnimation(aAnim2);
			}
		});
		aAnim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				// The background is changed as the fade-in starts, while the view is fully
				// transparent, so the colour switch is not seen.
				if (flickTimes % 2 == 0) {
					imageFlick.setBackgroundResource(R.drawable.analyse2_flick_green);
				} else {
					imageFlick.setBackgroundResource(R.drawable.analyse2_flick_white);
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				imageFlick.startAnimation(aAnim1);
				flickTimes++;
			}
		});

		imageFlick.startAnimation(aAnim1);
	}

	private void startLightAnim() {
	}

	/**
	 * One tip step: fade textAlert out over 1 s, put the next tip in, fade in over 1 s, then send
	 * message 0 after 4 s for the next step.
	 */
	private void startAlertAnim() {
		final AlphaAnimation aAnim1 = new AlphaAnimation(1, 0);
		final AlphaAnimation aAnim2 = new AlphaAnimation(0, 1);
		aAnim1.setDuration(1000);
		aAnim2.setDuration(1000);
		aAnim1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Next index is the current tip's index plus one, wrapping to 0 after the last;
				// empty text, or text not in the list (indexOf gives -1), also gives 0. "光线要好" at
				// index 1 is followed by index 2.
				String tip = KSStringUtil.getString(textAlert.getText());
				int index = 0;
				if (KSStringUtil.isNotEmpty(tip)) {
					index = tips.indexOf(tip);
					if (index >= tips.size() - 1) {
						index = 0;
					} else {
						index = index + 1;
					}
				}

				textAlert.setText(tips.get(index));
				textAlert.startAnimation(aAnim2);
			}
		});
		aAnim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				handler.sendEmptyMessageDelayed(0, 4000);
			}
		});

		textAlert.startAnimation(aAnim1);
	}

	/** 初始化扫描分析库 */
	private void initScanLib() {
		// The native init takes file paths, so the raw cascade and template resources are first
		// copied to files under "tongue". A nonzero return only shows a toast; the screen keeps
		// running.
		String uriCascade = KSUIUtil.copyRawFileToData(context, R.raw.cascade_tondetect, "tongue", "cascade.xml");
		String uriTpl = KSUIUtil.copyRawFileToData(this, R.raw.tpl, "tongue", "tpl.jpg");
		int rect = TongueDetection.nativeInit(uriCascade, uriTpl);
		KSLog.print(TAG, "舌头扫描sdk初始化rect:" + rect);
		if (rect != 0) {
			KSToast.showToastLong(context, "舌头扫描sdk初始化失败!");
		}
	}

	@SuppressLint("InlinedApi")
	private void showPreview() {
		try {
			// Turns the flash off and picks the first supported focus mode in this order: auto,
			// continuous picture (SDK 14 and up), continuous video, infinity; if none is supported
			// the default stays.
			Parameters p = mCamera.getParameters();
			p.setFlashMode("off");
			List<String> focusModes = p.getSupportedFocusModes();
			String focusMode = p.getFocusMode();
			KSLog.print(TAG, "摄像头对焦模式：" + focusModes);
			KSLog.print(TAG, "摄像头默认模式：" + focusMode);
			// 按优先级选择对焦模式
			if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
				p.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			} else if (KSUIUtil.SDK >= 14 && focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				p.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (focusModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
				p.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
			}
			focusMode = p.getFocusMode();
			KSLog.print(TAG, "摄像头最终模式：" + focusMode);

			List<Size> previewSizes = p.getSupportedPreviewSizes();
			List<Size> pictureSizes = p.getSupportedPictureSizes();

			int screenWidth = KSUIUtil.getScreenWidth(context);
			int screenHeight = KSUIUtil.getScreenHeight(context);
			// Screen ratio as width over height, rounded to two places: 1080x1920 gives 56.25,
			// rounded to 56, so 0.56. Preview sizes are compared as height over width because they
			// are listed in landscape.
			double scale = Math.round((double) screenWidth / (double) screenHeight * 100) / 100D;
			KSLog.print(TAG, "摄像头screenWidth：" + screenWidth + "x" + screenHeight + "  scale:" + scale);

			int maxWidth = 1920;
			int width = 0, height = 0;

			// 摄像头预览尽量大，但宽不超过1920，且比例与屏幕接近
			for (Size size : previewSizes) {
				double s = Math.round((double) size.height / (double) size.width * 100) / 100D;
				KSLog.print(TAG, "摄像头previewSize：" + size.width + "x" + size.height + "  scale:" + s);
				double abs = Math.abs(scale - s);
				// Keeps the widest preview size that is at most 1920 wide and within 0.03 of the
				// screen ratio; 1920x1080 gives 0.56 and matches. If nothing matches, width and
				// height stay 0.
				if (size.width <= maxWidth && size.width >= width && abs < 0.03) {
					width = size.width;
					height = size.height;
				}
			}
			KSLog.print(TAG, "摄像头最终previewSize：" + width + "x" + height);
			p.setPreviewSize(width, height);

			// Starts from the chosen preview width and takes any picture size at least as wide as
			// the current pick, so the widest size wins and a later tie replaces an earlier one.
			// The logged ratio does not affect the choice.
			for (Size size : pictureSizes) {
				double s = Math.round((double) size.height / (double) size.width * 100) / 100D;
				KSLog.print(TAG, "摄像头pictureSize：" + size.width + "x" + size.height + "  scale:" + s);
				if (size.width >= width) {
					width = size.width;
					height = size.height;
				}
			}

			KSLog.print(TAG, "摄像头最终pictureSize：" + width + "x" + height);
			p.setPictureSize(width, height);
			// If setParameters fails the error is dropped and the preview starts with the camera's
			// current parameters.
			try {
				mCamera.setParameters(p);
			} catch (Exception e) {
				// 参数设置失败时忽略，沿用摄像头当前参数
			}
			mCamera.setPreviewDisplay(mSurfaceHolder);
			// Only the on-screen preview is turned 90 degrees; the frame buffers stay in sensor
			// orientation, which is why doTongueDetection swaps width and height.
			mCamera.setDisplayOrientation(90);// 修正角度
			mCamera.startPreview();
			mCamera.autoFocus(null);
			// Counters are reset before the callback is attached, so the first frame of the new
			// preview starts a fresh streak.
			flag = 0;
			successTime = 0;
			mCamera.setPreviewCallback(this);
		} catch (Exception e) {
			KSLog.printException("显示摄像头预览出错", e);
		}

	}

	@Override
	public void actionBarClick(View view) {
		// barItemRight2 shows the photo tips, barItemRight1 switches cameras, and any other id
		// goes to the base class.
		switch (view.getId()) {
		case R.id.barItemRight2:
			umOnEvent("analyse_clicktip");
			takePhotoDialog.show();
			break;
		case R.id.barItemRight1:
			umOnEvent("analyse_clickchange");
			changeCamera();
			break;
		default:
			super.actionBarClick(view);
			break;
		}
	}

	/** 切换摄像头 */
	private void changeCamera() {
		// Releases the current camera and opens the other facing. mCameraType changes only if the
		// new camera opened, and the preview restarts only then.
		try {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			if (mCameraType == CameraInfo.CAMERA_FACING_FRONT) {
				mCamera = KSUIUtil.openCamera(CameraInfo.CAMERA_FACING_BACK); 
				if (mCamera != null) {
					mCameraType = CameraInfo.CAMERA_FACING_BACK;
				}
			} else if (mCameraType == CameraInfo.CAMERA_FACING_BACK) {
				mCamera = KSUIUtil.openCamera(CameraInfo.CAMERA_FACING_FRONT);
				if (mCamera != null) {
					mCameraType = CameraInfo.CAMERA_FACING_FRONT;
				}
			}

			if (mCamera != null) {
				showPreview();
			}
		} catch (Exception e) {
			KSLog.printException("切换镜头出错", e);
		}
	}

	private void doAnalyse() {
		// With no network, a dialog explains the problem and dismissing it closes the screen;
		// nothing is uploaded.
		if (!KSUIUtil.isNetworkConnected(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_kstip);
			builder.setMessage("网络信号不给力，建议重新设置网络");
			builder.setPositiveButton(R.string.comm_confirm, null);
			AlertDialog alert = builder.create();
			alert.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					finish();
				}
			});
			alert.show();
		} else {
			// Frame snapshots are no longer needed, so they are deleted in the background; the
			// upload file is kept until onFinish.
			if (DELETE_FILE) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						KSFileUtil.deleteScanFile();
					}
				}).start();
			}

			RequestParams params = new RequestParams();
			// 性别
			params.put("gender", KSStringUtil.getString(getAppData("gender")));
			// 出生日期
			params.put("birthday", KSStringUtil.getString(getAppData("birthday")));
			// 身高
			params.put("height", KSStringUtil.getString(getAppData("height")));
			// 体重
			params.put("weight", KSStringUtil.getString(getAppData("weight")));

			// A logged-in user sends userId plus examType taken from data when data is present;
			// without a login, examType is always "1".
			String userId = LocalFileImpl.getInstance().getLoginUserId(context);
			if (KSStringUtil.isNotEmpty(userId)) {
				// 用户id
				params.put("userId", userId);

				if (data != null) {
					params.put("examType", KSStringUtil.getString(data.get("examType")));
				}
			} else {
				params.put("examType", "1");
			}

			// Attaches the photo only if the picture thread has set uploadPath.
			if (KSStringUtil.isNotEmpty(uploadPath)) {
				KSHttp.addFile(params, uploadPath);
			}

			// Clears the previous response and marks the request as pending, which onFinish
			// checks.
			jsonObject = null;
			inHttp = true;
			KSHttp.post("/tongue/scanimg.htm", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					jsonObject = object;
				}

				@Override
				public void onFinish() {
					super.onFinish();
					try {
						if (DELETE_FILE) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									KSFileUtil.deleteScanFile();
									KSFileUtil.deleteUploadFile();
								}
							}).start();
						}

						// A false inHttp means the user left during the request; returning here
						// skips all UI work, while the file cleanup above still runs.
						if (!inHttp) {
							return; // HTTP请求中途，点了返回键直接返回
						} else {
							stopAnim();
						}
						inHttp = false;
						KSLog.print(TAG, "HTTP onFinish jsonObject:" + jsonObject);
						if (jsonObject == null) {
							// 错误处理
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.comm_kstip);
							builder.setMessage("舌象不符合规范，按要求重新扫描！");
							builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									reTakePhoto();
								}
							});
							builder.create().show();
						} else {
							Map<String, Object> map = KSJson.toMap(jsonObject);
							// Only statusCode 8 goes on to read the result; any other value shows
							// the server's msg text and offers a rescan.
							int statusCode = KSStringUtil.getInt(map.get("statusCode"));
							if (statusCode == 8) {
								// Counts which of the four sections TIP, MIDDLE, SIDE and ROOT are
								// present, giving 0 to 4; fewer than two means the photo is
								// rejected and the scan restarts.
								Map<String, Object> result = (Map<String, Object>) map.get("result");
								// 个数
								int scans = 0;
								// 舌尖
								Map<String, Object> obj = (Map<String, Object>) result.get("TIP");
								if (obj != null) {
									scans++;
								}
								// 舌中
								obj = (Map<String, Object>) result.get("MIDDLE");
								if (obj != null) {
									scans++;
								}
								// 舌侧
								obj = (Map<String, Object>) result.get("SIDE");
								if (obj != null) {
									scans++;
								}
								// 舌根
								obj = (Map<String, Object>) result.get("ROOT");
								if (obj != null) {
									scans++;
								}
								KSLog.print(TAG, "舌头扫描结果 scans：" + scans);

								// 默认需要能扫描出，2个部分(含2个部分)
								if (scans < 2) {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle(R.string.comm_kstip);
									builder.setMessage("哎呀！别害羞，嘴巴再张大点，舌头再伸长点哟");
									builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											reTakePhoto();
										}
									});
									builder.create().show();
								} else {
									// Closes this screen (running finish cleanup) before the next
									// activity opens.
									finish();

									boolean isHelp = isHelp();
									int status = KSStringUtil.getInt(result.get("status"));
									// Status 3 saves the result under the helper's examType (3
									// father, 4 mother, otherwise other) or as the user's own,
									// then opens the result screen; any other status opens the
									// question screen. In helper mode isHelp and examType are
									// added to the map passed on.
									if (status == 3) {
										if (isHelp) {
											int helpType = KSStringUtil.getInt(data.get("examType"));
											switch (helpType) {
											case 3:// 父亲
												LocalFileImpl.getInstance().saveLastResultFather(context, result);
												break;
											case 4:// 母亲
												LocalFileImpl.getInstance().saveLastResultMother(context, result);
												break;
											default:// 其它
												LocalFileImpl.getInstance().saveLastResultOther(context, result);
												break;
											}
											result.put("isHelp", isHelp);
											result.put("examType", helpType);
											KSUIUtil.sendBroadcast(context, "helpsuccess", null);
										} else {
											LocalFileImpl.getInstance().saveLastResult(context, result);
										}
										openActivity(context, result, DotryResultActivity.class);
									} else {
										if (isHelp) {
											result.put("isHelp", true);
											if (data != null) {
												result.put("examType", data.get("examType"));
											}
										}
										openActivity(context, result, DotryAskQuestionActivity.class);
									}
								}
							} else {
								// 错误处理
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.comm_kstip);
								builder.setMessage(KSStringUtil.getString(map.get("msg")));
								builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										reTakePhoto();
									}
								});
								builder.create().show();
							}
						}
					} catch (Exception e) {
						KSLog.printException("扫描分析出错", e);
					}
				}
			});
		}
	}

	private void reTakePhoto() {
		// Restores the scan prompt, resets the frame counter and streak, then reattaches the
		// callback and restarts preview and focus; used after a rejected upload or a failed save.
		textDesc.setText(R.string.desc_takephoto);
		flag = 0;
		successTime = 0;
		startLightAnim();
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			mCamera.autoFocus(null);
		}
	}

	private void startDescAnim() {
		// Loops a 1 s fade out and fade in on textDesc only while it shows desc_analyse; once
		// reTakePhoto changes the text, the next fade end stops the loop.
		final AlphaAnimation aAnim1 = new AlphaAnimation(1, 0);
		final AlphaAnimation aAnim2 = new AlphaAnimation(0, 1);
		aAnim1.setDuration(1000);
		aAnim2.setDuration(1000);
		aAnim1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (KSStringUtil.getString(textDesc.getText()).equals(getString(R.string.desc_analyse))) {
					textDesc.startAnimation(aAnim2);
				}
			}
		});
		aAnim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (KSStringUtil.getString(textDesc.getText()).equals(getString(R.string.desc_analyse))) {
					textDesc.startAnimation(aAnim1);
				}
			}
		});

		textDesc.startAnimation(aAnim1);
	}

	private void startCircleAnim() {
		// Spins imageOutside about its centre, one turn per 2 s at constant speed, repeating
		// forever until stopAnim clears it.
		RotateAnimation mAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnim.setDuration(2000);
		mAnim.setRepeatCount(-1);// 设置重复次数
		mAnim.setRepeatMode(Animation.RESTART);
		mAnim.setStartTime(-1);
		mAnim.setInterpolator(new LinearInterpolator());
		imageOutside.startAnimation(mAnim);
	}

	private void stopAnim() {
		imageLight.clearAnimation();
		imageOutside.clearAnimation();
		imageFlick.clearAnimation();
		// The layout must contain ImageViews tagged "10" to "50" inside layoutWord, because each
		// lookup result is used without a null check.
		ImageView image1 = (ImageView) layoutWord.findViewWithTag("10");
		ImageView image2 = (ImageView) layoutWord.findViewWithTag("20");
		ImageView image3 = (ImageView) layoutWord.findViewWithTag("30");
		ImageView image4 = (ImageView) layoutWord.findViewWithTag("40");
		ImageView image5 = (ImageView) layoutWord.findViewWithTag("50");
		image1.clearAnimation();
		image2.clearAnimation();
		image3.clearAnimation();
		image4.clearAnimation();
		image5.clearAnimation();
	}

	/** 播放音频 */
	@SuppressWarnings("deprecation")
	private void playMedia(int resId, boolean isLoop) {
		try {
			// Reset lets the one player take a new data source each call; the descriptor is closed
			// once the source is set, and any error only skips the sound.
			mMediaPlayer.reset();
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
			try {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 以系统音量播放
			mMediaPlayer.setLooping(isLoop);// 是否循环播放
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			KSLog.printException("播放音频出错！", e);
		}
	}

	private void pauseMedia() {
		// Pauses only a sound that is playing; onPreviewFrame calls this on every frame skipped
		// while a dialog is open.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	@Override
	public void doBack() {
		// 是否放弃本次分析？
		AlertDialog.Builder builder = newConfirmDialog("是否放弃本次分析？");
		builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Map<String, Object> user = getUser_2();
				if (user == null) {
					umOnEvent("analyse_clickback_try");
				} else {
					boolean isHelp = isHelp();
					if (isHelp) {
						umOnEvent("analyse_clickback_help");
					} else {
						String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
						if (KSStringUtil.isEmpty(lastHisId)) {
							umOnEvent("analyse_clickback_reg");
						} else {
							umOnEvent("analyse_clickback_again");
						}
					}
				}

				inHttp = false;
				finish();
			}
		});

		alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {

			}
		});
		alertDialog.show();
	}

	/** 处理摄像头回调数据 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// While either dialog is open the streak is zeroed, so detection must again find three
		// hits in a row after it closes.
		if (takePhotoDialog != null && takePhotoDialog.isShowing()) {
			successTime = 0;
			pauseMedia();
			return;
		} else if (alertDialog != null && alertDialog.isShowing()) {
			successTime = 0;
			pauseMedia();
			return;
		} else {
			// 主要考虑Integer 溢出，所以设置下1000就归零
			if (flag++ > 1000) {
				flag = 0;
			}
			// 控制检测频率，每10帧检测一次
			if (flag % 10 != 0) {
				return;
			}

			String focusMode = mCamera.getParameters().getFocusMode();
			// 手机镜头，自己处理自动对焦
			if (flag % 50 == 0 && (focusMode.equals(Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Parameters.FOCUS_MODE_MACRO))) {
				camera.autoFocus(null);
			}

			doTongueDetection(data);
		}
	}

	/** 做舌头扫描 */
	private void doTongueDetection(byte[] data) {
		try {
			// The frame buffer is read as one single-channel Mat of height * 1.5 rows: a 1920x1080
			// preview gives 1620 rows by 1920 columns.
			int width = mCamera.getParameters().getPreviewSize().width;
			int height = mCamera.getParameters().getPreviewSize().height;
			KSLog.print(TAG, "舌头扫描sdk结果previewSize" + width + "x" + height);

			File cameraFile = new File(KSFileUtil.getScanPath());
			Mat rgb = new Mat();
			Mat mYuvFrameData = new Mat(height / 2 + height, width, CvType.CV_8UC1);
			mYuvFrameData.put(0, 0, data);
			Imgproc.cvtColor(mYuvFrameData, rgb, 93, 4);
			int imgWidth = height;// nv21 横向、竖向翻转了,所以需要反过来
			int imgHeight = width;

			// Example for 1920x1080: imgWidth 1080, imgHeight 1920, adjustTop 1152, adjustSide
			// 216. Front camera shrinks rows by 216 at top and bottom and 1152 columns at the
			// right, leaving 648 rows by 768 columns; back camera trims the left columns instead.
			int adjustTop = (int) Math.round((imgHeight * 0.6));// 截去图像高度的60%
			int adjustSide = (int) Math.round((imgWidth * 0.2));// 两侧范围压缩
			// ROI 剪裁
			int degree;
			if (mCameraType == CameraInfo.CAMERA_FACING_FRONT) {
				degree = -90;
				rgb.adjustROI(-adjustSide, -adjustSide, 0, -adjustTop);
			} else {
				degree = 90;
				rgb.adjustROI(-adjustSide, -adjustSide, -adjustTop, 0);
			}

			// 旋转并保存截图
			long newrgb = TongueDetection.nativeRotate(rgb.getNativeObjAddr(), -degree, cameraFile.getAbsolutePath());
			// 识别分析
			long result = TongueDetection.nativeTonDetect(newrgb);
			rgb.release();
			mYuvFrameData.release();
			KSLog.print(TAG, "舌头扫描sdk结果result:" + result + "  successTime:" + successTime + "  adjustTop:" + adjustTop);

			// A positive result extends the streak and plays the radar sound; otherwise the
			// snapshot is deleted and the streak starts over.
			if (result > 0) {
				successTime++;
				playMedia(R.raw.sound_radar, false);
			} else {
				// 未检测到舌头时删除截图
				if (DELETE_FILE) {
					cameraFile.delete();
				}
				successTime = 0;
			}
			// Progress is hits times 100 over 3, rounded: 1 gives 33, 2 gives 67, 3 would give 100
			// but is capped at 99, since only the shutter callback sends 100.
			int percent = Math.round((successTime * 100) / totalScan);
			if (percent >= 100) {
				percent = 99;
			}
			Message msg = new Message();
			msg.what = 2;
			msg.obj = percent;
			handler.sendMessage(msg);

			// At three hits the callback is removed so no more frames are analysed, the streak is
			// reset and the photo is taken.
			if (successTime >= totalScan) {
				mCamera.setPreviewCallback(null);
				successTime = 0;

				String focusMode = mCamera.getParameters().getFocusMode();
				// 手机镜头，自己处理自动对焦
				if (!focusMode.equals(Parameters.FOCUS_MODE_AUTO) && !focusMode.equals(Parameters.FOCUS_MODE_MACRO)) {
					takePicture();
				} else {
					takePicture();
				}
			}
		} catch (Exception e) {
			KSLog.print(TAG, "舌头图片分析出错");
		}
	}

	/** 拍照并保存上传图片，完成后开始分析 */
	private void takePicture() {
				// The shutter callback switches the text to the analysing message, plays the
				// confirm sound, starts the desc and circle animations and shows 100%.
				mCamera.takePicture(new ShutterCallback() {

					@Override
					public void onShutter() {
						textDesc.setText(R.string.desc_analyse);
						playMedia(R.raw.sound_ok1, false);
						startDescAnim();
						startCircleAnim();
						Message msg = new Message();
						msg.what = 2;
						msg.obj = 100;
						handler.sendMessage(msg);
					}
				}, null, new PictureCallback() {

					@Override
					public void onPictureTaken(final byte[] bytes, Camera camera) {
						// Preview is stopped, then the JPEG bytes are written and processed on a
						// worker thread; uploadPath is set before message 1 starts doAnalyse, and
						// a failure posts stopAnim and reTakePhoto back through the handler.
						mCamera.stopPreview();
						// 前置用 90，后置用-90
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									File uploadFile = new File(KSFileUtil.getUploadFilePath());
									FileOutputStream fos = new FileOutputStream(uploadFile);
									try {
										fos.write(bytes);
									} finally {
										fos.close();
									}

									if (mCameraType == CameraInfo.CAMERA_FACING_FRONT) {
										long result = TongueDetection.nativeTonDetectFileAndRotateROI(uploadFile.getAbsolutePath(), 90);
										uploadPath = uploadFile.getAbsolutePath();
										KSLog.print(TAG, "舌头扫描sdk结果 result:" + result);
									} else {
										long result = TongueDetection.nativeTonDetectFileAndRotateROI(uploadFile.getAbsolutePath(), -90);
										File uploadFile2 = new File(KSFileUtil.getUploadFilePath());
										// 压缩图片大小后保存
										Bitmap bitMap = KSUIUtil.revitionImageSize(uploadFile.getAbsolutePath());
										KSUIUtil.saveJpeg(bitMap, uploadFile2.getAbsolutePath());

										uploadPath = uploadFile2.getAbsolutePath();
										KSLog.print(TAG, "舌头扫描sdk结果 result:" + result);
									}
									handler.sendEmptyMessage(1);
								} catch (Exception e) {
									KSLog.printException("保存图片出错", e);
									handler.post(new Runnable() {

										@Override
										public void run() {
											stopAnim();
											reTakePhoto();
										}
									});
								}
							}
						}).start();
					}
				});
	}

	/**
	 * Built on the thread that constructs the activity. Message 0 runs one tip step, 1 starts the
	 * upload, and 2 shows msg.obj as a percent; returning false lets the Handler's own handling
	 * run as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startAlertAnim();
				break;
			case 1:
				doAnalyse();
				break;
			case 2:
				int percent = KSStringUtil.getInt(msg.obj);
				textPercent.setText(percent + "%");
				break;
			default:
				break;
			}
			return false;
		}
	});
}
