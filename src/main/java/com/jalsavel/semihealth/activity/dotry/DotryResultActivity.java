/*
 * Shows a test result in a MainHomeFragment and lets the user share it through the Umeng social
 * SDK. onCreate first checks getUser_2(). When a user is present and the screen is not in help
 * mode, it jumps back to MainActivity and returns before any layout, fragment or receiver is set
 * up. Otherwise it adds the fragment, calls configSharePlatforms and registers a broadcast
 * receiver, which finish and onDestroy both unregister. The share button opens a dialog; on
 * confirmation the per-platform share content is filled in and shared directly, and
 * onActivityResult passes SSO login results back to the SDK.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.KSApplication;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogShareHome;
import com.jalsavel.semihealth.fragment.MainHomeFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;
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
import java.util.Map;

/**
 * 测试结果的显示界面,及分享功能此页完成
 */
public class DotryResultActivity extends BaseActivity {
    private MainHomeFragment fragment;
    private BroadcastReceiver receiver;// 广播接收者
    /**
     * Social service obtained for the "com.umeng.share" descriptor; all share content and SSO
     * handlers are set on this instance.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> user = getUser_2();
        if (user == null) {
            umOnEvent("result_open_try");
        } else {
            if (!isHelp()) {
                // Opens MainActivity with the stack cleared, asks it to refresh its index, then
                // calls finishAll with MainActivity.class. Returning here skips setContentView,
                // the fragment and receiver registration.
                openActivityForClear(context, null, MainActivity.class);
                KSUIUtil.sendBroadcast(context, "main_refreshindex", null);
                KSActivityManager.getInstance().finishAll(MainActivity.class);
                return;
            } else {
                umOnEvent("result_open_help");
            }
        }

        setContentView(R.layout.activity_dotry_result);
        initView();
        initData();
        // 广播接收者
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logs each received action; the filter below registers it for
                // "result_refreshindex" only.
                String action = intent.getAction();
                KSLog.print(TAG, "收到广播 action:" + action);

                if ("result_refreshindex".equals(action)) {

                }
            }
        };
        // 启动广播接收者
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("result_refreshindex");
        registerReceiver(receiver, filter1);
    }

    @Override
    public void finish() {
        ((KSApplication) getApplication()).mLocationClient.stop();
        // The receiver may already be unregistered, or never registered after the early return in
        // onCreate. Unregistering then throws, so the exception is swallowed.
        try {
            unregisterReceiver(receiver);// 卸载广播接收者
        } catch (Exception e) {
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering again covers destruction without finish. Nulling the field makes any later
        // pass skip it.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);// 卸载广播接收者
            } catch (Exception e) {
            }
            receiver = null;
        }
        super.onDestroy();
    }

    private void initView() {
        // Any fragment already in layoutContent, such as one restored after recreation, is removed
        // so only one MainHomeFragment is shown. Both transactions allow state loss so they do not
        // throw after state has been saved.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
        if (f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }
        fragment = new MainHomeFragment();
        // Only in help mode does the fragment receive the result data map and the help flag.
        if (isHelp()) {
            fragment.setResultData(data);
            fragment.setHelp(true);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    private void initData() {
        configSharePlatforms();
    }

    @Override
    public void actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.barItemRight:
                umOnEvent("result_clickshare");
                doShare();
                break;
            default:
                super.actionBarClick(view);
                break;
        }
    }

    @Override
    public void doBack() {
        // finishType defaults to 2 when there is no data. Type 1 only refreshes the main index and
        // closes this screen. Otherwise, with no logged-in user, it calls finishAll with
        // DotryGetInfoActivity.class and deletes the stored last result. With a user, it returns
        // to MainActivity the same way onCreate does.
        int finishType = 2;
        if (data != null) {
            finishType = KSStringUtil.getInt(data.get("finishType"));
        }
        if (finishType == 1) {
            KSUIUtil.sendBroadcast(context, "main_refreshindex", null);
            finish();
        } else {
            Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
            if (user == null) {
                KSActivityManager.getInstance().finishAll(DotryGetInfoActivity.class);
                LocalFileImpl.getInstance().delLastResult(context);
            } else {
                openActivityForClear(context, null, MainActivity.class);
                KSUIUtil.sendBroadcast(context, "main_refreshindex", null);
                KSActivityManager.getInstance().finishAll(MainActivity.class);
            }
        }
    }

    private void configShareContent(SHARE_MEDIA platform, String content) {
        // 设置新浪SSO handler
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // 设置腾讯微博SSO handler
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

        // The target link comes from the app data "shareHomeUrl" and falls back to a fixed default
        // when empty.
        String url = KSStringUtil.getString(getAppData("shareHomeUrl"));
        if (KSStringUtil.isEmpty(url)) {
            url = "http://www.share-home.example/";
        }

        QQShareContent qqShare = new QQShareContent();
        // Platforms with an image use the file at KSFileUtil.SHAREPATH.
        qqShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        qqShare.setTitle("健康说");
        qqShare.setTargetUrl(url);
        mController.setShareMedia(qqShare);

        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        qzone.setTitle("健康说");
        qzone.setShareContent(content);
        qzone.setTargetUrl(url);
        mController.setShareMedia(qzone);

        WeiXinShareContent weiXinShare = new WeiXinShareContent();
        weiXinShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        weiXinShare.setTitle("健康说");
        weiXinShare.setShareContent(content);
        weiXinShare.setTargetUrl(url);
        mController.setShareMedia(weiXinShare);

        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        // Moments gets the content inside its title, after the bracketed app name, with no
        // separate body.
        circleMedia.setTitle("【健康说】" + content);
        circleMedia.setTargetUrl(url);
        mController.setShareMedia(circleMedia);

        SinaShareContent sinaShare = new SinaShareContent();
        sinaShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        sinaShare.setTitle("健康说");
        // The Sina body carries the link appended to the text.
        sinaShare.setShareContent(content + url);
        sinaShare.setTargetUrl(url);
        mController.setShareMedia(sinaShare);

        SmsShareContent smsShare = new SmsShareContent();
        // SMS and mail use the launcher icon instead of the shared file, and carry no link.
        smsShare.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        smsShare.setShareContent(content);
        mController.setShareMedia(smsShare);

        MailShareContent mailShare = new MailShareContent();
        mailShare.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        mailShare.setTitle("健康说");
        mailShare.setShareContent(content);
        mController.setShareMedia(mailShare);
    }

    public void doShare() {
        // Content is configured only after the user confirms, then shared directly to the chosen
        // platform with no listener.
        KSDialogShareHome shareDialog = new KSDialogShareHome(context) {
            @Override
            public void doConfirm(SHARE_MEDIA platform, String value) {
                super.doConfirm(platform, value);
                KSLog.print(TAG, "分享 platform:" + platform + "  value:" + value);
                configShareContent(platform, value);
                mController.directShare(context, platform, null);
            }
        };
        shareDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 is skipped. Any other result is offered to the SSO handler registered
        // for that request code, and failures are only logged.
        if (resultCode != 100) {
            // SSO授权回调
            try {
                UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                KSLog.printException("onActivityResult出错", e);
            }
        }
    }
}
