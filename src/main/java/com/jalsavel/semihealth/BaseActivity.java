/*
 * Gives every screen a shared base. onCreate records the context, a tag taken from the runtime
 * class, and the serializable "data" map from the launching Intent, then registers the screen with
 * KSActivityManager; onDestroy undoes this after dismissing any loading dialog. Title-bar helpers
 * look up bar views by id and do nothing when the current layout lacks them. A single dialog field
 * tracks the loading dialog, so showing a new one first dismisses the old one. Global-data calls
 * forward to the KSApplication map, and navigation calls forward to KSUIUtil.
 */
package com.jalsavel.semihealth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.customui.LoadingDialog;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import java.util.Map;

/**
 * 所有页面的基类：标题栏、页面参数 data、加载框、确认框、全局数据和页面跳转
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Set to this activity in onCreate, so helpers that take a Context can use it before any view
	 * exists.
	 */
	protected Context context;
	/**
	 * Simple name of the concrete subclass, for example "KSWebActivity", set in onCreate.
	 */
	protected String TAG;
	/** 打开页面时 Intent 里 "data" 的内容，可能为 null */
	protected Map<String, Object> data;
	/** 当前显示的加载框 */
	protected LoadingDialog dialog;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		TAG = getClass().getSimpleName();
		// The cast is unchecked, so whatever a caller stored under "data" must really be a Map;
		// any other Serializable throws ClassCastException here.
		data = (Map<String, Object>) getIntent().getSerializableExtra("data");
		// Paired with removeActivity in onDestroy; a subclass overriding either method must call
		// super to keep the registration balanced.
		KSActivityManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy so a dialog that is still showing is not left attached to a
		// window that is going away.
		dismissProgressDialog();
		KSActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	// ---------------- 标题栏 ----------------

	public void setTitle(String title) {
		TextView barTitle = (TextView) findViewById(R.id.barTitle);
		// findViewById returns null before setContentView or in layouts without a title bar, and
		// the call then does nothing.
		if (barTitle != null) {
			barTitle.setText(title);
		}
	}

	@Override
	public void setTitle(int resId) {
		// Goes through the String overload, so both forms write to the custom barTitle view and
		// not to the window title.
		setTitle(getString(resId));
	}

	/** 标题栏背景色 */
	public void setActionBarColor(int color) {
		View barTitle = findViewById(R.id.barTitle);
		if (barTitle != null) {
			((View) barTitle.getParent()).setBackgroundColor(color);
		}
	}

	/** 左侧图标按钮 */
	public void setItemLeft(int resId) {
		ImageView barItemLeft = (ImageView) findViewById(R.id.barItemLeft);
		if (barItemLeft != null) {
			barItemLeft.setImageResource(resId);
		}
	}

	/** 右侧图标按钮 */
	public void setItemRight(int resId) {
		ImageView barItemRight = (ImageView) findViewById(R.id.barItemRight);
		if (barItemRight != null) {
			barItemRight.setImageResource(resId);
			// Unlike setItemLeft, this also makes the view visible, so the right icon can start
			// hidden in the layout.
			barItemRight.setVisibility(View.VISIBLE);
		}
	}

	/** 右侧文字按钮 */
	public void setItemRightText(String text) {
		TextView barItemRightText = (TextView) findViewById(R.id.barItemRightText);
		if (barItemRightText != null) {
			barItemRightText.setText(text);
			barItemRightText.setVisibility(View.VISIBLE);
		}
	}

	public void showItemRightText() {
		View view = findViewById(R.id.barItemRightText);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideItemRightText() {
		View view = findViewById(R.id.barItemRightText);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/** 标题栏按钮（布局中 android:onClick="actionBarClick"），左侧按钮为返回 */
	public void actionBarClick(View view) {
		// Only the left item is handled here; subclasses override this method to handle other bar
		// items.
		if (view.getId() == R.id.barItemLeft) {
			doBack();
		}
	}

	/** 页面中其他按钮（布局中 android:onClick="clickHandler"），由子类处理 */
	public void clickHandler(View view) {
	}

	/** 在 finish() 之后调用：本页以 anim 动画退出 */
	public void finishWithAnim(int anim) {
		// An entry animation of 0 means none; the call must follow finish() because it applies to
		// the transition that was just started.
		overridePendingTransition(0, anim);
	}

	/** 返回：关闭本页。返回键（onBackPressed）也走这里 */
	public void doBack() {
		// Subclasses override this to intercept both the bar's back item and the hardware back
		// key, as KSWebActivity does.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Routed through doBack, so one override covers both ways of going back.
		doBack();
	}

	// ---------------- 网络、加载框、确认框 ----------------

	/** 无网络时提示并返回 true */
	public boolean notNetwork() {
		if (!KSUIUtil.isNetworkConnected(context)) {
			// The toast is shown on every offline call, so repeated taps repeat it.
			KSToast.showToast(context, getString(R.string.alert_network_toast));
			return true;
		}
		return false;
	}

	/** 显示加载框；用户取消时调用 loadingDismiss() */
	public LoadingDialog showProgressDialog(Context context, String msg) {
		// Only one loading dialog is tracked, so any existing one is dismissed before the field is
		// overwritten.
		dismissProgressDialog();
		dialog = new LoadingDialog(context, msg);
		// When the user cancels, loadingDismiss runs; a subclass that overrides it should still
		// clear dialog or call super.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				loadingDismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	/** 显示默认文字的加载框 */
	public LoadingDialog showLoading() {
		return showProgressDialog(context, getString(R.string.comm_loading));
	}

	public void dismissProgressDialog() {
		// Works when no dialog exists or it is already hidden; the field is cleared either way.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	/** 用户取消了加载框 */
	protected void loadingDismiss() {
		dialog = null;
	}

	/** 内容为 msg 的确认框，由调用者加按钮后显示 */
	public AlertDialog.Builder newConfirmDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		return builder;
	}

	/** 只有确定按钮的提示框 */
	public void showAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.comm_confirm, null);
		builder.show();
	}

	/**
	 * 版本提示：本版本没有更新服务，当前版本即最新。textView 显示“最新版本”文字，
	 * 返回 0 表示有更新，1 表示已是最新版本。
	 */
	public int setUpdateStatus(Context context, TextView textView) {
		textView.setText(context.getString(R.string.comm_newsversion));
		return 1;
	}

	// ---------------- 全局数据 ----------------

	private KSApplication getApp() {
		// The cast requires the manifest to name KSApplication as the application class; otherwise
		// ClassCastException is thrown.
		return (KSApplication) getApplication();
	}

	public Object getAppData(String key) {
		return getApp().getAppData(key);
	}

	public void putAppData(String key, Object value) {
		getApp().putAppData(key, value);
	}

	public void removeAppData(String key) {
		getApp().removeAppData(key);
	}

	public void clearAppData() {
		getApp().clearAppData();
	}

	/**
	 * 当前登录用户，未登录为 null。
	 * （不能叫 getUser()：ContextWrapper 里已有同名方法，返回 UserHandle）
	 */
	public Map<String, Object> getUser_2() {
		// Read from local storage on every call, not cached here, so it reflects the latest login
		// or logout.
		return LocalFileImpl.getInstance().getLoginUserInfo(context);
	}

	/** 是否在为亲友体检（data 中 isHelp） */
	public boolean isHelp() {
		// Returns false when the screen was opened without data.
		return data != null && KSStringUtil.getBoolean(data.get("isHelp"));
	}

	/** 是否游客试用（data 中 isTry） */
	public boolean isTry() {
		return data != null && KSStringUtil.getBoolean(data.get("isTry"));
	}

	// ---------------- 统计、分享、跳转 ----------------

	public void umOnEvent(String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	/** 分享面板中的平台及顺序 */
	public void configSharePlatforms() {
		// Changes the shared configuration of the "com.umeng.share" service, so the order applies
		// to later share panels of that service.
		UMServiceFactory.getUMSocialService("com.umeng.share").getConfig().setPlatformOrder(SHARE_MEDIA.QQ,
				SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.TENCENT, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
	}

	public void openActivity(Context context, Map<String, ?> data, Class<?> clazz) {
		KSUIUtil.openActivity(context, data, clazz);
	}

	public void openActivity(Context context, Map<String, ?> data, Class<?> clazz, int enterAnim, int exitAnim) {
		KSUIUtil.openActivity(context, data, clazz, enterAnim, exitAnim);
	}

	public void openActivityForClear(Context context, Map<String, ?> data, Class<?> clazz) {
		KSUIUtil.openActivityForClear(context, data, clazz);
	}
}
