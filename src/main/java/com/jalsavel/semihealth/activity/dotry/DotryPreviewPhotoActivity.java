/*
 * Shows a photo whose path arrives in `data` and, on confirm, crops it to the part shown in the
 * content area and saves it as a JPEG. It uploads that JPEG to the tongue scan endpoint together
 * with profile fields, and plays a scanning animation while it waits. Five seconds after the
 * request finishes, it opens the result or question screen, or shows the server message. The
 * `inHttp` flag is shared by the delayed handler, the back-confirm dialog and `onRestart`. It
 * decides whether a pending response is still wanted and whether the animation should run.
 * `realPath` caches the cropped file, so a retry uploads the same crop.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * 舌象扫描
 */
@SuppressLint("NewApi")
public class DotryPreviewPhotoActivity extends BaseActivity {
    private String sourcePath;
    /**
     * Path of the cropped JPEG; it stays empty until the first confirm, and the crop is not redone
     * after that.
     */
    private String realPath;
    private Bitmap bitmap;
    private Button imageCircle;
    private ImageView imageLight;
    /**
     * True from sending the request until the delayed handler takes the response or the user
     * cancels. Both paths set it false first, so only one of them acts.
     */
    private boolean inHttp;//是否在分析中
    /**
     * Response of the current request; it is reset to null before each post, so a missing response
     * is never mistaken for an old one.
     */
    private JSONObject jsonObject;
    private AlertDialog alertDialog;//询问框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //隐藏状态栏
        KSUIUtil.hideStatusBar(this);

        //设置内容视图
        setContentView(R.layout.activity_dotry_previewphoto);
        setTitle("扫描舌头");

