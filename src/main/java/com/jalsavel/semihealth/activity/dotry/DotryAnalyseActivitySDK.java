/*
 * Runs a camera screen that captures a tongue photo, sends it to the server for analysis and opens
 * the next screen based on the answer. Two paths lead to an upload. In the first, every tenth
 * preview frame goes through the TongueDetection native library on a worker thread, and ten
 * positive frames in a row trigger doAnalyse. In the second, a one-second TimerTask drives handler
 * messages 1 and 2 as a countdown that ends in takePicture. Both paths set uploadPath before
 * calling doAnalyse. The fields isStop and inHttp are shared flags: isStop pauses the countdown
 * while dialogs are open or the screen is hidden, and inHttp stops a late HTTP callback from
 * touching a finished screen.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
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
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 描述：使用SDK识别舌头
 * 
 */
@SuppressLint("NewApi")
public class DotryAnalyseActivitySDK extends BaseActivity implements PreviewCallback {
	/**
	 * Only the surface callbacks, changeCamera and finish-time teardown open or release mCamera,
	 * and each release is followed by nulling or reopening it.
	 */
	private SurfaceView mSurfaceView = null; 															// Plane of camera view
	private SurfaceHolder mSurfaceHolder = null;
	private Camera mCamera = null;
	/**
	 * 0 selects the back camera and 1 the front one, matching the values passed to
	 * KSUIUtil.openCamera, and it also picks the rotation sign in onPictureTaken.
	 */
	private int mCameraType = 0;																		// 当前摄像头Camera.CameraInfo.CAMERA_FACING_BACK

	private LinearLayout layoutWord;																	// 漂浮词语父容器
	private TextView textDesc;																			// 提示描述
	private TextView textAlert;																			// 提示倒计时
	private ImageView imageLight;																		// 白色扫描光线
	private ImageView imageOutside;																		// 外部蓝色圆圈
	private ImageView imageFlick;																		// 提示信息的指示灯
	private Animation readyAnim;																		// 准备
	/**
	 * Starting value written into textAlert on resume, camera switch and retake; the countdown
	 * reads the number back from that text each tick.
	 */
	private int readySeconds = 5;																		// 准备时间(秒)
	/**
	 * Parity picks the indicator colour: even shows green, odd shows white, and it grows by one
	 * per completed fade-in.
	 */
	private int flickTimes = 0;																			// 工作灯闪烁次数
	private MediaPlayer mMediaPlayer;
	/**
	 * The task scheduled in initView has an empty body, so the ticking countdown comes from the
	 * task that reTakePhoto creates.
	 */
	private TimerTask task;																				// 定时任务

	private KSDialogTakePhoto takePhotoDialog;															// 引导拍照对话框
	private AlertDialog alertDialog;																	// 返回确认对话框
	/**
	 * While true, the countdown task skips its tick without sending messages, so the displayed
	 * number freezes.
	 */
	private boolean isStop;																				// 是否停止定时器
	/**
	 * Set just before the upload and cleared by finish and by confirming back, so onFinish skips
	 * all UI work once the screen has been abandoned.
	 */
	private boolean inHttp;
	/**
	 * Written only by onSuccess and read in onFinish, where null produces the generic retry
	 * dialog.
	 */
	private JSONObject jsonObject;
	/**
	 * Both capture paths set this to the scan file before calling doAnalyse, which attaches it to
	 * the request only when it is non-empty.
	 */
	private String uploadPath;

	/**
	 * Handles the countdown on the main thread because the TimerTask runs on a timer thread and
	 * cannot touch views.
	 */
	private Handler handler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int what = msg.what;

			// Message 1 lowers the shown number by one. With readySeconds 5 the text goes 5, 4, 3,
			// 2, 1, and then the "准备分析" label instead of 0.
			if(what == 1) {
				int seconds = KSStringUtil.getInt(textAlert.getText()) - 1;
				if(seconds == 0) {
					textAlert.setText("准备分析");
				} else {
					textAlert.setText("" + seconds);
				}
				textAlert.startAnimation(readyAnim);
			} else if(what == 2) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();

