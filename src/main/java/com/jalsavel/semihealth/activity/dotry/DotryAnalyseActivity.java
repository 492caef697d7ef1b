/*
 * Runs a live tongue scan with the camera, then uploads one photo and opens a result screen that
 * depends on the server reply. onPreviewFrame samples preview frames and hands each chosen frame
 * to doTongueDetection on a new thread. That method runs the native detector, counts passing
 * frames in successTime, and posts progress (what 2) and detector codes (what 3) to the shared
 * handler. When successTime reaches totalScan it removes the frame callback and takes a picture;
 * the picture callback saves and processes the JPEG, then sends what 1 so the handler calls
 * doAnalyse. The inHttp flag marks an upload in flight: it blocks camera switching and callback
 * hookup, and a reply is ignored once the flag is cleared. Temporary scan and upload files are
 * deleted on background threads at creation, after a reply and on finish.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dingning.tongue.TongueDetection;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.other.DotryAgeResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryHanreResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiAskOneActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryXueyeResultActivity;
import com.jalsavel.semihealth.customui.CameraPreview;
import com.jalsavel.semihealth.customui.KSDialogTakePhoto;
import com.jalsavel.semihealth.customui.ResizableCameraPreview;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 体检-舌苔检查
 */
@SuppressWarnings("deprecation")
public class DotryAnalyseActivity extends BaseActivity implements PreviewCallback {

    /**
     * When false, every deleteScanFile and deleteUploadFile call in this class is skipped and the
     * temporary files stay on disk.
     */
    private static final boolean DELETE_FILE = true;

    private ResizableCameraPreview cameraPreview;
    private RelativeLayout layoutParent;
    private TextView textDesc;
    private TextView textPercent;
    private ImageView imageLight;
    private ImageView imageOutside;
    private AlertDialog alertDialog;
    /**
     * Each key is a raw resource id and each value is the sound id that SoundPool.load returned,
     * so playMedia can be called with a resource id.
     */
    private SoundPool soundPool; //声音池
    private HashMap<Integer, Integer> soundPoolMap; //声音池中的声音MapID

