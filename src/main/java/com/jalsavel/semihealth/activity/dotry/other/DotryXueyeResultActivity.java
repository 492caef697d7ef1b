/*
 * Shows the outcome of a blood-circulation check, using the map the base class supplies as `data`.
 * The "xueqi" value becomes a score that animates on an arc and also picks the colour of the
 * banner behind it. The "yutong" value picks a title, a description and an image, and these are
 * joined into `tip`. The share dialog and the per-platform share content both reuse `tip`.
 * onCreate must run initView before initData, because initData writes into the views and uses the
 * colours that initView fetches.
 */
package com.jalsavel.semihealth.activity.dotry.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorListActivity;
import com.jalsavel.semihealth.customui.KSDialogShare;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * 血液
 *
 */
public class DotryXueyeResultActivity extends BaseActivity {

    /**
     * Result map taken from the inherited `data`; when it is null, initData does nothing and the
     * arc stays at 0 in red.
     */
    private Map<String, Object> result;
    private ArcProgress arcProgress2;
    private LinearLayout layout2;
    /**
     * Display score derived from "xueqi" in initProgressData; it is the target the arc animation
     * counts up to.
     */
    private int qixue;
    /**
     * Colours resolved once in initView and reused on every animation tick, so they must be set
     * before startProgress runs.
     */
    private int COLOR_RED, COLOR_ORANGE, COLOR_GREEN;
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    /**
     * Stays empty until initTitleDesc builds it; both the share dialog and the share text read it.
     */
    private String tip = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dotry_result_analyse_xueye);
        setTitle("体检结果");
        setItemRight(R.drawable.abc_share);
        umOnEvent("v2_result_open");
        // initView and initData run in this order because initData writes into the views and
        // colours that initView looks up.
        result = data;
        initView();
        initData();
    }

    private void initView() {
        COLOR_RED = getResources().getColor(R.color.result_red);
        COLOR_ORANGE = getResources().getColor(R.color.result_orange);
        COLOR_GREEN = getResources().getColor(R.color.result_green);

        layout2 = (LinearLayout) findViewById(R.id.layout2);
        arcProgress2 = (ArcProgress) findViewById(R.id.progressArc2);

        initProgressView();
    }

    private void initProgressView() {
        // The arc starts empty and red; startProgress recolours it as the count passes 60 and 80.
        arcProgress2.setProgress(0);
        arcProgress2.setTextColor(COLOR_RED);
        arcProgress2.setFinishedStrokeColor(COLOR_RED);

    }

    private void initData() {
        if (result != null) {
            configSharePlatforms();
            float yutong = KSStringUtil.getFloat(result.get("yutong"));
            // The arc and the text are driven by two different keys, so their bands need not
            // agree.
            initProgressData(result);
            initTitleDesc(yutong);
        }
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.buttonConfirm:
                // The screen finishes before the next one opens, so going back from the next
                // screen does not return here.
                finish();
                // When a user is logged in, the gender is stored before DotryAnalyseActivity opens
                // with typeId 2.
                if (getUser_2() != null) {
                    putAppData("gender", getUser_2().get("gender"));
                }
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("typeId", 2);
                KSUIUtil.openActivity(context, data, DotryAnalyseActivity.class);
                break;
            case R.id.buttonAsk:
                finish();
                KSUIUtil.openActivity(context, null, OnlineAskDoctorListActivity.class);
                break;
        }
    }

    @Override
    public void actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.barItemRight:
                umOnEvent("result_clickshare");
                doShare();
                break;
            default:
                super.actionBarClick(v);
                break;
        }
    }

    private void initProgressData(Map<String, Object> result) {
        // The absolute value keeps the raw score non-negative before banding; Math.round returns a
        // long, hence the int cast.
        qixue = Math.abs(KSStringUtil.getInt(result.get("xueqi")));
        // Each band maps the raw value downward into a display range. For example, 0 gives 100 and
        // 49 gives round(0.4)+80=80; 50 gives 80 and 74 gives 61; 75 gives 60 and 100 gives 40.
        // Values above 100 fall below 40, so 200 gives -40.
        if (qixue >= 0 && qixue < 50) {
            qixue = (int) Math.round((50 - qixue) * 0.4) + 80;
        } else if (qixue >= 50 && qixue < 75) {
            qixue = (int) Math.round((75 - qixue) * 0.8) + 60;
        } else {
            qixue = (int) Math.round((100 - qixue) * 0.8) + 40;
        }


        // Same 80/60 thresholds as the arc colours in startProgress, so the banner matches the
        // arc's final colour.
        if (qixue >= 80) {
            layout2.setBackgroundResource(R.drawable.result_title_bg_green);
        } else if (qixue >= 60) {
            layout2.setBackgroundResource(R.drawable.result_title_bg_orange);
        } else {
            layout2.setBackgroundResource(R.drawable.result_title_bg_red);
        }

        // Animation starts after a 100 ms delay.
        startProgress(arcProgress2, 100, qixue);
    }

    /**
     * 血液运行状况
     *
     * @param yutong
     */
    private void initTitleDesc(float yutong) {
        TextView title2 = (TextView) findViewById(R.id.textTitle2);
        TextView desc2 = (TextView) findViewById(R.id.textDesc2);
        ImageView image2 = (ImageView) findViewById(R.id.imageView2);

        // A yutong outside 0..1 matches no branch, so the views keep their current text and image,
        // and tip is built from that.
        if (0 <= yutong && yutong < 0.5) {
            title2.setText("您的血液运行畅通");
            desc2.setText("毛发有光泽，面色红润，眼睛明亮，皮肤褐斑少，记忆力好。");
            image2.setImageResource(R.drawable.xueye_1);
        } else if (0.5 <= yutong && yutong < 0.75) {
            title2.setText("您的血液运行受阻");
            desc2.setText("皮肤黯淡无光，面色晦暗，容易产生黑眼圈，记忆力衰退，甚至头晕，乏力。");
            image2.setImageResource(R.drawable.xueye_2);
        } else if (0.75 <= yutong && yutong <= 1) {
            title2.setText("您的血液运行瘀阻");
            desc2.setText("面色晦暗，褐斑多，口唇青紫，容易产生黑眼圈，记忆力衰退，皮肤黯淡无光，甚至有瘀斑，身体局部刺痛等。");
            image2.setImageResource(R.drawable.xueye_3);
        }
        // Saved for sharing, in the form title + full-width colon + description.
        tip = title2.getText() + "：" + desc2.getText();
    }

    /**
     * Counts the arc up by 1 every 50 ms after `delay` ms, on the shared timer from KSStringUtil.
     * For a target of 85, that is 85 ticks, about 4.25 s after the delay.
     */
    private void startProgress(final ArcProgress arcProgress, int delay, final int result) {
        KSStringUtil.getTimer().schedule(new TimerTask() {

            @Override
            public void run() {
                // Timer tasks run off the UI thread, so each view update is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        int progress = arcProgress.getProgress();
                        // When the arc has already reached or passed the target, including a
                        // target of zero or below on the first tick, it is pinned to the target
                        // and the timer stops.
                        if (progress >= result) {
                            arcProgress.setProgress(result);
                            // Inside the Runnable this resolves to the enclosing TimerTask's
                            // cancel(), which ends the repeating schedule.
                            cancel();
                        } else {
                            progress = progress + 1;
                            // Clamps so the arc never passes the target.
                            progress = progress >= result ? result : progress;
                            arcProgress.setProgress(progress);

                            // The colour is re-chosen every tick, so the arc moves from red to
                            // orange at 60 and to green at 80 as it counts up.
                            if (progress >= 80) {
                                arcProgress.setTextColor(COLOR_GREEN);
                                arcProgress.setFinishedStrokeColor(COLOR_GREEN);
                            } else if (progress >= 60) {
                                arcProgress.setTextColor(COLOR_ORANGE);
                                arcProgress.setFinishedStrokeColor(COLOR_ORANGE);
                            } else {
                                arcProgress.setTextColor(COLOR_RED);
                                arcProgress.setFinishedStrokeColor(COLOR_RED);
                            }
                        }
                    }
                });
            }
        }, delay, 50);
    }

    @Override
    public void doBack() {
        // A visitor with no user only leaves this screen. For a logged-in user,
        // KSActivityManager.finishAll is called with MainActivity.
        if (getUser_2() == null) {
            finish();
        } else {
            KSActivityManager.getInstance().finishAll(MainActivity.class);
        }
    }

    /**
     * 分享
     */
    public void doShare() {
        // The dialog gets the tip as it stands now; doConfirm reads the field again when building
        // the content.
        KSDialogShare dialog = new KSDialogShare(context, tip) {
            @Override
            public void doConfirm(SHARE_MEDIA media, String value) {
                super.doConfirm(media, value);
                KSLog.print(TAG, "分享 platform:" + media + "  value:" + value);
                // Content is rebuilt on each confirm, so the screenshot reflects the screen at the
                // moment of sharing.
                configShareContent(media, tip);
                // Sends straight to the chosen platform with no result listener.
                mController.directShare(context, media, null);
            }
        };
        dialog.show();
    }

    private void configShareContent(SHARE_MEDIA media, String shareContent) {
        // Renders the whole scroll view, not just the visible part, into a bitmap; it is then
        // written as a JPEG at quality 60 to SHAREPATH. Every image-bearing platform below reads
        // that file.
        Bitmap bitmap = KSUIUtil.getBitmapFromView((ScrollView) findViewById(R.id.scrollView));
        KSUIUtil.saveJpeg(bitmap, KSFileUtil.SHAREPATH, 60);// 生成分享图片
        // The Sina and Tencent Weibo SSO handlers registered here are the ones onActivityResult
        // later looks up by request code.
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // 设置腾讯微博SSO handler
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

        // A stored "shareHomeUrl" app setting takes priority; the fixed address is used only when
        // it is empty.
        String shareUrl = KSStringUtil.getString(getAppData("shareHomeUrl"));
        if (KSStringUtil.isEmpty(shareUrl)) {
            shareUrl = "http://www.healthshare.example/";
        }

        // Each platform gets its own content object, registered on the same controller. QQ gets
        // only a title, image and link, with no tip text.
        QQShareContent qqShareContent = new QQShareContent();
        UMImage umImage1 = new UMImage(context, new File(KSFileUtil.SHAREPATH));
        qqShareContent.setShareImage(umImage1);
        qqShareContent.setTitle("健康说");
        qqShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(qqShareContent);

        // 设置QQ空间分享内容
        QZoneShareContent qzone = new QZoneShareContent();
        UMImage umImage2 = new UMImage(context, new File(KSFileUtil.SHAREPATH));
        qzone.setShareImage(umImage2);
        qzone.setTitle("健康说");
        qzone.setShareContent(shareContent);
        qzone.setTargetUrl(shareUrl);
        mController.setShareMedia(qzone);


        // 设置微信好友分享内容
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        UMImage umImage3 = new UMImage(context, new File(KSFileUtil.SHAREPATH));
        weixinContent.setShareImage(umImage3);
        weixinContent.setTitle("健康说");
        weixinContent.setShareContent(shareContent);
        weixinContent.setTargetUrl(shareUrl);
        mController.setShareMedia(weixinContent);

        // 设置微信朋友圈分享内容
        CircleShareContent circleMedia = new CircleShareContent();
        UMImage umImage4 = new UMImage(context, new File(KSFileUtil.SHAREPATH));
        circleMedia.setShareImage(umImage4);
        // WeChat Moments has no body text set, so the tip is folded into the title after the app
        // name.
        circleMedia.setTitle("【健康说】" + shareContent);
        circleMedia.setTargetUrl(shareUrl);
        mController.setShareMedia(circleMedia);


        // 设置新浪微博分享内容
        SinaShareContent sinaContent = new SinaShareContent();
        UMImage umImage5 = new UMImage(context, new File(KSFileUtil.SHAREPATH));
        sinaContent.setShareImage(umImage5);
        sinaContent.setTitle("健康说");
        // Weibo carries the URL inside the text as well as the target URL, with no separator.
        sinaContent.setShareContent(shareContent + shareUrl);
        sinaContent.setTargetUrl(shareUrl);
        mController.setShareMedia(sinaContent);


        // 设置短信分享内容
        SmsShareContent sms = new SmsShareContent();
        // SMS and mail use the launcher icon rather than the screenshot file.
        UMImage umImage6 = new UMImage(context, R.drawable.ic_launcher);
        sms.setShareImage(umImage6);
        sms.setShareContent(shareContent);
        mController.setShareMedia(sms);

        MailShareContent mail = new MailShareContent();
        UMImage umImage7 = new UMImage(context, R.drawable.ic_launcher);
        mail.setShareImage(umImage7);
        mail.setTitle("健康说");
        mail.setShareContent(shareContent);
        mController.setShareMedia(mail);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 将SSO授权结果交给对应的handler处理
        try {
            // Hands the SSO authorisation result from the share login flow to the handler
            // registered for this request code. Any exception is logged and not rethrown, so a
            // failed callback does not crash the screen.
            UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            KSLog.printException("onActivityResult出错", e);
        }
    }

}