				textAlert.setVisibility(View.INVISIBLE);
				textDesc.setText(R.string.desc_analyse);
				imageLight.setVisibility(View.INVISIBLE);
				startDescAnim();
				takePicture();
			}

			return false;
		}
	});

	/**
	 * 文字的渐变动画
	 */
	private void startDescAnim() {
		// Two one-second fades chain into each other as fade out, fade in, fade out, and so on.
		final AlphaAnimation aAnim1 = new AlphaAnimation(1, 0);
		final AlphaAnimation aAnim2 = new AlphaAnimation(0, 1);

		aAnim1.setDuration(1000);
		aAnim2.setDuration(1000);
		aAnim1.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The chain continues only while the description still shows desc_analyse, so
				// setting other text (reTakePhoto sets desc_takephoto) ends the pulsing after the
				// current fade.
				if(KSStringUtil.getString(textDesc.getText()).equals(getString(R.string.desc_analyse))) {
					textDesc.startAnimation(aAnim2);
				}
			}
		});
		aAnim2.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(KSStringUtil.getString(textDesc.getText()).equals(getString(R.string.desc_analyse))) {
					textDesc.startAnimation(aAnim1);
				}
			}
		});

		textDesc.startAnimation(aAnim1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The analytics event depends on the user. No user gives "try", help mode gives "help", a
		// user without a lastHisId gives "reg", and anyone else gives "again"; doBack uses the
		// same split.
		Map<String, Object> user = getUser_2();
		if(user == null) {
			umOnEvent("analyse_open_try");
		} else if(isHelp()) {
			umOnEvent("analyse_open_help");
		} else {
			String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
			if(KSStringUtil.isEmpty(lastHisId)) {
				umOnEvent("analyse_open_reg");
			} else {
				umOnEvent("analyse_open_again");
			}
		}

		KSUIUtil.hideStatusBar(this);
		setContentView(R.layout.activity_dotry_analyse);
		setTitle("扫描舌头");

		initView();																//初始化界面
		// Loads the native detector after the views exist, so the failure toast has a visible
		// screen behind it.
		initScanLib();
	}

	/**
	 * 重写finish方法，释放一些资源
	 */
	@Override
	public void finish() {
		// After the activity finishes, this tears down the dialog, the player and the timer task.
		// Clearing inHttp makes a pending upload's onFinish do nothing.
		super.finish();

		if(alertDialog != null) alertDialog.dismiss();
		if(mMediaPlayer != null) mMediaPlayer.stop();											//停止播放

		if(task != null) task.cancel();
		// Drops every queued message and runnable, including the delayed player creation and guide
		// dialog, so none of them runs after finish.
		handler.removeCallbacksAndMessages(null);
		if(mMediaPlayer != null) mMediaPlayer.release();
		mMediaPlayer = null;
		inHttp = false;
	}

	/**
	 * 停止动画并暂停倒计时
	 */
	@Override
	protected void onStop() {
		// Pausing here stops the countdown while the screen is hidden; onResume resets the count
		// and unpauses it only through the guide logic.
		stopAnim();
		isStop = true;
		super.onStop();
	}

	/**
	 * 重置倒计时，延迟显示拍照指导对话框
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Each resume restarts the count from readySeconds and keeps it paused until the guide
		// dialog is handled.
		textAlert.setText("" + readySeconds);
		isStop = true;

		// After one second, users who chose never to see the guide resume at once; otherwise the
		// guide opens, and its dismiss override clears isStop.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(takePhotoDialog == null || !takePhotoDialog.isShowing()) {
					boolean isNotShow = SharedPrefsSysUtil.getValue(context, "notshow_takephoto", false);
					if(isNotShow) {
						isStop = false;
					} else {
						takePhotoDialog.show();
					}
				}
			}
		}, 1000);
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		try {
			mSurfaceView = (SurfaceView)findViewById(R.id.surfaceView);						//初始化SurfaceView
			mSurfaceHolder = mSurfaceView.getHolder();										//获取SurfaceHolder对象
			mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
			// The camera's life follows the surface: it opens when the surface is created,
			// restarts when the surface changes and is released when the surface is destroyed.
			mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {						//实现SurfaceHolder.Callback接口
				/**
				 * 创建Surface
				 */
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					KSLog.print(TAG, "surfaceCreated mCamera:" + mCamera + " isStop:" + isStop);

					// Releases any camera still held before opening again, so the same device is
					// never opened twice.
					if(mCamera != null) {
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
					}
					mCamera = KSUIUtil.openCamera(mCameraType);								//调用打开摄像头(默认是后摄)
					// If the chosen camera cannot be opened, the switch button is hidden and the
					// back camera (type 0) is tried once more.
					if(mCamera == null) {
						ImageButton barItem = (ImageButton)findViewById(R.id.barItemRight1);//隐藏切换摄像头
						if(barItem != null) barItem.setVisibility(View.GONE);
						mCameraType = 0;
						mCamera = KSUIUtil.openCamera(mCameraType);							//再次打开摄像头(默认是后摄)
					}

					if(mCamera != null) {
						showPreview();
					}
				}

				/**
				 * 得到了改变
				 */
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					// Frame detection starts here rather than in surfaceCreated: this activity
					// becomes the preview callback only after the surface has its size.
					KSLog.print(TAG, "surfaceChanged isStop:" + isStop);

					try {
						mCamera.stopPreview();
						mCamera.startPreview();
						mCamera.reconnect();
						mCamera.setPreviewCallback(DotryAnalyseActivitySDK.this);
					} catch(Throwable e) {
						KSLog.printException("surfaceChanged出错", e);
					}
				}

				/**
				 * destroy释放资源
				 */
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					KSLog.print(TAG, "surfaceDestroyed isStop:" + isStop);

					// Removes the frame callback before stopping and releasing, so onPreviewFrame
					// is not called with a released camera.
					if(mCamera != null) {
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
					}
				}
			});

			layoutWord = (LinearLayout)findViewById(R.id.layoutWord);
			textDesc = (TextView)findViewById(R.id.textDesc);
			textAlert = (TextView)findViewById(R.id.textAlert);
			imageLight = (ImageView)findViewById(R.id.imageLight);
			imageOutside = (ImageView)findViewById(R.id.imageOutside);
			imageFlick = (ImageView)findViewById(R.id.imageFlick);
			// Plays on textAlert once per message-1 tick, giving the number its shrink effect.
			readyAnim = AnimationUtils.loadAnimation(context, R.anim.ks_countdown_big2small);

			imageLight.setVisibility(View.INVISIBLE);									//白光
			startWordAnim();															//词语飘动
			startFlickAnim();															//提示灯闪动
			startLightAnim();															//白光扫描

			// Dismissing the guide always clears isStop, whether it was opened on resume or from
			// the tip button.
			takePhotoDialog = new KSDialogTakePhoto(context) {							//初始化指导对话框
				@Override
				public void dismiss() {
					isStop = false;
					super.dismiss();
				}
			};

			task = new TimerTask() {													//初始化并启动定时器
				public void run() {
				}
			};
			KSStringUtil.getTimer().schedule(task, 2000, 1000);

			// The radar sound starts one second later and loops until message 2 or finish stops
			// it. Any failure is only logged, so the scan goes on without sound.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.reset();
						AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.sound_radar);
						mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.setLooping(true);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch(Exception e) {
						KSLog.printException("播放音频出错！", e);
					}
				}
			}, 1000);
		} catch(Exception e) {
			KSLog.printException("扫描舌头初始化界面失败", e);
		}
	}

	/**
	 * 词语漂浮动画
	 */
	private void startWordAnim() {
		// The five floating words are found by the tags "10" to "50"; stopAnim looks them up again
		// with the same tags.
		ImageView image1 = (ImageView)layoutWord.findViewWithTag("10");				//初始化漂字
		ImageView image2 = (ImageView)layoutWord.findViewWithTag("20");
		ImageView image3 = (ImageView)layoutWord.findViewWithTag("30");
		ImageView image4 = (ImageView)layoutWord.findViewWithTag("40");
		ImageView image5 = (ImageView)layoutWord.findViewWithTag("50");

		// Each word gets its own duration (4 to 14 seconds), so the words drift out of step with
		// one another.
		wordAnim(image1, 6000, -1, 1);
		wordAnim(image2, 10000, -1, 1);
		wordAnim(image3, 8000, -1, 1);
		wordAnim(image4, 14000, -1, 1);
		wordAnim(image5, 4000, -1, 1);
	}

	/**
	 * 词语漂浮动画(递归上下飘动)
	 * @param image
	 * @param duration
	 * @param from
	 * @param to
	 */
	private void wordAnim(final ImageView image, int duration, float from, float to) {
		// Moves the word from one own-height above its place (from = -1, RELATIVE_TO_SELF) down by
		// one full parent height (to = 1, RELATIVE_TO_PARENT).
		final TranslateAnimation iAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_PARENT, to);
		iAnim1.setDuration(duration);
		iAnim1.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restarting in onAnimationEnd loops the drift until stopAnim clears it.
				image.startAnimation(iAnim1);
			}
		});

		image.startAnimation(iAnim1);
	}

	/**
	 * 提示灯闪烁动画
	 */
	private void startFlickAnim() {
		// One blink is a 500 ms fade out followed by a 500 ms fade in, so a full cycle takes one
		// second.
		final AlphaAnimation aAnim1 = new AlphaAnimation(1, 0);
		final AlphaAnimation aAnim2 = new AlphaAnimation(0, 1);
		aAnim1.setDuration(500);
		aAnim2.setDuration(500);
		aAnim1.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageFlick.startAnimation(aAnim2);
			}
		});
		aAnim2.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The colour is chosen as each fade-in starts. flickTimes 0 gives green and 1
				// gives white, so the colours alternate on every blink.
				if(flickTimes % 2 == 0) {
					imageFlick.setBackgroundResource(R.drawable.analyse2_flick_green);
				} else {
					imageFlick.setBackgroundResource(R.drawable.analyse2_flick_white);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageFlick.startAnimation(aAnim1);
				flickTimes++;
			}
		});

		imageFlick.startAnimation(aAnim1);
	}

	/**
	 * 自上而下白色光移动动画(递归上下滚动)
	 */
	private void startLightAnim() {
		imageLight.setVisibility(View.VISIBLE);
		
		// Sweeps the light from one own-height above its place to 5% below it over 2.5 seconds.
		final TranslateAnimation iAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0.05f);
		iAnim.setDuration(2500);
		iAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The loop continues only while the light is visible, so hiding it in message 2
				// ends the sweep after the current pass.
				if(imageLight.getVisibility() == View.VISIBLE) {
					imageLight.startAnimation(iAnim);
				}
			}
		});

		imageLight.startAnimation(iAnim);
	}

	/**
	 * 初始化扫描库，并载入模板
	 */
	private void initScanLib() {
		// Both files are written to app data under "tongue", and the returned paths are handed to
		// the native init.
		String uriCascade = KSUIUtil.copyRawFileToData(context, R.raw.cascade_tondetect, "tongue", "cascade.xml");
		String uriTpl = KSUIUtil.copyRawFileToData(this, R.raw.tpl, "tongue", "tpl.jpg");
		int rect = TongueDetection.nativeInit(uriCascade, uriTpl);
		KSLog.print(TAG, "舌头扫描sdk初始化rect:" + rect);
		// Any non-zero return from nativeInit counts as failure. The screen still runs, and only a
		// long toast reports the problem.
		if(rect != 0) {
			KSToast.showToastLong(context, "舌头扫描sdk初始化失败!");
		}
	}

	/**
	 * 显示预览
	 */
	private void showPreview() {
		try {
			Parameters p = mCamera.getParameters();
			p.setFlashMode(Parameters.FLASH_MODE_OFF);
			// Android takes these values as frames per second times 1000, so this asks for 5 to 6
			// fps.
			p.setPreviewFpsRange(5000, 6000);												//每秒帧数乘以1000

			List<String> focusModes = p.getSupportedFocusModes();
			String focusMode = p.getFocusMode();
			KSLog.print(TAG, "摄像头对焦模式：" + focusModes);
			KSLog.print(TAG, "摄像头默认模式：" + focusMode);

			// Focus mode preference is continuous video, then auto, then infinity; if none is
			// supported, the camera's default stays.
			if(focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				p.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if(focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
				p.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			} else if(focusModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
				p.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
			}
			focusMode = p.getFocusMode();
			KSLog.print(TAG, "摄像头最终模式：" + focusMode);

			List<Size> pictureSizes = p.getSupportedPictureSizes();
			Size pictureSize = p.getPictureSize();
			for(Size size : pictureSizes) {
				KSLog.print(TAG, "摄像头图片大小：" + size.width + "x" + size.height);
			}
			KSLog.print(TAG, "摄像头默认图片大小：" + pictureSize.width + "x" + pictureSize.height);

			List<Size> previewSizes = p.getSupportedPreviewSizes();
			Size previewSize = p.getPreviewSize();
			for(Size size : previewSizes) {
				KSLog.print(TAG, "摄像头预览大小：" + size.width + "x" + size.height);
			}
			KSLog.print(TAG, "摄像头默认预览大小：" + previewSize.width + "x" + previewSize.height);

			// The same 1280x960 size is requested for preview and picture. onPreviewFrame reads
			// the real preview size back instead of assuming this one was applied.
			int width = 1280;																	//设置照片大小|预览大小
			int height = 960;
			p.setPreviewSize(width, height);
			p.setPictureSize(width, height);
			try {
				mCamera.setParameters(p);
			} catch(Exception e) {
				// 参数设置失败时忽略，沿用摄像头当前参数
			}

			mCamera.setPreviewDisplay(mSurfaceHolder);
			// A 90-degree turn shows the sensor image upright in portrait. The saved photo is
			// rotated separately in onPictureTaken.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		} catch(Exception e) {
			KSLog.printException("显示摄像头预览出错", e);
		}
	}

	@Override
	public void actionBarClick(View view) {
		switch(view.getId()) {
			case R.id.barItemRight2:														//提示信息对话框
				umOnEvent("analyse_clicktip");
				// Pauses the countdown while the guide is open; the guide's dismiss override
				// resumes it.
				isStop = true;
				takePhotoDialog.show();
				break;
			case R.id.barItemRight1:														//切换摄像头
				umOnEvent("analyse_clickchange");
				changeCamera();
				break;
			default:super.actionBarClick(view);
		}
	}

	/**
	 * 切换摄像头(后置/前置)
	 */
	private void changeCamera() {
		try {
			// A switch happens only while the count is non-zero, so it is skipped once the label
			// has replaced the number.
			int seconds = KSStringUtil.getInt(textAlert.getText());
			
			if(seconds != 0) {															//不在分析阶段才能切换
				isStop = true;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();													//停止原来摄像头的预览			
				mCamera.release();														//释放资源

				// Toggles between 0 and 1. If the other camera fails to open, mCamera stays null,
				// mCameraType keeps its old value and the countdown stays paused.
				if(mCameraType == 1) {
					mCamera = KSUIUtil.openCamera(0);
					if(mCamera != null) {
						mCameraType = 0;												//设置后置摄像头
					}
				} else if(mCameraType == 0) {
					mCamera = KSUIUtil.openCamera(1);
					if(mCamera != null) {
						mCameraType = 1;												//切换为前置摄像头
					}
				}

				// On success, the preview and the frame callback restart on the new camera, and
				// the countdown starts again from readySeconds.
				if(mCamera != null) {
					showPreview();
					mCamera.setPreviewCallback(DotryAnalyseActivitySDK.this);
					textAlert.setText("" + readySeconds);
					isStop = false;
				}
			}
		} catch(Exception e) {
			KSLog.printException("切换镜头出错", e);
		}
	}

	/**
	 * 拍照
	 */
	private void takePicture() {
		// With no camera there is nothing to take, so the countdown is restarted.
		if(mCamera == null) {
			reTakePhoto();
		} else {
			mCamera.takePicture(
					new ShutterCallback() {
						@Override
						public void onShutter() {
							try {
								mMediaPlayer.reset();
								AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.sound_ok1);
								mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								afd.close();
								mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mMediaPlayer.setLooping(false);
								mMediaPlayer.prepare();
								mMediaPlayer.start();
							} catch(Exception e) {
							}
						}
					},
					null,
					new PictureCallback() {
						@SuppressLint("SimpleDateFormat")
						@Override
						public void onPictureTaken(byte[] bytes, Camera camera) {
							// Logs the size actually used for the capture, which can differ from
							// the 1280x960 request if setParameters failed.
							Parameters p = mCamera.getParameters();
							Size pictureSize = p.getPictureSize();
							KSLog.print(TAG, "摄像头拍照时图片大小：" + pictureSize.width + "x" + pictureSize.height);
							KSLog.print(TAG, "摄像头拍照时数据大小：" + bytes.length);

							try {
								File tempFile = new File(KSFileUtil.getScanPathTemp());
								File realFile = new File(KSFileUtil.getScanPath());
								FileOutputStream fos = new FileOutputStream(tempFile);	//保存照片到本地
								try {
									fos.write(bytes);
								} finally {
									fos.close();
								}

								// The JPEG is written to a temp file first so it can be loaded
								// back at reduced size before rotating.
								Bitmap bitMap = KSUIUtil.revitionImageSize(tempFile.getAbsolutePath());
								Matrix matrix = new Matrix();
								// Rotates to match the 90-degree preview: -90 for the front camera
								// (type 1) and +90 for the back camera.
								if(mCameraType == 1) {
									matrix.postRotate(-90);
								} else {
									matrix.postRotate(90);
								}
								Bitmap rotaBitmap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, false);
								KSUIUtil.saveJpeg(rotaBitmap, realFile.getAbsolutePath());

								// Only the rotated copy at the scan path stays on disk and becomes
								// uploadPath; if any step throws, the countdown restarts.
								tempFile.delete();
								uploadPath = realFile.getAbsolutePath();
								doAnalyse(rotaBitmap);
							} catch (Exception e) {
								KSLog.printException("保存图片出错", e);
								reTakePhoto();
							}
						}
					});
		}
	}

	/**
	 * 分析图片
	 * @param rotaBitmap
	 */
	private void doAnalyse(Bitmap rotaBitmap) {
		RequestParams params = new RequestParams();
		params.put("gender", KSStringUtil.getString(getAppData("gender")));
		params.put("birthday", KSStringUtil.getString(getAppData("birthday")));
		params.put("height", KSStringUtil.getString(getAppData("height")));
		params.put("weight", KSStringUtil.getString(getAppData("weight")));
		// Help mode comes from the data map that BaseActivity supplies, and a missing map means
		// not help.
		boolean isHelp = (data != null && KSStringUtil.getBoolean(data.get("isHelp")));

		// A logged-in user in help mode sends examType "2", a logged-in user otherwise sends
		// userId, and no login sends examType "1".
		String userId = LocalFileImpl.getInstance().getLoginUserId(context);
		if(KSStringUtil.isNotEmpty(userId)) {
			if(isHelp) {
				params.put("examType", "2");
			} else {
				params.put("userId", userId);
			}
		} else {
			params.put("examType", "1");
		}

		if(KSStringUtil.isNotEmpty(uploadPath)) {
			KSHttp.addFile(params, uploadPath);
		}

		// Set before posting so onFinish can tell whether the screen was abandoned while the
		// request was in flight.
		inHttp = true;
		KSHttp.post("/tongue/scanimg.htm", params, new JsonHttpResponseHandler() {			//异步提交
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject object) {
				super.onSuccess(statusCode, headers, object);
				jsonObject = object;
			}

			@Override
			public void onFinish() {
				// The loopj library calls onFinish after success and after failure alike, so all
				// result handling is kept here.
				super.onFinish();
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							KSFileUtil.deleteScanFile();
							KSFileUtil.deleteUploadFile();
						}
					}).start();
					
					// Scan and upload files are deleted on a worker thread whether or not the
					// screen is still active; the UI steps below run only while inHttp is still
					// true.
					if(inHttp) {																			//已经停止Http不再回调
						stopAnim();
						inHttp = false;
						KSLog.print(TAG, "HTTP onFinish jsonObject:" + jsonObject);

						// Without a stored JSON body, a generic error dialog is shown, and
						// confirming it restarts the countdown.
						if(jsonObject == null) {
							Builder builder = new Builder(context);
							builder.setTitle(R.string.comm_kstip);
							builder.setMessage("叮叮开了点小差，请再试一次");
							builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									reTakePhoto();													//错误提示
								}
							});

							builder.create().show();
						} else {
							Map<String, Object> map = KSJson.toMap(jsonObject);

							//8为扫描成功，其余均为失败
							if(KSStringUtil.getInt(map.get("statusCode")) == 8) {
								// A statusCode of 8 leads to counting which of the four regions
								// (TIP, MIDDLE, SIDE, ROOT) came back.
								Map<String, Object> result = (Map<String, Object>)map.get("result");
								int scans = 0;
								//扫描成功的图区
								Map<String, Object> tipResult = (Map<String, Object>)result.get("TIP");
								if(tipResult != null) scans++;
								Map<String, Object> middleResult = (Map<String, Object>)result.get("MIDDLE");
								if(middleResult != null) scans++;
								Map<String, Object> sideResult = (Map<String, Object>)result.get("SIDE");
								if(sideResult != null) scans++;
								Map<String, Object> rootResult = (Map<String, Object>)result.get("ROOT");
								if(rootResult != null) scans++;

								KSLog.print(TAG, "舌头扫描结果 scans：" + scans);

								// At least two regions are needed. For example, TIP and MIDDLE
								// alone give scans = 2 and go on, while ROOT alone gives 1 and
								// asks for a wider mouth and a retake.
								if(scans < 2) {
									Builder builder = new Builder(context);
									builder.setTitle(R.string.comm_kstip);
									builder.setMessage("哎呀！别害羞，嘴巴再张大点，舌头再伸长点哟\\(^o^)/");
									builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											reTakePhoto();									//错误提示
										}
									});

									builder.create().show();
								} else {
									// The scan screen finishes before the next one opens, and the
									// isHelp flag is copied into the result map passed along.
									finish();
									int status = KSStringUtil.getInt(result.get("status"));
									if(data != null) result.put("isHelp", data.get("isHelp"));
									// Status 3 goes straight to the result screen; any other
									// status goes to the question screen first.
									if(status == 3) {
										openActivity(context, result, DotryResultActivity.class);
									} else {
										openActivity(context, result, DotryAskQuestionActivity.class);
									}
								}
							} else {
								Builder builder = new Builder(context);
								builder.setTitle(R.string.comm_kstip);
								builder.setMessage(KSStringUtil.getString(map.get("msg")));
								builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										reTakePhoto();										//错误提示
									}
								});

								builder.create().show();
							}
						}
					}
				} catch(Exception e) {
					KSLog.printException("扫描分析出错", e);
				}
			}
		});
	}

	/**
	 * 重新拍照
	 */
	private void reTakePhoto() {
		// Puts the screen back in its capture state with a full count, the capture hint, the
		// sweeping light and a live preview.
		textAlert.setText("" + readySeconds);
		textAlert.setVisibility(View.VISIBLE);
		textDesc.setText(R.string.desc_takephoto);
		startLightAnim();
		if(mCamera != null) mCamera.startPreview();
		
		// Each tick sends message 1 while the count is running. When getInt of the text gives 0,
		// it sends message 2 once and cancels itself, so only one picture is taken.
		task = new TimerTask() {													//初始化并启动定时器
			public void run() {
				if(!isStop) {
					int seconds = KSStringUtil.getInt(textAlert.getText());
					if(seconds == 0) {
						handler.sendEmptyMessage(2);
						this.cancel();
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}
		};
		// The first tick comes after one second, and then one arrives every second.
		KSStringUtil.getTimer().schedule(task, 1000, 1000);
	}

	/**
	 * 外圈rotate
	 */
	private void startCircleAnim() {
		// Spins the outer circle once every two seconds at constant speed, repeating until
		// stopAnim clears it.
		RotateAnimation mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnim.setDuration(2000);
		mAnim.setRepeatCount(-1);
		mAnim.setRepeatMode(Animation.RESTART);
		mAnim.setStartTime(-1);
		mAnim.setInterpolator(new LinearInterpolator());
		imageOutside.startAnimation(mAnim);
	}

	/**
	 * 停止动画
	 */
	private void stopAnim() {
		// Clears every looping animation at once; the light and words restart only when their
		// start methods are called again.
		imageLight.clearAnimation();
		imageOutside.clearAnimation();
		imageFlick.clearAnimation();

		ImageView image1 = (ImageView)layoutWord.findViewWithTag("10");
		ImageView image2 = (ImageView)layoutWord.findViewWithTag("20");
		ImageView image3 = (ImageView)layoutWord.findViewWithTag("30");
		ImageView image4 = (ImageView)layoutWord.findViewWithTag("40");
		ImageView image5 = (ImageView)layoutWord.findViewWithTag("50");

		image1.clearAnimation();
		image2.clearAnimation();
		image3.clearAnimation();
		image4.clearAnimation();
		image5.clearAnimation();
	};

	@Override
	public void doBack() {
		// Pauses the countdown behind the confirm dialog, and any dismissal of that dialog resumes
		// it.
		isStop = true;
		Builder builder = newConfirmDialog("是否放弃本次分析？");
		builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> user = getUser_2();
				if(user == null) {
					umOnEvent("analyse_clickback_try");
				} else if(isHelp()) {
					umOnEvent("analyse_clickback_help");
				} else {
					String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
					if(KSStringUtil.isEmpty(lastHisId)) {
						umOnEvent("analyse_clickback_reg");
					} else {
						umOnEvent("analyse_clickback_again");
					}
				}
				// Clearing inHttp before finishing makes an upload still in progress skip its
				// dialogs and navigation.
				inHttp = false;
				finish();
			}
		});
		alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isStop = false;
			}
		});
		alertDialog.show();
	}

	/**
	 * 返回的yuv数据格式为NV21，NV21以4:2:0来存储yuv数据，而且时先存储所有的y数据，再存储交错的u,v数据
	 */
	private int flag = 0;			//预览帧计数
	/**
	 * Ten positives in a row are needed, and a single negative frame resets this to 0.
	 */
	private int successTime = 0;	//连续识别成功次数
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		try {
			// The counter wraps once it passes 1000. Every tenth frame is analysed, so at 5 to 6
			// fps a check runs about every two seconds.
			if(flag++ > 1000) flag = 0;
			if(flag % 10 == 0)
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						File realFile = new File(KSFileUtil.getScanPath());
						// Reads the live preview size; NV21 needs height * 3 / 2 rows of width
						// bytes.
						int height = mCamera.getParameters().getPreviewSize().height;
						int width = mCamera.getParameters().getPreviewSize().width;
						
						Mat rgb = new Mat();
						// For 1280x960, the Mat has 1440 rows by 1280 columns, which holds the
						// 1,843,200 bytes of the Y plane plus the interleaved UV plane.
						Mat mYuvFrameData = new Mat(height / 2 + height, width, CvType.CV_8UC1);
						mYuvFrameData.put(0, 0, data);
						Imgproc.cvtColor(mYuvFrameData, rgb, Imgproc.COLOR_YUV2BGR_NV21, 4);	//NV21转4通道图
						// Crops 100 rows from the top and bottom and 200 columns from each side. A
						// 960x1280 frame becomes 760x880 before detection.
						rgb.adjustROI(-100, -100, -200, -200);

						// The crop is rotated by -90 natively, with the scan path given. The long
						// it returns is the input to nativeTonDetect.
						long newrgb = TongueDetection.nativeRotate(rgb.getNativeObjAddr(), -90, realFile.getAbsolutePath());
						long result = TongueDetection.nativeTonDetect(newrgb);
						rgb.release();
						mYuvFrameData.release();
						KSLog.print(TAG, "舌头扫描sdk结果result:" + result + "  successTime:" + successTime);
						// Frames are checked on separate threads, so the streak counter is updated
						// under the activity's lock.
						synchronized(DotryAnalyseActivitySDK.this) {
						if(result > 0) {
							successTime++;
						} else {
							successTime = 0;				//一旦中间一次扫描不够,便从0开始计算
						}
						
						// After ten straight hits, the callback is removed so no more frames are
						// analysed, the confirmation sound plays, and the scan path is uploaded.
						if(successTime >= 10) {
							mCamera.setPreviewCallback(null);
							successTime = 0;
							mMediaPlayer.reset();
							AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.sound_ok1);
							mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mMediaPlayer.setLooping(false);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
							// uploadPath is set before the upload is posted to the main thread,
							// where doAnalyse reads it.
							uploadPath = realFile.getAbsolutePath();
							handler.post(new Runnable() {
								@Override
								public void run() {
									doAnalyse(null);
								}
							});
						}
						}
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
		}
	}
}
