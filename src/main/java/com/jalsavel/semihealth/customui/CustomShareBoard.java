/*
 * Pop-up share panel with five buttons, each mapped by view id in onClick to a SHARE_MEDIA
 * platform. performShare hands the chosen platform and the host activity to the Umeng
 * UMSocialService obtained under the "com.umeng.share" descriptor. The shared listener logs the
 * start of a share and dismisses the panel when the share completes. The panel spans the screen
 * width and wraps its height.
 */
package com.jalsavel.semihealth.customui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSLog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

@SuppressLint("ViewConstructor")
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {

	private Activity mActivity;
	/**
	 * Field initializers, including mSnsPostListener, run before the constructor body, so both are
	 * ready before initView or any click.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	public CustomShareBoard(Activity activity) {
		super(activity);
		// Kept because postShare needs an Activity, while initView only needs a Context for
		// inflating.
		mActivity = activity;
		initView(activity);
	}

	/**
	 * 初始化view布局
	 * @param context
	 */
	private void initView(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.custom_board, null);

		//默认扩展的5个平台
		rootView.findViewById(R.id.shareQQ).setOnClickListener(this);
		rootView.findViewById(R.id.shareSina).setOnClickListener(this);
		rootView.findViewById(R.id.shareWX).setOnClickListener(this);
		rootView.findViewById(R.id.shareQzone).setOnClickListener(this);
		rootView.findViewById(R.id.shareWxCircle).setOnClickListener(this);

		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		/**获取焦点，点击外部区域可关闭*/
		setFocusable(true);
		// A PopupWindow needs a background drawable for touches outside it to dismiss it; the
		// empty BitmapDrawable supplies one without drawing anything visible.
		setBackgroundDrawable(new BitmapDrawable());
		setTouchable(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Ids not listed fall to default and do nothing.
		case R.id.shareQQ:
			performShare(SHARE_MEDIA.QQ);
			break;
		case R.id.shareSina:
			performShare(SHARE_MEDIA.SINA);
			break;
		case R.id.shareWX:
			performShare(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.shareQzone:
			performShare(SHARE_MEDIA.QZONE);
			break;
		case R.id.shareWxCircle:
			performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 实现各平台的分享
	 * @param platform 对应各平台
	 */
	private void performShare(SHARE_MEDIA platform) {
		mController.postShare(mActivity, platform, mSnsPostListener);
	}

	/** 分享监听器*/
	private SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
			KSLog.print("分享onStart");
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
			// The panel is dismissed whatever eCode reports, so a failed share closes it too.
			KSLog.print(platform.toString() + "分享onComplete platform:" + platform + " eCode:" + eCode);
			CustomShareBoard.this.dismiss();
		}

	};

}
