/*
 * Builds the settings screen in code: one group holds cache cleanup and, for some accounts,
 * password change; a second group holds the about row; a logout button follows. Rows are told
 * apart by their string resource id stored as the view tag. One lazily created listener dispatches
 * on that id to start activities or clear the image cache. Whether the password row exists depends
 * on the stored login user's userType.
 */
package com.jalsavel.semihealth.activity.my;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSExitDailog;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置界面
 */
public class MySetActivity extends BaseActivity {

    private LinearLayout parent;
    /**
     * Created once by addListener and shared by every row; addSettingLineViewUpdate reads this
     * field directly, so addListener must have run before it.
     */
    private View.OnClickListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_myset);
        setTitle(getString(R.string.myself_setting));
        initView();
        initData();
    }

    private View.OnClickListener addListener() {
        if (listener == null) {
            listener = new View.OnClickListener() {
                public void onClick(View view) {
                    // The tag holds the row's string resource id; a tag matching none of the cases
                    // does nothing.
                    int resId = KSStringUtil.getInt(view.getTag());
                    switch (resId) {
                        case R.string.myself_about://关于
                            umOnEvent("set_about");
                            openActivity(context, null, MyAboutusActivity.class);
                            break;
                        case R.string.myself_password:
                            umOnEvent("set_changepsw");
                            openActivity(context, null, MyModifyPawdActivity.class);
                            break;
                        case R.string.myself_feedback://意见反馈
                            umOnEvent("set_feedback");
                            openActivity(context, null, MyFeedBackActivity.class);
                            break;
                        case R.string.myself_cleanup://清理缓存

                            umOnEvent("set_clearcache");
                            // Clears both the memory and disc caches of the image loader, then
                            // blanks the size text found under the "numTextId" tag inside the
                            // clicked row.
                            ImageLoader.getInstance().clearMemoryCache();
                            ImageLoader.getInstance().clearDiscCache();

                            KSToast.showToast(context, getString(R.string.myself_cleansuccess));

                            ((TextView)view.findViewWithTag("numTextId")).setText("");
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return listener;
    }

    private void initView() {
        parent = (LinearLayout) findViewById(R.id.parent);

        Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
        if (user == null) {
            // With no stored user an empty map is used, so userType reads as empty and the user
            // counts as not logged in.
            user = new HashMap<String, Object>();
        }

        //未登录或本平台账号登录时才可以修改密码
        String type = KSStringUtil.getString(user.get("userType"));
        boolean isModitly = false;
        // Example: a userType of "" or "jalsavel" allows the password row; any other value hides
        // it.
        if (KSStringUtil.isEmpty(type)) {//未登录
            isModitly = true;
        } else if ("jalsavel".equals(type)) {//本平台账号登录
            isModitly = true;
        }


        //设置
        LinearLayout layView = KSUIUtil.newSettingBgView(this);


        //清理缓存
        HashMap<String, Object> params2 = new HashMap<String, Object>();
        params2.put("valueId", R.string.myself_cleanup);
        // Shows the current cache size from KSFileUtil as the row's extra text.
        params2.put("numTextId", KSFileUtil.getCacheSize());
        // The last argument is true exactly when no password row follows in this group.
        LinearLayout lay = KSUIUtil.addSettingLineView(this, layView, params2, !isModitly);
        lay.setOnClickListener(addListener());

        //密码修改
        if (isModitly) {
            HashMap<String, Object> params1 = new HashMap<String, Object>();
            params1.put("valueId", R.string.myself_password);
            // When added, this row is always the last in its group, so true is passed.
            lay = KSUIUtil.addSettingLineView(this, layView, params1, true);
            lay.setOnClickListener(addListener());
        }

        parent.addView(layView);

        // A second background group holds the about row; the logout button is added after it,
        // directly into parent.
        layView = KSUIUtil.newSettingBgView(this);

        //关于
        lay = addSettingLineViewUpdate(layView, R.string.myself_about);
        lay.setOnClickListener(addListener());

        parent.addView(layView);
        parent.addView(addLogoutButton());

    }

    @SuppressLint("InlinedApi")
    private Button addLogoutButton() {
        Button btn = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are converted from dp: 10 on each side and 7 above.
        params.rightMargin = KSUIUtil.dip2px(this, 10);
        params.leftMargin = KSUIUtil.dip2px(this, 10);
        params.topMargin = KSUIUtil.dip2px(this, 7);
        btn.setLayoutParams(params);

        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundResource(R.drawable.selector_logout);
        btn.setTextColor(Color.WHITE);
        // setTextSize with a plain float is in scaled pixels.
        btn.setTextSize(17);
        btn.setText(getString(R.string.comm_logout));
        btn.getPaint().setFakeBoldText(true);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only shows KSExitDailog; the logout steps are left to that dialog.
                KSExitDailog exitDailog=new KSExitDailog(MySetActivity.this);
                exitDailog.show();
            }
        });

        return btn;
    }

    private void initData() {
    }

    /**
     * 带新版本提示的设置行
     */
    private LinearLayout addSettingLineViewUpdate(LinearLayout parent, int resId) {

        LinearLayout linearLayout = KSUIUtil.newLinearLayout(this);
        // Tagging the row with resId lets the shared listener recognise it.
        linearLayout.setTag(resId);
        linearLayout.setOnClickListener(listener);
        linearLayout.addView(KSUIUtil.newValueText(this, resId));
        TextView textView=KSUIUtil.newTitleNumText(this, getResources().getString(R.string.comm_newsversion));
        linearLayout.addView(textView);

        parent.addView(linearLayout);

        // A divider line follows the row, and setUpdateStatus is given the new-version text view
        // to update.
        parent.addView(KSUIUtil.newLine(this, 0));
        setUpdateStatus(context, textView);
        return linearLayout;
    }


}