        initView();
    }

    @Override
    public void finish() {
        // The confirm dialog may still be showing when the activity finishes, so it is dismissed
        // here.
        super.finish();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    private void initView() {
        findViewById(R.id.barItemRight1).setVisibility(View.GONE);
        findViewById(R.id.barItemRight2).setVisibility(View.GONE);

        //扫描动画
        imageCircle = (Button) findViewById(R.id.buttonCircle);
        imageCircle.setVisibility(View.INVISIBLE);
        imageLight = (ImageView) findViewById(R.id.imageLight);
        imageLight.setVisibility(View.INVISIBLE);

        // The source bitmap is kept so `doHttp` can crop it later in bitmap pixels.
        if (data != null) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            sourcePath = (String) data.get("path");
            bitmap = BitmapFactory.decodeFile(sourcePath);
            imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.buttonComfirm:
                // The rotating circle is visible only while a scan is running, so its visibility
                // serves as the guard against sending a second request.
                if (imageCircle.getVisibility() != View.VISIBLE) {
                    startAnim();
                    doHttp();
                }
                break;
            case R.id.buttonCancle:
                reTakePhoto();
                break;
        }
    }

    /**
     * 重拍照片
     */
    private void reTakePhoto() {
        // Finishes this screen and opens the capture screen again without data.
        finish();
        openActivity(context, null, DotryAnalyseActivity.class);
    }

    /**
     * 开启动画
     */
    private void startAnim() {
        imageLight.setVisibility(View.VISIBLE);
        // Moves the light from one of its own heights above its position to one height below,
        // taking 1.5 s per pass.
        final TranslateAnimation iAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
        iAnim.setDuration(1500);
        iAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The translation has no repeat count; it is started again on each end for as long
                // as the light stays visible.
                if (imageLight.getVisibility() == View.VISIBLE) {
                    imageLight.startAnimation(iAnim);
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        imageLight.startAnimation(iAnim);
        imageCircle.setVisibility(View.VISIBLE);
        // Rotates from 360 to 0 degrees around the centre (counter-clockwise) in 2 s per turn. It
        // repeats without end, and the linear interpolator keeps the speed constant.
        final RotateAnimation mAnim = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mAnim.setDuration(2000);
        mAnim.setRepeatCount(-1);
        mAnim.setRepeatMode(Animation.RESTART);
        // -1 starts the animation on its first drawn frame.
        mAnim.setStartTime(-1);
        mAnim.setInterpolator(new LinearInterpolator());
        imageCircle.startAnimation(mAnim);
    }

    /**
     * 停止动画
     */
    private void stopAnim() {
        imageLight.clearAnimation();
        imageCircle.clearAnimation();
        imageLight.setVisibility(View.INVISIBLE);
        imageCircle.setVisibility(View.INVISIBLE);
    }

    /**
     * 发送请求
     */
    private void doHttp() {
        //切图
        if (KSStringUtil.isEmpty(realPath) && KSStringUtil.isNotEmpty(sourcePath)) {
            LinearLayout top = (LinearLayout) findViewById(R.id.layoutTop);
            LinearLayout content = (LinearLayout) findViewById(R.id.layoutContent);

            int w = bitmap.getWidth();
            // The cropped region must match what the content view shows, so view sizes are
            // converted to bitmap pixels with one width-based scale.
            int vw = content.getWidth();
            int vh = content.getHeight();
            int w2 = w;
            float scale = (float) vw / w;
            // Example: bitmap 1000×1500, content 500×800, top bar 100 high. Scale is 0.5, so h2 =
            // 1600 and y = 200. The next clamp cuts h2 to 1500 − 200 = 1300.
            int h2 = (int) Math.floor(vh / scale);

            // The top bar's height is skipped; y is capped at the last row so the crop origin
            // stays inside the bitmap.
            int y = Math.min((int) Math.floor(top.getHeight() / scale), bitmap.getHeight() - 1);
            // Shrinks the height so the region ends at the bitmap's bottom edge; `createBitmap`
            // requires the region to fit.
            h2 = Math.min(h2, bitmap.getHeight() - y);
            Bitmap b = Bitmap.createBitmap(bitmap, 0, y, w2, h2);

            realPath = KSFileUtil.getUploadFilePath();
            KSUIUtil.saveJpeg(b, realPath);
        }
        final RequestParams params = new RequestParams();
        params.put("gender", KSStringUtil.getString(getAppData("gender")));
        params.put("birthday", KSStringUtil.getString(getAppData("birthday")));
        params.put("height", KSStringUtil.getString(getAppData("height")));
        params.put("weight", KSStringUtil.getString(getAppData("weight")));
        // A user id is sent only when the scan is not marked as help and someone is logged in.
        boolean isHelp = KSStringUtil.getBoolean(data.get("isHelp"));
        String userId = LocalFileImpl.getInstance().getLoginUserId(context);
        if (!isHelp && KSStringUtil.isNotEmpty(userId)) {
            params.put("userId", userId);
        }
        if (KSStringUtil.isNotEmpty(realPath)) {
            KSHttp.addFile(params, realPath);
        }
        jsonObject = null;
        inHttp = true;
        KSHttp.post("/tongue/scanimg.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, final JSONObject obj) {
                // Only stores the response; all handling waits for `onFinish`, which runs after
                // both success and failure.
                super.onSuccess(statusCode, headers, obj);

                jsonObject = obj;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the user gave up through the back dialog, `inHttp` is already
                            // false and this response is dropped.
                            if(inHttp){
                                inHttp = false;

                                KSLog.print(TAG, "HTTP onFinish jsonObject:" + jsonObject);

                                if (jsonObject == null) {
                                    // With no response, the bundled raw JSON is parsed instead, so
                                    // the same status handling below still runs.
                                    jsonObject = new JSONObject(KSUIUtil.getFromRaw(getResources(), R.raw.dotry_preview));
                                }

                                Map<String, Object> dataMap = KSJson.toMap(jsonObject);
                                // Status 8 leaves this screen. The result's own status then picks
                                // the next one: 3 opens the result screen, and any other value
                                // opens the question screen. Other top-level codes keep the user
                                // here with the message.
                                if (KSStringUtil.getInt(dataMap.get("statusCode")) == 8) {
                                    finish();

                                    final Map<String, Object> result = (Map<String, Object>) dataMap.get("result");
                                    int status = KSStringUtil.getInt(result.get("status"));
                                    if (data != null) {
                                        // The help flag is passed on to the next screen inside the
                                        // result map.
                                        result.put("isHelp", data.get("isHelp"));
                                    }
                                    if (status == 3) {
                                        openActivity(context, result, DotryResultActivity.class);
                                    } else {
                                        openActivity(context, result, DotryAskQuestionActivity.class);
                                    }
                                } else {
                                    stopAnim();
                                    showAlertDialog(KSStringUtil.getString(dataMap.get("msg")));
                                }
                            }
                        } catch (Exception e) {
                            // `inHttp` was already cleared, so a failure here only stops the
                            // animation and logs.
                            stopAnim();
                            KSLog.printException("扫描分析出错", e);
                        }
                    }
                }, 5000);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Animations stop while hidden; `onRestart` brings them back if the request is still
        // pending.
        stopAnim();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (inHttp) {
            startAnim();
        }
    }

    @Override
    public void doBack() {
        if (inHttp) {
            final AlertDialog.Builder builder = newConfirmDialog("是否放弃本次分析？");
            builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Checked again because the delayed handler may have used the response while
                    // the dialog was open. Clearing it here makes the pending handler ignore the
                    // response.
                    if (inHttp) {
                        inHttp = false;
                        reTakePhoto();
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            reTakePhoto();
        }
    }
}