    /**
     * Passed to ResizableCameraPreview, and it also picks which side of the frame is cropped and
     * the sign of the rotation in doTongueDetection and in the picture callback.
     */
    private int mCameraType = 1; //0：后置摄像头  1：前置摄像头
    /**
     * Counts preview frames while no dialog is showing, and wraps back to 0 after passing 1000. A
     * frame is analysed only when flag is a multiple of speed.
     */
    private int flag = 0;
    /**
     * Number of analysed frames whose detector result was non-negative. It resets to 0 while
     * either dialog is visible, on reTakePhoto, and once it reaches totalScan.
     */
    private int successTime = 0;
    /**
     * Successes needed before a photo is taken. Progress is successTime*100/3 rounded: 1 gives 33
     * and 2 gives 67 (66.67 rounded up). 3 gives 100, which is shown as 99 until the shutter posts
     * 100.
     */
    private float totalScan = 3f;
    /**
     * Read from the typeId entry of data, or 0 when data is null. It is sent as the hisType
     * parameter and decides where a successful result is saved and which screen opens.
     */
    private int hisType; //第几项检测 0：舌苔  1：寒热  2：血液  3：体质  4：年龄
    private JSONObject jsonObject;
    /**
     * Time in seconds of the last voice alert, shared by the tongue alert (at most one per 5 s)
     * and the light alert (at most one per 3 s). Setting it in initView delays the first alert as
     * well.
     */
    private long alertTime = 0;
    /**
     * Set by the picture callback before what 1 is sent. When it is empty, doAnalyse posts without
     * a file attached.
     */
    private String uploadPath;
    /**
     * True from just before the POST until a reply is handled or the user leaves. While it is
     * true, createCameraPreview does not reattach the frame callback and changeCamera does
     * nothing.
     */
    private boolean inHttp;
    private KSDialogTakePhoto takePhotoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the four profile values back into app data, because doAnalyse reads them from there
        // when it builds the upload parameters.
        if (savedInstanceState != null) {
            putAppData("gender", savedInstanceState.getString("gender"));
            putAppData("birthday", savedInstanceState.getString("birthday"));
            putAppData("height", savedInstanceState.getString("height"));
            putAppData("weight", savedInstanceState.getString("weight"));
        }
        // Picks the analytics event from the user state: no user map gives try, help mode gives
        // help, a user with no lastHisId gives reg, and any other user gives again. doBack repeats
        // the same branching.
        Map<String, Object> user = this.getUser_2();
        if (user == null) {
            this.umOnEvent("analyse_open_try");
        } else {
            if (this.isHelp()) {
                this.umOnEvent("analyse_open_help");
            } else {
                String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
                if (KSStringUtil.isEmpty(lastHisId)) {
                    this.umOnEvent("analyse_open_reg");
                } else {
                    this.umOnEvent("analyse_open_again");
                }
            }
        }
        if (data == null) {
            hisType = 0;
        } else {
            hisType = KSStringUtil.getInt(data.get("typeId"));
        }
        // Help mode starts on the rear camera (0) instead of the front camera.
        if (this.isHelp()) {
            mCameraType = 0;
        }
        KSUIUtil.hideStatusBar(this); //隐藏状态栏
        // Keeps the screen on for the whole scan, because the user holds still in front of the
        // camera.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_dotry_analyse);
        this.setTitle("扫描舌头");
        initView();
        // The native detector has to be initialised before any frame reaches it. Frames only
        // arrive after onResume attaches the callback 2 s after the preview is built.
        initScanLib();
        // Removes files left by an earlier scan, off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DELETE_FILE) {
                    KSFileUtil.deleteScanFile();
                    KSFileUtil.deleteUploadFile();
                }
            }
        }).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("gender", KSStringUtil.getString(getAppData("gender")));
        outState.putString("birthday", KSStringUtil.getString(getAppData("birthday")));
        outState.putString("height", KSStringUtil.getString(getAppData("height")));
        outState.putString("weight", KSStringUtil.getString(getAppData("weight")));
    }

    @Override
    public void finish() {
        // After finishing, dismisses the back-confirmation dialog and clears inHttp so a late
        // server reply opens no screen. It then deletes the temporary files in the background.
        super.finish();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        this.inHttp = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DELETE_FILE) {
                    KSFileUtil.deleteScanFile();
                    KSFileUtil.deleteUploadFile();
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        // The preview is detached and stopped whenever the activity stops, so every onResume
        // builds a fresh one through createCameraPreview.
        stopAnim();
        if (cameraPreview != null) {
            layoutParent.removeView(cameraPreview);
            cameraPreview.stop();
            cameraPreview = null;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.createCameraPreview();
        // One second after resume, shows the shooting tips dialog when it is not already showing,
        // unless the notshow_takephoto preference is true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (takePhotoDialog == null || !takePhotoDialog.isShowing()) {
                    boolean isNotShow = SharedPrefsSysUtil.getValue(context, "notshow_takephoto", false);
                    if (isNotShow) return;
                    takePhotoDialog.show();
                }
            }
        }, 1000);
    }

    @SuppressLint("UseSparseArrays")
    private void initView() {
        try {
            alertTime = new Date().getTime() / 1000;
            // Up to 4 sounds can play at once, on the music stream.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            soundPoolMap = new HashMap<Integer, Integer>();
            soundPoolMap.put(R.raw.sound_alert_light, soundPool.load(context, R.raw.sound_alert_light, 1));
            soundPoolMap.put(R.raw.sound_alert_tongue, soundPool.load(context, R.raw.sound_alert_tongue, 1));
            soundPoolMap.put(R.raw.sound_alert_error, soundPool.load(context, R.raw.sound_alert_error, 1));
            // The radar key actually loads sound_1, so playMedia(R.raw.sound_radar) plays that
            // clip.
            soundPoolMap.put(R.raw.sound_radar, soundPool.load(context, R.raw.sound_1, 1));
            soundPoolMap.put(R.raw.sound_ok1, soundPool.load(context, R.raw.sound_ok1, 1));

            layoutParent = (RelativeLayout) this.findViewById(R.id.layoutParent);
            textDesc = (TextView) this.findViewById(R.id.textDesc);
            textPercent = (TextView) this.findViewById(R.id.textPercent);
            imageLight = (ImageView) this.findViewById(R.id.imageLight);
            imageOutside = (ImageView) this.findViewById(R.id.imageOutside);
            // The rotating ring stays hidden during scanning; startCircleAnim shows it once the
            // photo is taken.
            imageOutside.setVisibility(View.GONE);

            this.startDescAnim();
            this.startLightAnim();

            // When getTip returns non-empty text, for example an error set by show(String),
            // closing the dialog restarts the scan through reTakePhoto. Otherwise the running
            // preview simply continues.
            takePhotoDialog = new KSDialogTakePhoto(context) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    String tip = takePhotoDialog.getTip();
                    if (!KSStringUtil.isEmpty(tip)) {
                        reTakePhoto();
                    }
                }
            };

            textPercent.setText("0%");
        } catch (Exception e) {
            KSLog.printException("扫描舌头初始化界面失败", e);
        }
    }

    private void createCameraPreview() {
        // The preview is inserted at index 0 so it sits beneath the overlay views in layoutParent.
        cameraPreview = new ResizableCameraPreview(this, mCameraType, CameraPreview.LayoutMode.FitToParent, false);
        LayoutParams previewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParent.addView(cameraPreview, 0, previewLayoutParams);
        if (!inHttp) {
            // The frame callback is attached after 2 s, and only when no upload is in flight. This
            // stops a rebuilt preview from starting a second capture while a reply is pending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraPreview != null) {
                        if (DotryAnalyseActivity.this != null) {
                            cameraPreview.setPreviewCallback(DotryAnalyseActivity.this);
                        }
                    }
                }
            }, 2000);
            // Clearing curTime makes the first frame after a rebuild use the default speed of 10.
            this.curTime = 0;
        }
    }

    private void initScanLib() {
        // Copies the cascade and template resources into app data files and passes their paths to
        // nativeInit.
        String uriCascade = KSUIUtil.copyRawFileToData(context, R.raw.cascade_tondetect, "tongue", "cascade.xml");
        String uriTpl = KSUIUtil.copyRawFileToData(this, R.raw.tpl, "tongue", "tpl.jpg");
        int rect = TongueDetection.nativeInit(uriCascade, uriTpl);
        KSLog.print(TAG, "舌头扫描sdk初始化rect:" + rect);
        // Any non-zero return is treated as a failed init and shown as a long toast; the screen
        // still continues to scan.
        if (rect != 0) {
            KSToast.showToastLong(context, "舌头扫描sdk初始化失败!");
        }
    }

    @Override
    public void actionBarClick(View view) {
        // barItemRight1 switches the camera, barItemRight2 reopens the tips dialog, and every
        // other id goes to the base class.
        switch (view.getId()) {
            case R.id.barItemRight1:
                this.umOnEvent("analyse_clickchange");
                this.changeCamera();
                break;
            case R.id.barItemRight2:
                this.umOnEvent("analyse_clicktip");
                takePhotoDialog.show();
                break;
            default:
                super.actionBarClick(view);
                break;
        }
    }

    //转换镜头
    private void changeCamera() {
        // Ignored during an upload. Otherwise the camera type toggles between 0 and 1 and the
        // preview is rebuilt, which reattaches the frame callback after 2 s.
        if (!this.inHttp) {
            if (mCameraType == 1) {//前置摄像头
                mCameraType = 0;
            } else if (mCameraType == 0) {//后置摄像头
                mCameraType = 1;
            }
            layoutParent.removeView(cameraPreview);
            cameraPreview.stop();
            this.createCameraPreview();
        }
    }

    private void doAnalyse() {
        // With no network, shows a notice, and dismissing it closes the scanner; nothing is
        // uploaded.
        if (!KSUIUtil.isNetworkConnected(context)) {
            Builder builder = new Builder(context);
            builder.setTitle(R.string.comm_kstip);
            builder.setMessage("网络信号不给力，建议重新设置网络");
            builder.setPositiveButton(R.string.comm_confirm, null);
            AlertDialog alert = builder.create();
            alert.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    DotryAnalyseActivity.this.finish();
                }
            });
            alert.show();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the scan file is deleted here, because the upload file at uploadPath is
                    // attached to this request.
                    if (DELETE_FILE) {
                        KSFileUtil.deleteScanFile();
                    }
                }
            }).start();

            RequestParams params = new RequestParams();
            params.put("gender", KSStringUtil.getString(getAppData("gender")));
            params.put("birthday", KSStringUtil.getString(getAppData("birthday")));
            params.put("height", KSStringUtil.getString(getAppData("height")));
            params.put("weight", KSStringUtil.getString(getAppData("weight")));
            params.put("hisType", hisType + "");

            // A logged-in user sends userId and the examType from data; an anonymous user always
            // sends examType 1.
            String userId = LocalFileImpl.getInstance().getLoginUserId(context);
            if (KSStringUtil.isNotEmpty(userId)) {
                params.put("userId", userId);
                if (data != null) {
                    params.put("examType", KSStringUtil.getString(data.get("examType")));
                }
            } else {
                params.put("examType", "1");
            }

            if (KSStringUtil.isNotEmpty(uploadPath)) {
                KSHttp.addFile(params, uploadPath);
            }

            // Set before the POST because both reply handlers act only while it is true.
            inHttp = true;
            KSHttp.post("/tongue2/scanimg.htm", params, new JsonHttpResponseHandler() {
                public void onSuccess(int status, Header[] headers, JSONObject object) {
                    super.onSuccess(status, headers, object);
                    jsonObject = object;
                    KSLog.print(TAG, "体检过程==扫描舌头 object:" + object);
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
                        // A reply that arrives after finish or a confirmed back press finds inHttp
                        // false and is dropped.
                        if (inHttp) {
                            stopAnim();
                            inHttp = false;
                            if (jsonObject == null) {
                                takePhotoDialog.show("抱歉，扫描图片不符合规范");
                            } else {
                                Map<String, Object> map = KSJson.toMap(jsonObject);
                                KSLog.print(TAG, "体检过程==扫描舌头 map:" + map);
                                // Status code 8 counts as success; its result sub-map is saved
                                // locally and passed to the next screen.
                                if (KSStringUtil.getInt(map.get("statusCode")) == 8) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> result = (Map<String, Object>) map.get("result");
                                    // In help mode, examType 3 is saved in the father slot, 4 in
                                    // the mother slot, and any other value in the other slot. The
                                    // result is tagged with isHelp and examType before the help
                                    // result screen opens.
                                    if (DotryAnalyseActivity.this.isHelp()) {
                                        int helpType = KSStringUtil.getInt(data.get("examType"));
                                        switch (helpType) {
                                            case 3:
                                                LocalFileImpl.getInstance().saveLastResultFather(context, result);
                                                break;
                                            case 4:
                                                LocalFileImpl.getInstance().saveLastResultMother(context, result);
                                                break;
                                            default:
                                                LocalFileImpl.getInstance().saveLastResultOther(context, result);
                                                break;
                                        }
                                        result.put("isHelp", true);
                                        result.put("examType", helpType);
                                        KSUIUtil.sendBroadcast(context, "helpsuccess", null);
                                        SharedPrefsSysUtil.putValue(context, "isScan", true);//表示他已经扫描过舌头了
                                        openActivity(context, result, DotryResultHelpActivity.class);
                                    } else {
                                        // For a user's own test, hisType picks the storage slot
                                        // and the next screen, and only the tongue test (0) sets
                                        // isScan. A hisType outside 0 to 4 saves nothing and opens
                                        // nothing, but still broadcasts and finishes.
                                        if (hisType == 0) {
                                            LocalFileImpl.getInstance().saveLastResult(context, result);
                                            SharedPrefsSysUtil.putValue(context, "isScan", true);//表示他已经扫描过舌头了
                                            openActivity(context, result, DotryResultActivity.class);
                                        } else if (hisType == 1) {
                                            LocalFileImpl.getInstance().saveLastResultHanre(context, result);
                                            openActivity(context, result, DotryHanreResultActivity.class);
                                        } else if (hisType == 2) {
                                            LocalFileImpl.getInstance().saveLastResultXueye(context, result);
                                            openActivity(context, result, DotryXueyeResultActivity.class);
                                        } else if (hisType == 3) {
                                            LocalFileImpl.getInstance().saveLastResultTizhi(context, result);
                                            openActivity(context, result, DotryTizhiAskOneActivity.class);
                                        } else if (hisType == 4) {
                                            LocalFileImpl.getInstance().saveLastResultAge(context, result);
                                            openActivity(context, result, DotryAgeResultActivity.class);
                                        }
                                        KSUIUtil.sendBroadcast(context, "main_testsuccess", null);
                                    }
                                    // The scanner closes after the next screen is opened, so
                                    // pressing back from the results does not return to the
                                    // camera.
                                    finish();
                                } else {
                                    // The server's msg becomes the dialog tip, so dismissing the
                                    // dialog restarts the scan through the dismiss override.
                                    takePhotoDialog.show(KSStringUtil.getString(map.get("msg")));
                                    playMedia(R.raw.sound_alert_error, false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        KSLog.printException("扫描分析出错", e);
                    }
                }

                // A reply that is not JSON comes here; it is handled as a failed upload.
                public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
                    super.onFailure(status, headers, response, throwable);
                    onFailure(status, headers, throwable, (JSONObject) null);
                }

                // A failed upload stops the analysing state; closing the tip retakes the photo.
                public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject object) {
                    super.onFailure(status, headers, throwable, object);
                    KSLog.printException("扫描上传失败", throwable);
                    if (inHttp) {
                        stopAnim();
                        inHttp = false;
                        takePhotoDialog.show("目测小叮偷懒中，稍后再试试吧...");
                    }
                }
            });
        }
    }

    private void reTakePhoto() {
        // Puts the overlay back into its scanning state and clears both counters so progress
        // starts again at 0%.
        imageOutside.setVisibility(View.GONE);
        imageLight.setVisibility(View.VISIBLE);
        startLightAnim();
        textDesc.setText(R.string.desc_takephoto);
        textPercent.setText("0%");
        flag = 0;
        successTime = 0;

        // Rebuilding the preview reattaches the frame callback after 2 s, which the earlier
        // capture had removed.
        layoutParent.removeView(cameraPreview);
        cameraPreview.stop();
        this.createCameraPreview();
    }

    private void startDescAnim() {
        // Two 1.5 s fades start each other from their end listeners, so the hint text pulses with
        // no end. stopAnim does not clear this animation.
        final AlphaAnimation aAnim1 = new AlphaAnimation(1.0f, 0.0f);
        final AlphaAnimation aAnim2 = new AlphaAnimation(0.0f, 1.0f);
        aAnim1.setDuration(1500);
        aAnim2.setDuration(1500);
        aAnim1.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                textDesc.startAnimation(aAnim2);
            }
        });
        aAnim2.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                textDesc.startAnimation(aAnim1);
            }
        });
        textDesc.startAnimation(aAnim1);
    }

    private void startCircleAnim() {
        // Swaps the sweeping light for the outer ring, which turns once per second at a constant
        // rate until stopAnim clears it.
        imageLight.clearAnimation();
        imageLight.setVisibility(View.GONE);
        imageOutside.setVisibility(View.VISIBLE);
        RotateAnimation mAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnim.setDuration(1000);
        mAnim.setRepeatCount(Animation.INFINITE);
        mAnim.setRepeatMode(Animation.RESTART);
        mAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
        mAnim.setInterpolator(new LinearInterpolator());
        imageOutside.startAnimation(mAnim);
    }

    private void startLightAnim() {
        TranslateAnimation iAnim;
        // The light moves from one full height above its position down to 0.3 of its height below,
        // taking 2.5 s per pass and restarting each time.
        iAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.3f);
        iAnim.setDuration(2500);
        iAnim.setRepeatCount(Animation.INFINITE);
        iAnim.setRepeatMode(Animation.RESTART);
        imageLight.startAnimation(iAnim);
    }

    private void stopAnim() {
        imageLight.clearAnimation();
        imageOutside.clearAnimation();
    }

    private void playMedia(int resId, boolean isLoop) {
        try {
            // Plays the clip once at full volume on both channels, priority 0, normal rate; isLoop
            // is not read. A resource id that is not in soundPoolMap fails on unboxing, and the
            // error is only logged.
            soundPool.play(soundPoolMap.get(resId), 1, 1, 0, 0, 1);
        } catch (Exception e) {
            KSLog.printException("播放音频出错！", e);
        }
    }

    @Override
    public void doBack() {
        // Confirming logs an analytics event by the same user-state branching as onCreate, clears
        // inHttp so a pending reply is ignored, and finishes.
        Builder builder = this.newConfirmDialog("是否放弃本次分析？");
        builder.setPositiveButton(R.string.comm_confirm, new OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Map<String, Object> user = DotryAnalyseActivity.this.getUser_2();
                if (user == null) {
                    DotryAnalyseActivity.this.umOnEvent("analyse_clickback_try");
                } else {
                    if (DotryAnalyseActivity.this.isHelp()) {
                        DotryAnalyseActivity.this.umOnEvent("analyse_clickback_help");
                    } else {
                        String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
                        if (KSStringUtil.isEmpty(lastHisId)) {
                            DotryAnalyseActivity.this.umOnEvent("analyse_clickback_reg");
                        } else {
                            DotryAnalyseActivity.this.umOnEvent("analyse_clickback_again");
                        }
                    }
                }
                DotryAnalyseActivity.this.inHttp = false;
                finish();
            }
        });
        // The dialog is kept in alertDialog so finish can dismiss it and onPreviewFrame pauses
        // counting while it is visible.
        alertDialog = builder.create();
        alertDialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
            }
        });
        alertDialog.show();
    }

    /**
     * Time in ms of the previous frame, used to measure frame gaps; createCameraPreview resets it
     * to 0.
     */
    private long curTime;
    /**
     * Sampling interval in frames. With 10, the frames where flag is 10, 20, 30 and so on are
     * analysed.
     */
    private int speed = 10;

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {

        // When curTime is non-zero, the gap between frames sets the interval: over 150 ms analyses
        // every 2nd frame, over 100 ms every 6th, and otherwise every 10th.
        if (curTime != 0) {
            long time = new Date().getTime();
            long subTime = time - curTime;
            curTime = time;
            KSLog.print(TAG, "舌头扫描sdk结果subTime:" + subTime);
            if (subTime > 150) {
                speed = 2;
            } else if (subTime > 100) {
                speed = 6;
            } else {
                speed = 10;
            }
        } else {
            speed = 10;
        }

        // While either dialog is visible, no frame is analysed and successTime returns to 0, so
        // every counted success falls between dialogs.
        if (takePhotoDialog != null && takePhotoDialog.isShowing()) {
            successTime = 0;
        } else if (alertDialog != null && alertDialog.isShowing()) {
            successTime = 0;
        } else {
            // flag++ compares the old value, so flag climbs to 1001 before it returns to 0, and
            // the frame at 0 is then sampled because 0 % speed is 0.
            if (flag++ > 1000) {
                flag = 0;
            }

            if (flag % speed == 0) {
                String focusMode = camera.getParameters().getFocusMode();
                // Autofocus fires only on sampled frames that are also multiples of 50, and only
                // in auto or macro mode. With speed 10 that is every 50th frame; with speed 6 it
                // is every 150th.
                if (flag % 50 == 0 && (focusMode.equals(Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Parameters.FOCUS_MODE_MACRO))) {
                    camera.autoFocus(null);
                }
                // Each sampled frame is analysed on a new thread so the camera callback returns at
                // once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doTongueDetection(data, camera);
                    }
                }).start();
            }
        }
    }

    private void doTongueDetection(final byte[] data, final Camera camera) {
        try {
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;

            KSLog.print(TAG, "舌头扫描sdk结果previewSize" + width + "x" + height);

            File cameraFile = new File(KSFileUtil.getScanPath());
            Mat rgb = new Mat();
            // The single-channel Mat has height*3/2 rows to hold the whole preview buffer, and
            // cvtColor converts it into rgb.
            Mat mYuvFrameData = new Mat(height / 2 + height, width, CvType.CV_8UC1);
            mYuvFrameData.put(0, 0, data);
            Imgproc.cvtColor(mYuvFrameData, rgb, 93, 4);

            // The dimensions are swapped because the frame is rotated by 90 degrees before
            // detection, so the displayed width is the preview height.
            int imgWidth = height;//rgb.cols()高度
            int imgHeight = width;//rgb.rows()宽度
            int deg;
            // The crop is 60% of the preview width at one end and 20% of the preview height on
            // each side. For 640x480 that is adjustTop 384 and adjustSide 96.
            int adjustTop = (int) Math.round(imgHeight * 0.6); //上边调低
            int adjustSide = (int) Math.round(imgWidth * 0.2); //左右两边调整
            if (mCameraType == 1) {//前置
                deg = -90;
                // adjustROI takes top, bottom, left and right; negative values shrink the view.
                // For 640x480 the front camera drops 96 rows top and bottom and 384 columns on the
                // right, leaving 288 rows by 256 columns. The rear camera drops the 384 columns on
                // the left instead.
                rgb.adjustROI(-adjustSide, -adjustSide, 0, -adjustTop);
            } else {//后置
                deg = 90;
                rgb.adjustROI(-adjustSide, -adjustSide, -adjustTop, 0);
            }
            // The cropped region is rotated by -deg (90 for the front camera, -90 for the rear)
            // along with the scan file path. The file at that path is deleted below when detection
            // fails.
            long nativeRgbMat = TongueDetection.nativeRotate(rgb.getNativeObjAddr(), -deg, cameraFile.getAbsolutePath());
            long result = TongueDetection.nativeTonDetect(nativeRgbMat);
            rgb.release();
            mYuvFrameData.release();

            KSLog.print(TAG, "舌头扫描sdk结果result:" + result + "  successTime:" + successTime + "  adjustTop:" + adjustTop);
            // A negative result is a failed frame. -1 plays the tongue alert at most once every 5
            // s, and any result of 0 or above counts as a success with the radar sound.
            if (result < 0) {
                cameraFile.delete();
                if (result == -1) {
                    long nowTime = new Date().getTime() / 1000;
                    if (nowTime - alertTime > 5) {
                        alertTime = nowTime;
                        playMedia(R.raw.sound_alert_tongue, false);
                    }
                }
            } else {
                successTime++;
                playMedia(R.raw.sound_radar, false);
            }

            int percent = Math.round(successTime * 100 / totalScan);
            if (percent >= 100) {
                percent = 99;
            }

            // This runs on a worker thread, so the views are updated through handler messages:
            // what 2 carries the percentage and what 3 carries the raw detector result.
            Message msg = new Message();
            msg.what = 2;
            msg.obj = percent;
            handler.sendMessage(msg);

            Message m = new Message();
            m.what = 3;
            m.obj = result;
            handler.sendMessage(m);

            // Once enough frames pass, the frame callback is removed so no more frames are
            // analysed, and the counter resets before the photo is taken.
            if (successTime >= totalScan) {
                camera.setPreviewCallback(null);
                successTime = 0;
                String focusMode = camera.getParameters().getFocusMode();
                try {
                    // In auto or macro mode the camera focuses before shooting; in other modes it
                    // shoots at once.
                    if (focusMode.equals(Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Parameters.FOCUS_MODE_MACRO)) {
                        takePictureFocus(camera);
                    } else {
                        takePicture(camera);
                    }
                } catch (Exception e) {
                    // This runs on the detection thread; the dialog is shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            takePhotoDialog.show("小叮打了个盹，请再试一次！");
                        }
                    });
                }
            }
        } catch (Exception e) {
            KSLog.printException("舌头图片分析出错", e);
        }
    }

    private void takePictureFocus(final Camera camera) {
        // The picture is taken whatever the focus outcome; the focus flag is only logged.
        camera.autoFocus(new AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean focus, Camera arg1) {
                KSLog.print(TAG, "舌头扫描sdk结果focus:" + focus);
                takePicture(camera);
            }
        });
    }

    private void takePicture(Camera camera) {
        camera.takePicture(new ShutterCallback() {
            @Override
            public void onShutter() {
                // The shutter callback switches the overlay into its analysing state: analysing
                // text, confirmation sound, spinning ring and 100%.
                textDesc.setText(R.string.desc_analyse);
                playMedia(R.raw.sound_ok1, false);
                startCircleAnim();
                Message msg = new Message();
                msg.what = 2;
                msg.obj = 100;
                handler.sendMessage(msg);
            }
        }, null, new PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] bytes, Camera arg1) {
                // The JPEG bytes are processed on a new thread after the preview is stopped.
                cameraPreview.stop();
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

                            // The written JPEG is read back through revitionImageSize and saved
                            // again at quality 100 at the same path.
                            Bitmap bitmap = KSUIUtil.revitionImageSize(uploadFile.getAbsolutePath());
                            KSUIUtil.saveJpeg(bitmap, uploadFile.getAbsolutePath(), 100);

                            // The front camera uploads the same file after native ROI detection
                            // with 90 degrees. The rear camera uses -90 degrees, then re-saves the
                            // image to the path returned by a second getUploadFilePath call and
                            // uploads that file.
                            if (mCameraType == 1) {//前置
                                long result = TongueDetection.nativeTonDetectFileAndRotateROI(uploadFile.getAbsolutePath(), 90);
                                uploadPath = uploadFile.getAbsolutePath();
                                KSLog.print(TAG, "舌头扫描sdk结果 result:" + result + "  前置摄像头");
                            } else {//后置
                                long result = TongueDetection.nativeTonDetectFileAndRotateROI(uploadFile.getAbsolutePath(), -90);
                                File uploadFile2 = new File(KSFileUtil.getUploadFilePath());
                                Bitmap bitMap = KSUIUtil.revitionImageSize(uploadFile.getAbsolutePath());
                                KSUIUtil.saveJpeg(bitMap, uploadFile2.getAbsolutePath());
                                uploadPath = uploadFile2.getAbsolutePath();
                                KSLog.print(TAG, "舌头扫描sdk结果 result:" + result + "  后置摄像头");
                            }
                            // Sending what 1 makes the handler run doAnalyse on its own thread.
                            handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            KSLog.printException("保存图片出错", e);
                            // If saving fails, the UI thread stops the animations and restarts the
                            // scan.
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
     * Created while the activity is being constructed, so it runs on the main thread and may touch
     * views for the worker threads. what 1 uploads, what 2 sets the percentage, and what 3 shows
     * the detector result.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                doAnalyse();
            } else if (msg.what == 2) {
                int percent = KSStringUtil.getInt(msg.obj);
                textPercent.setText(percent + "%");
            } else if (msg.what == 3) {
                int result = KSStringUtil.getInt(msg.obj);
                // A positive result shows the normal hint in white. A result of 0 counts as a
                // success in doTongueDetection but falls through to here: its text stays the same
                // and only turns the alert colour. -1 shows the shooting hint, and -2 shows the
                // lighting hint with a sound at most every 3 s.
                if (result > 0) {
                    textDesc.setText(R.string.desc_takephoto);
                    textDesc.setTextColor(getResources().getColor(R.color.white));
                } else {
                    if (result == -1) {
                        textDesc.setText(R.string.desc_takephoto);
                    } else if (result == -2) {
                        textDesc.setText(R.string.desc_ray);
                        long nowTime = new Date().getTime() / 1000;
                        if (nowTime - alertTime > 3) {
                            alertTime = nowTime;
                            playMedia(R.raw.sound_alert_light, false);
                        }
                    }
                    textDesc.setTextColor(getResources().getColor(R.color.comm_alert));
                }
            }
            return false;
        }
    });

}
