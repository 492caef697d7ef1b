/*
 * Shows a follow page: a copy action in the action bar puts a fixed account name on the clipboard,
 * and a button starts another app's launcher activity by explicit component.
 */
package com.jalsavel.semihealth.activity.my;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSToast;

/**
 * 关注微信
 */
public class MyWeixinActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_weixin);
        setTitle("关注微信");
        // This right-hand text is the barItemRightText view that actionBarClick handles.
        setItemRightText("复制");
    }

    @Override
    public void actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.barItemRightText:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText("example_account");
                KSToast.showToast(context, "复制成功！");
                break;
            default:
                // Other action bar items keep the base class behaviour.
                super.actionBarClick(view);
                break;
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.buttonConfirm:
                try {

                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK starts the other app in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivity(intent);
                } catch (Exception e) {
                    // startActivity throws when no activity matches the component, for example
                    // when that app is not installed, so the user gets a toast instead of a crash.
                    KSToast.showToast(context, "貌似您没有安装微信呢！");
                }
                break;
            default:
                break;
        }
    }
}
