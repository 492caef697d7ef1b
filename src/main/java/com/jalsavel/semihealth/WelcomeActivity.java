/*
 * Launch screen that decides where the app goes at startup. onCreate sets up the crash handler and
 * push, then sends first-time users to FeatureActivity; otherwise it shows the welcome image and
 * initView schedules a two-second delayed route based on the stored login user and last result.
 * openActivity passes an optional map as a serializable "data" extra, and both opening and
 * finishing use fade transitions. onDestroy cancels the pending route.
 */
package com.jalsavel.semihealth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.umeng.message.PushAgent;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {
    private Context context;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        KSCrashHandler.getInstance().init(this);
        PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.enable();
        String key = "new_feature";
        // Defaults to false, so an install with no stored flag goes to the feature screen; nothing
        // in this class sets the flag.
        boolean hasShow = SharedPrefsSysUtil.getValue(context, key, false);
        if (!hasShow) {
            openActivity(context, null, FeatureActivity.class);
            // Finishes without ever setting a layout, so this activity shows nothing on a first
            // run.
            finish();
        } else {
            setContentView(R.layout.activity_welcome);
            if (KSStringUtil.isChongyang()) {
                ImageView imageView = (ImageView) findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.welcome_chongyang);
            }
            initView();
        }
    }

    /**
     * 获取测试用户设备信息
     */
    public String getDeviceInfo(Context context) {
        String mac, device_id;
        String string = null;
        try {
            JSONObject json = new JSONObject();
            final TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            string = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    private void initView() {
        // Device info is collected and logged only in development mode.
        if (KSStringUtil.ISDEVMODE) {
            String string = getDeviceInfo(context);
            KSLog.print("测试设备信息：" + string);
        }
        // 未登录进入DotryGetInfoActivity；已登录且有上次结果进入主界面，否则带用户信息进入DotryGetInfoActivity
        handler = new Handler();
        // Runs on this activity's thread two seconds later; onDestroy removes it if the activity
        // is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
                    if (user == null) {
                        // No stored login user: DotryGetInfoActivity opens with no data extra.
                        openActivity(context, null, DotryGetInfoActivity.class);
                    } else {
                        Map<String, Object> lastResult = LocalFileImpl.getInstance().getLastResult(context);
                        if (lastResult != null) {
                            // Finishes every activity registered with KSActivityManager before
                            // opening MainActivity.
                            KSActivityManager.getInstance().finishAll();
                            openActivity(context, null, MainActivity.class);
                        } else {
                            // Logged in but no stored last result: the user map is passed on as
                            // the "data" extra.
                            openActivity(context, user, DotryGetInfoActivity.class);
                        }
                    }
                    // Reached after any of the three branches; if a lookup throws, the exception
                    // is only logged and this screen stays open.
                    finish();
                } catch (Exception e) {
                    KSLog.printException("欢迎页面到出登录-主界面错", e);
                }
            }
        }, 2000);
    }

    /**
     * Any exception, including a ClassCastException when the map is not Serializable, is logged
     * instead of thrown.
     */
    protected void openActivity(Context context, Map<String, Object> map, Class<?> target) {
        try {
            Intent intent = new Intent(context, target);
            if (map != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", (Serializable) map);
                intent.putExtras(bundle);
            }
            context.startActivity(intent);
            overridePendingTransition(R.anim.fade_in,
                    R.anim.fade_out);
        } catch (Exception e) {
            KSLog.printException("打开Activity", e);
        }
    }

    /**
     * Overridden so every finish, whether from routing or the back key, uses the platform fade.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }


    @Override
    protected void onDestroy() {
        if (handler != null) {
            // A null token removes all callbacks and messages, dropping the delayed route.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes; the queued route is then cleared when onDestroy runs.
        finish();
    }

}
