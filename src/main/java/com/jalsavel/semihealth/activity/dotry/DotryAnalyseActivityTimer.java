/*
 * Runs a timed tongue-photo capture: a camera preview is shown under looping decorative
 * animations, a countdown starts at five seconds, and at zero a photo is taken, rotated, cropped
 * and posted with profile fields for analysis. The countdown value lives only in the text of
 * textAlert: a TimerTask reads it every second and posts messages, and the main-thread handler
 * decrements it or, once it reads zero, starts the capture. The flag isStop pauses the countdown
 * and is toggled by dialogs, lifecycle callbacks, camera switching and the back action. The
 * surface callbacks open and release the camera that the switch and capture steps use, and inHttp
 * marks an upload in flight so that a reply arriving after the user has left is ignored.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.utils.CamParaUtil;
import com.github.mikephil.charting.utils.DisplayUtil;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogTakePhoto;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class DotryAnalyseActivityTimer extends BaseActivity {

	private SurfaceView mSurfaceView = null;// surfaceView对象
	private SurfaceHolder mSurfaceHolder = null;// surfaceView的控制器
	private Camera mCamera = null;// 声明相机
	/**
	 * Starts on the front camera; onCreate switches it to the back camera in help mode,
	 * surfaceCreated falls back to the back camera when the front one cannot be opened, and
	 * changeCamera flips it. takePicture reads it to choose the rotation direction.
	 */
	private int mCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;// 1-前置摄像头 0-后置摄像头
	/**
	 * While true, the timer task keeps firing every second but does nothing, so the countdown
	 * freezes on its current text.
	 */
	private boolean isStop;// 是否暂停倒计时（弹框等情况下暂停）
	private TextView textAlert;// 提示文字
	private TextView textDesc;// 解释文字
	private LinearLayout layoutWord;// 流动文字布局
	private ImageView imageLight;// 光效果
	private ImageView imageOutside;// 等待分析时的旋转圆圈
	private ImageView imageFlick;// 闪动效果
	private TimerTask task;// 定时任务
	/**
	 * The value the countdown restarts from in onResume, changeCamera and reTakePhoto.
	 */
	private int readySeconds = 5;// 准备拍摄的秒数
	private Animation readyAnim;// 定义秒刷新动画对象
	private KSDialogTakePhoto takePhotoDialog;// 拍照提示框
	private String uploadPath;// 传送到服务器的路径
	private JSONObject jsonObject;// 分析成功后返回的数据
	private AlertDialog alertDialog;// 弹出提示框
	/**
	 * True from just before the upload until onFinish handles it; finish and the back confirmation
	 * clear it so that a late reply skips all result handling.
	 */
	private boolean inHttp;// 是否正在分析
	/**
	 * Its parity picks the colour of each fade-in of imageFlick, starting green at 0.
	 */
	private int flickTimes = 0;// 闪动次数
	/**
	 * Created during construction on the main thread, so both messages from the timer thread are
	 * handled on the UI thread: 1 decrements the countdown, 2 ends it and starts the capture.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 显示倒计时秒
				// The timer reads this text back through KSStringUtil.getInt on its next tick; for
				// example text "3" becomes "2", and text "1" is replaced by the ready label rather
				// than a number.
				int result = KSStringUtil.getInt(textAlert.getText()) - 1;
				if (result == 0) {
					textAlert.setText("准备分析");
				} else {
					textAlert.setText(result + "");
				}
				textAlert.startAnimation(readyAnim);
				break;
			case 2:// 关闭倒计时，开始分析
				// Hiding imageLight also ends its loop, because the light animation only restarts
				// while the view is visible.
				textAlert.setVisibility(View.INVISIBLE);
				textDesc.setText(R.string.desc_analyse);
				imageLight.setVisibility(View.INVISIBLE);
				startDescAnim();
				takePicture();
				break;
			}
			return false;
		}
	});

	/*
	 * 开始分析提示，动画（仅在提示为分析中时循环）
	 */
	private void startDescAnim() {
		// Two one-second fades chain into each other, and each restarts the other only while
		// textDesc still shows desc_analyse; when reTakePhoto sets desc_takephoto, the pulse stops
		// after the current fade.
		final AlphaAnimation aAnim1 = new AlphaAnimation(1f, 0f);
		final AlphaAnimation aAnim2 = new AlphaAnimation(0f, 1f);
		aAnim1.setDuration(1000);
		aAnim2.setDuration(1000);
		aAnim1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (KSStringUtil.getString(textDesc.getText()).equals(getString(R.string.desc_analyse))) {
					textDesc.startAnimation(aAnim2);
				}
			}
		});
		aAnim2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (KSStringUtil.getString(textDesc.getText()).equals(getString(R.string.desc_analyse))) {
					textDesc.startAnimation(aAnim1);
				}
			}
		});
		textDesc.startAnimation(aAnim1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Picks the analytics event by user state: no user gives the try event, help mode the help
		// event, a user without lastHisId the reg event, and any other user the again event.
		Map<String, Object> userMap = getUser_2();
		if (userMap == null) {
			umOnEvent("analyse_open_try");
		} else {
			if (isHelp() == true) {
				umOnEvent("analyse_open_help");
			} else {
				String lastHisId = KSStringUtil.getString(userMap.get("lastHisId"));
				if (KSStringUtil.isEmpty(lastHisId)) {
					umOnEvent("analyse_open_reg");
				} else {
					umOnEvent("analyse_open_again");
				}
			}
		}
		
		// Help mode starts on the back camera; surfaceCreated opens whichever type is set here.
		if (isHelp()) {
			mCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		KSUIUtil.hideStatusBar(this);
		setContentView(R.layout.activity_dotry_analyse);
		setTitle("扫描舌头");

		initView();
	}

	/**
	 * Besides closing the activity, dismisses the back confirmation dialog, cancels the current
	 * countdown task and clears inHttp so that a pending upload reply is ignored.
	 */
	@Override
	public void finish() {
		super.finish();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (task != null) {
			task.cancel();
		}
		inHttp = false;
	}

	@Override
	protected void onStop() {
		// Pauses the countdown while the activity is hidden; onResume restarts it from
		// readySeconds.
		stopAnim();
		isStop = true;
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts the countdown from the full value and keeps it paused until the tip
		// dialog has been dealt with.
		textAlert.setText(readySeconds + "");
		isStop = true;// 停止自动拍照，需要提示用户正确使用方法
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// After one second, if the tip dialog is not already open, the countdown resumes
				// directly when the "notshow_takephoto" preference is true; otherwise the dialog
				// is shown, and its dismiss resumes the countdown. If it is already open, its own
				// dismiss does the resuming.
				if (takePhotoDialog == null || !takePhotoDialog.isShowing()) {
					boolean isNotShow = SharedPrefsSysUtil.getValue(context, "notshow_takephoto", false);
					if (isNotShow) {
						isStop = false;
					} else {
						takePhotoDialog.show();
					}
				}
			}
		}, 1000);
	}

	/**
	 * Binds the camera's life to the preview surface, finds the views, starts the looping
	 * animations and schedules the first countdown task; any exception is only logged, leaving the
	 * screen partly set up.
	 */
	private void initView() {
		try {
			mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

			mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					KSLog.print(TAG, "surfaceCreated mCamera:" + mCamera + " isStop:" + isStop);
					// 如果相机已经打开，则关闭
					if (mCamera != null) {
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
					}
					mCamera = KSUIUtil.openCamera(mCameraType);
					if (mCamera == null) {// 前置打不开时隐藏切换按钮，改用后置
						// With the front camera unavailable, switching would be pointless, so the
						// switch button is hidden before falling back.
						ImageButton barItemRight1 = (ImageButton) findViewById(R.id.barItemRight1);
						if (barItemRight1 != null) {
							barItemRight1.setVisibility(View.GONE);
						}
						mCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;// 打开后置相机
						mCamera = KSUIUtil.openCamera(mCameraType);
					}
					if (mCamera != null) {
						showPreview();
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					KSLog.print(TAG, "surfaceChanged isStop:" + isStop);
					// If no camera could be opened, the resulting NullPointerException is caught
					// and logged here.
					try {
						mCamera.stopPreview();// 停掉原来摄像头的预览
						mCamera.startPreview();// 开启相机的预览工作
					} catch (Throwable e) {
						KSLog.printException("surfaceChanged出错", e);
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					KSLog.print(TAG, "surfaceDestroyed isStop:" + isStop);
					if (mCamera != null) {
						mCamera.setPreviewCallback(null); // ！！这个必须在前，不然退出出错
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
					}
				}
			});

			layoutWord = (LinearLayout) findViewById(R.id.layoutWord);
			textDesc = (TextView) findViewById(R.id.textDesc);
			textAlert = (TextView) findViewById(R.id.textAlert);
			imageLight = (ImageView) findViewById(R.id.imageLight);
			imageOutside = (ImageView) findViewById(R.id.imageOutside);
			imageFlick = (ImageView) findViewById(R.id.imageFlick);
			// 加载动画类对象：秒小变大
			readyAnim = AnimationUtils.loadAnimation(context, R.anim.ks_countdown_big2small);

			imageLight.setVisibility(View.INVISIBLE);

			startWordAnim();
			startFlickAnim();
			startLightAnim();
			// Overriding dismiss means every way of closing the tip dialog resumes the countdown.
			takePhotoDialog = new KSDialogTakePhoto(context) {

				@Override
				public void dismiss() {
					isStop = false;// 不管是否提示框，都要启动自动拍照
					super.dismiss();
				}
			};

			// While not paused, reads the countdown each tick; at zero it posts message 2 and
			// cancels itself, so each task triggers only one capture, and otherwise it posts 1 so
			// the decrement runs on the UI thread.
			task = new TimerTask() {

				@Override
				public void run() {
					if (!isStop) {
						int seconds = KSStringUtil.getInt(textAlert.getText());
						if (seconds == 0) {// 开始分析照片
							handler.sendEmptyMessage(2);
							this.cancel();
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				}
			};
			// The first tick comes two seconds after setup and then one per second; starting from
			// 5, the unpaused ticks reading 5, 4, 3, 2 and 1 each post message 1 before a later
			// tick can post message 2.
			KSStringUtil.getTimer().schedule(task, 2000, 1000);// 进入页面延迟2秒显示秒，然后开始拍照分析
		} catch (Exception e) {
			KSLog.printException("扫描舌头初始化界面失败", e);
		}
	}

	/*
	 * 流动文字动画
	 */
	private void startWordAnim() {
		// Five images tagged "10" to "50" move with durations from 4 to 14 seconds, so they drift
		// out of step with one another.
		ImageView image1 = (ImageView) layoutWord.findViewWithTag("10");
		ImageView image2 = (ImageView) layoutWord.findViewWithTag("20");
		ImageView image3 = (ImageView) layoutWord.findViewWithTag("30");
		ImageView image4 = (ImageView) layoutWord.findViewWithTag("40");
		ImageView image5 = (ImageView) layoutWord.findViewWithTag("50");

		wordAnim(image1, 6000, -1f, 1f);
		wordAnim(image2, 10000, -1f, 1f);
		wordAnim(image3, 8000, -1f, 1f);
		wordAnim(image4, 14000, -1f, 1f);
		wordAnim(image5, 4000, -1f, 1f);
	}

	private void wordAnim(final ImageView image, int duration, float fromY, float toY) {
		// Moves vertically only, from one height of the image above its place to one height of the
		// parent below it; onAnimationEnd restarts it, so it loops until stopAnim clears it.
		final TranslateAnimation iAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_PARENT,
				toY);
		iAnim1.setDuration(duration);
		iAnim1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				image.startAnimation(iAnim1);
			}
		});
		image.startAnimation(iAnim1);
	}

	/*
	 * 闪动动画
	 */
	private void startFlickAnim() {
		// Half-second fade-out and fade-in chained into a loop; each fade-in starts by choosing
		// green on even flickTimes and white on odd, and the counter rises after each fade-in, so
		// the colours alternate.
		final AlphaAnimation aAnim1 = new AlphaAnimation(1f, 0f);
		final AlphaAnimation aAnim2 = new AlphaAnimation(0f, 1f);
		aAnim1.setDuration(500);
		aAnim2.setDuration(500);
		aAnim1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageFlick.startAnimation(aAnim2);
			}
		});
		aAnim2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (flickTimes % 2 == 0) {
					imageFlick.setBackgroundResource(R.drawable.analyse2_flick_green);
				} else {
					imageFlick.setBackgroundResource(R.drawable.analyse2_flick_white);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageFlick.startAnimation(aAnim1);
				flickTimes++;
			}
		});
		imageFlick.startAnimation(aAnim1);
	}

	/*
	 * 光效动画
	 */
	private void startLightAnim() {
		// Makes the light visible and slides it from one own height above its place to 5% below
		// over 2.5 seconds, repeating while it stays visible; reTakePhoto calls this again after
		// the capture step has hidden it.
		imageLight.setVisibility(View.VISIBLE);
		final TranslateAnimation iAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,
				0.05f);
		iAnim.setDuration(2500);
		iAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (imageLight.getVisibility() == View.VISIBLE) {// 如果隐藏了，不用再次播放了
					imageLight.startAnimation(iAnim);
				}
			}
		});
		imageLight.startAnimation(iAnim);
	}

	/**
	 * 打开摄像头开始预览
	 * */
	private void showPreview() {
		try {
			// Turns the flash off and prefers continuous video focus, then auto, then infinity,
			// keeping the default when none of these is supported.
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode("off");// 设置闪光灯关闭
			List<String> focusModes = params.getSupportedFocusModes();
			String nowMode = params.getFocusMode();
			KSLog.print(TAG, "摄像头" + "对焦模式：" + focusModes);
			KSLog.print(TAG, "摄像头" + "默认模式：" + nowMode);

			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			}

			nowMode = params.getFocusMode();
			KSLog.print(TAG, "摄像头" + "最终模式：" + nowMode);

			try {
				float previewRate = DisplayUtil.getScreenRate(context);
				// If any size lookup or setting throws, setParameters is skipped, so the flash and
				// focus choices made above are not applied either, and the preview still starts
				// with the camera's current parameters.
				Camera.Size pictureSize = CamParaUtil.getInstance().getPropPictureSize(params.getSupportedPictureSizes(), previewRate, 800);
				params.setPictureSize(pictureSize.width, pictureSize.height);
				Camera.Size previewSize = CamParaUtil.getInstance().getPropPreviewSize(params.getSupportedPreviewSizes(), previewRate, 800);
				params.setPreviewSize(previewSize.width, previewSize.height);
				mCamera.setParameters(params);
			} catch (Exception e) {
				// 尺寸设置失败时沿用默认参数
			}
			mCamera.setPreviewDisplay(mSurfaceHolder); // 通过SurfaceView显示取景画面
			// Rotates only the preview for portrait display; the captured JPEG is unaffected,
			// which is why onPictureTaken rotates the bitmap itself.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		} catch (Exception e) {
			KSLog.printException("显示摄像头预览出错", e);
		}
	}

	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		case R.id.barItemRight2:
			umOnEvent("analyse_clicktip");
			// The tip dialog's overridden dismiss resumes the countdown once it is closed.
			isStop = true;// 显示拍照提示时暂停倒计时
			takePhotoDialog.show();
			break;
		case R.id.barItemRight1:// 切换前/后置摄像头
			umOnEvent("analyse_clickchange");
			changeCamera();
			break;
		default:
			super.actionBarClick(v);
			break;
		}
	}
	
	/*
	 * 切换摄像头
	 */
	private void changeCamera() {
		// Works only while the countdown text is not zero. The old camera is released before the
		// other one is opened, and mCameraType changes only if that opening succeeds. On success
		// the preview and a full countdown restart; on failure mCamera stays null and the
		// countdown stays paused.
		try {
			int seconds = KSStringUtil.getInt(textAlert.getText());
			if (seconds != 0) {
				isStop = true;
				mCamera.stopPreview(); // 停掉原来摄像头的预览
				mCamera.release(); // 释放资源
				if (mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 如果是前置摄像头，则打开后置摄像头
					mCamera = KSUIUtil.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
					if (mCamera != null) {
						mCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
					}
				} else if (mCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {// 如果是后置摄像头，则打开前置摄像头
					mCamera = KSUIUtil.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
					if (mCamera != null) {
						mCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
					}
				}
				if (mCamera != null) {
					showPreview();// 从头开始
					textAlert.setText(readySeconds + "");
					isStop = false;
				}
			}
		} catch (Exception e) {
			KSLog.printException("切换镜头出错", e);
		}
	}
	
	/*
	 * 拍照
	 */
	private void takePicture() {
		// Without a camera there is nothing to capture, so the countdown is restarted instead.
		if (mCamera == null) {
			reTakePhoto();
		} else {
			mCamera.takePicture(null, null, new Camera.PictureCallback() {

				@SuppressLint("SimpleDateFormat")
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					try {
						// The JPEG bytes go to a temporary file, are decoded by revitionImageSize,
						// rotated upright, saved to the scan path, and the temporary file is then
						// deleted.
						File tempFile = new File(KSFileUtil.getScanPathTemp());
						File realFile = new File(KSFileUtil.getScanPath());
						FileOutputStream fos = new FileOutputStream(tempFile);
						try {
							fos.write(data);
						} finally {
							fos.close();
						}

						Bitmap bitMap = KSUIUtil.revitionImageSize(tempFile.getAbsolutePath());
						
						// 图片旋转90度
						Matrix matrix = new Matrix();
						if (mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 前置
							// Front and back cameras need opposite quarter turns to come out
							// upright.
							matrix.postRotate(-90f);
						} else {// 后置
							matrix.postRotate(90f);
						}

						// With a quarter-turn matrix the output swaps width and height, so an
						// 800x600 decode becomes 600x800.
						Bitmap rotaBitmap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(),
								bitMap.getHeight(), matrix, false);

						KSUIUtil.saveJpeg(rotaBitmap, realFile.getAbsolutePath());
						tempFile.delete();

						if (mCamera != null) {
							// Stopping the preview freezes the frame on screen while the analysis
							// runs.
							mCamera.stopPreview();// 停掉预览
						}
						doAnalyse(rotaBitmap);
					} catch (Exception e) {
						KSLog.printException("保存图片出错", e);
						// Any failure while saving or decoding restarts the countdown for a new
						// photo.
						reTakePhoto();
					}
				}
			});
		}
	}
	
	/*
	 * 执行分析任务
	 */
	private void doAnalyse(Bitmap rotaBitmap) {
		// Without a network the upload is not attempted; dismissing the notice in any way finishes
		// the activity.
		if (!KSUIUtil.isNetworkConnected(context)) {// 判断网络可用性
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_kstip);
			builder.setMessage("网络信号不给力，建议重新设置网络");
			builder.setPositiveButton(R.string.comm_confirm, null);
			AlertDialog alert = builder.create();
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// 停止分析
					finish();
				}
			});
			// 显示该提示框
			alert.show();
		} else {
			startCircleAnim();
			RelativeLayout layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
			int imgWidth = rotaBitmap.getWidth();
			int imgHeight = rotaBitmap.getHeight();
			int layoutWidth = layoutContent.getWidth();
			int layoutHeight = layoutContent.getHeight();

			// Keeps the full image width and a height matching the layout's aspect ratio, taken
			// from the bottom of the image. For example, a 600x800 image in a 1080x1200 layout
			// gives scale 1.8, a height of floor(1200 / 1.8) = 666 and a top offset of 800 - 666 =
			// 134.
			float scale = (float) layoutWidth / (float) imgWidth;
			int resultWidth = imgWidth;
			int resultHeight = (int) Math.floor(layoutHeight / scale);
			Bitmap result = Bitmap.createBitmap(rotaBitmap, 0, (imgHeight - resultHeight), resultWidth, resultHeight);

			uploadPath = KSFileUtil.getUploadFilePath();
			KSUIUtil.saveJpeg(result, uploadPath);// 保存裁剪后的图片

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Only the scan image is deleted here; the cropped copy at uploadPath is still
					// needed for the request.
					KSFileUtil.deleteScanFile();// 删除扫描图片
				}
			}).start();

			RequestParams params = new RequestParams();
			// Profile fields come from app data; a logged-in user also sends userId and, when data
			// is present, its examType, while a request without a user sends examType "1".
			params.put("gender", KSStringUtil.getString(getAppData("gender")));// 性别
			params.put("birthday", KSStringUtil.getString(getAppData("birthday")));// 生日
			params.put("height", KSStringUtil.getString(getAppData("height")));// 身高
			params.put("weight", KSStringUtil.getString(getAppData("weight")));// 体重
			String userId = LocalFileImpl.getInstance().getLoginUserId(context);// 用户ID
			if (KSStringUtil.isNotEmpty(userId)) {
				params.put("userId", userId);
				// 检测类型
				if (data != null) {
					params.put("examType", KSStringUtil.getString(data.get("examType")));
				}
			} else {
				params.put("examType", "1");
			}
			if (KSStringUtil.isNotEmpty(uploadPath)) {
				KSHttp.addFile(params, uploadPath);
			}
			inHttp = true;
			KSHttp.post("/tongue/scanimg.htm", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject json) {
					super.onSuccess(statusCode, headers, json);
					// Only stores the reply; all handling happens in onFinish, which runs after
					// success or failure alike.
					jsonObject = json;
				}

				@Override
				public void onFinish() {
					super.onFinish();
					try {

						// Both image files are deleted in the background whatever the outcome.
						new Thread(new Runnable() {

							@Override
							public void run() {
								KSFileUtil.deleteScanFile();
								KSFileUtil.deleteUploadFile();// 照片完全无用了，删除掉
							}
						}).start();

						// Skips everything when finish or the back confirmation has already
						// cleared the flag.
						if (inHttp) {
							stopAnim();
							inHttp = false;

							KSLog.print(TAG, "HTTP onFinish jsonObject:" + jsonObject);
							// No stored JSON reply leads to a retry prompt whose confirm button
							// restarts the countdown.
							if (jsonObject == null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.comm_kstip);
								builder.setMessage("叮叮开了点小差，请再试一次");
								builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										reTakePhoto();
									}
								});
								builder.create().show();

							} else {
								Map<String, Object> map = KSJson.toMap(jsonObject);
								
								int code = KSStringUtil.getInt(map.get("statusCode"));
								
								// Only status code 8 carries a result map; any other code shows
								// the server's msg text, and confirming it restarts the countdown.
								if (code == 8) {// 只有成功，才去读后续的值
									Map<String, Object> result = (Map<String, Object>) map.get("result");
									
									
									// Counts how many of the four tongue regions the server
									// returned; for example, only TIP and MIDDLE give 2, which is
									// enough, while a single region triggers the retake prompt.
									int scans = 0;

									// 舌尖
									Map<String, Object> tongueTip = (Map<String, Object>) result.get("TIP");
									if (tongueTip != null) {
										scans++;
									}
									
									// 舌中
									Map<String, Object> tongueMiddle = (Map<String, Object>) result.get("MIDDLE");
									if (tongueMiddle != null) {
										scans++;
									}

									// 舌侧
									Map<String, Object> tongueSide = (Map<String, Object>) result.get("SIDE");
									if (tongueSide != null) {
										scans++;
									}

									// 舌根
									Map<String, Object> tongueRoot = (Map<String, Object>) result.get("ROOT");
									if (tongueRoot != null) {
										scans++;
									}

									KSLog.print(TAG, "舌头扫描结果 scans：" + scans);
									
									
									if (scans < 2) {
										// 舌头扫描不合格，请再试一次
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle(R.string.comm_kstip);
										builder.setMessage("哎呀！别害羞，嘴巴再张大点，舌头再伸长点哟\\(^o^)/");
										builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												reTakePhoto();
											}
										});
										builder.create().show();
									} else {
										
										// The activity is closed before the next screen opens, so
										// returning from that screen does not land back on this
										// capture screen.
										finish();

										boolean isHelp = isHelp();

										// Status 3 opens the result screen and any other status
										// opens the question screen. In help mode an examType of 3
										// or 4 is saved through saveLastResultFather or
										// saveLastResultMother, any other through
										// saveLastResultOther, and a "helpsuccess" broadcast is
										// sent.
										if (KSStringUtil.getInt(result.get("status")) == 3) {// 进入分析结果
											if (isHelp) {
												// 处理第三方
												int helpType = KSStringUtil.getInt(data.get("examType"));
												switch (helpType) {
												case 3:
													LocalFileImpl.getInstance().saveLastResultFather(context, result);// 保存前一个问答
													break;
												case 4:
													LocalFileImpl.getInstance().saveLastResultMother(context, result);// 保存前一个问答
													break;
												default:
													LocalFileImpl.getInstance().saveLastResultOther(context, result);// 保存前一个问答
													break;
												}
												// 保存类型
												result.put("isHelp", isHelp);
												// The help flags are added to the result map before
												// it is passed to the next activity.
												result.put("examType", helpType);
												// 通知代测成功
												KSUIUtil.sendBroadcast(context, "helpsuccess", null);
											} else {
												// 保存前一个问答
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
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle(R.string.comm_kstip);
									builder.setMessage(KSStringUtil.getString(map.get("msg")));
									builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											reTakePhoto();
										}
									});
									builder.create().show();
								}
							}
						}
					} catch (Exception e) {
						KSLog.printException("扫描分析出错", e);
					}
				}
			});
		}
	}
	
	/*
	 * 重新拍照
	 */
	private void reTakePhoto() {
		// Resetting desc to desc_takephoto ends the pulsing analyse text, and the light loop and
		// preview restart. Every caller runs after the previous task has cancelled itself on
		// reaching zero, so only the new task, starting after one second, drives the countdown.
		textAlert.setText(readySeconds + "");
		textAlert.setVisibility(View.VISIBLE);
		textDesc.setText(R.string.desc_takephoto);
		startLightAnim();

		if (mCamera != null) {
			mCamera.startPreview();// 开启预览工作
		}

		task = new TimerTask() {

			@Override
			public void run() {
				if (!isStop) {// 查看是否关闭了
					int seconds = KSStringUtil.getInt(textAlert.getText());
					if (seconds == 0) {// 开始分析照片
						handler.sendEmptyMessage(2);
						this.cancel();
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}
		};

		KSStringUtil.getTimer().schedule(task, 1000, 1000);
	}

	/**
	 * 等待分析圆圈动画
	 */
	private void startCircleAnim() {
		// Spins the waiting circle about its centre once every two seconds, endlessly and at a
		// constant speed, until stopAnim clears it.
		RotateAnimation mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置动画执行所需要的时间，单位:ms
		mAnim.setDuration(2 * 1000);
		// 执行动画的次数（-1为无穷大）
		mAnim.setRepeatCount(-1);
		// 执行完毕后旋转的重复模式
		mAnim.setRepeatMode(Animation.RESTART);
		// 设置动画执行的开始时间
		mAnim.setStartTime(-1);
		// 执行速度
		mAnim.setInterpolator(new LinearInterpolator());
		// 控件开始执行动画
		imageOutside.startAnimation(mAnim);
	}

	/**
	 * Clears every looping animation, including the five word images found again by tag; it runs
	 * both when the upload finishes and in onStop.
	 */
	private void stopAnim() {
		imageLight.clearAnimation();
		imageOutside.clearAnimation();
		imageFlick.clearAnimation();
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

	@Override
	public void doBack() {
		// The countdown pauses while the confirmation is open. Confirming logs an event chosen by
		// the same user-state rules as onCreate, clears inHttp and finishes; the dialog is kept in
		// alertDialog so that finish can dismiss it, and any dismissal resumes the countdown.
		isStop = true;// 暂停倒计时
		
		AlertDialog.Builder builder = newConfirmDialog("是否放弃本次分析？");
		builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Map<String, Object> userMap = getUser_2();
				if (userMap == null) {
					umOnEvent("analyse_clickback_try");
				} else {
					if (isHelp() == true) {
						umOnEvent("analyse_clickback_help");
					} else {
						String lastHisId =  KSStringUtil.getString(userMap.get("lastHisId"));
						if (KSStringUtil.isEmpty(lastHisId)) {
							umOnEvent("analyse_clickback_reg");
						} else {
							umOnEvent("analyse_clickback_again");
						}
					}
				}
				
				inHttp = false;// 先 停止 等待线程
				finish();
			}
		});
		alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isStop = false;// 开启摄像头倒计时
			}
		});
		alertDialog.show();
	}

}
