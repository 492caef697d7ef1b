/*
 * Shows a result screen whose content is a MainHomeFragment and lets the user share it to a chosen
 * platform. onCreate logs an event, sets the layout, then initView puts a fresh fragment into
 * layoutContent, handing it the result data only in help mode. initData calls
 * configSharePlatforms. Tapping the right bar item opens KSDialogShareHome. When the user
 * confirms, configShareContent loads content for every platform into the shared controller and
 * directShare sends to the chosen one. Authorization results from other apps come back through
 * onActivityResult and are passed to the controller's SSO handler.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogShareHome;
import com.jalsavel.semihealth.fragment.MainHomeFragment;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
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

public class DotryResultHelpActivity extends BaseActivity {

	private MainHomeFragment fragment;
	/**
	 * Single controller used for all sharing: configShareContent loads its media and SSO handlers,
	 * doShare shares through it and onActivityResult reads its handlers back.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		umOnEvent("result_open_help");
		setContentView(R.layout.activity_dotry_result);

		initView();
		initData();
	}
	
	private void initView() {
		// Any fragment already in layoutContent (for example one the fragment manager restored
		// after the activity was recreated) is removed first, so the add below never stacks two
		// fragments in the container.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		if (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
		}
		fragment = new MainHomeFragment();
		// Result data and the help flag are passed only in help mode; otherwise the fragment keeps
		// its own defaults.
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
		switch(view.getId()) {
		case R.id.barItemRight : //分享
			umOnEvent("result_clickshare");
			doShare();
			break;
		default:
			super.actionBarClick(view);
			break;
		}
	}

	/**
	 * Rebuilds the content for every platform on each call, using the dialog's text as the body;
	 * directShare in doShare then picks which entry is actually sent.
	 */
	private void configShareContent(SHARE_MEDIA platform, String content) {
		// 添加新浪SSO授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler()); 
		// 添加腾讯微博SSO授权
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

		// Falls back to a fixed link when app data has no "shareHomeUrl"; every entry except SMS
		// and mail links to it.
		String url = KSStringUtil.getString(getAppData("shareHomeUrl"));
		if (KSStringUtil.isEmpty(url)) {
			url = "http://www.health-share.example/";
		}
		
		// 配置qq平台分享信息
		QQShareContent qqShare = new QQShareContent();
		qqShare.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		qqShare.setTitle("健康说");
		qqShare.setShareContent(content);
		qqShare.setTargetUrl(url);
		mController.setShareMedia(qqShare);
		// 配置qq空间平台分享信息
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		qzone.setTitle("健康说");
		qzone.setShareContent(content);
		qzone.setTargetUrl(url);
		mController.setShareMedia(qzone);

		// 配置微信平台分享信息
		WeiXinShareContent weiXinShare = new WeiXinShareContent();
		// These social entries attach the image file at KSFileUtil.SHAREPATH, while QQ, QZone, SMS
		// and mail attach the launcher icon.
		weiXinShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		weiXinShare.setTitle("健康说");
		weiXinShare.setShareContent(content);
		weiXinShare.setTargetUrl(url);
		mController.setShareMedia(weiXinShare);
		// 配置朋友圈平台分享信息
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		// The moments entry carries the text only in its title, prefixed with the app name, and
		// sets no separate body.
		circleMedia.setTitle("【健康说】" + content);
		circleMedia.setTargetUrl(url);
		mController.setShareMedia(circleMedia);
		
		// 配置新浪平台分享信息
		SinaShareContent sinaShare = new SinaShareContent();
		sinaShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		sinaShare.setTitle("健康说");
		// The Sina body has the link appended straight after the text, with no separator.
		sinaShare.setShareContent(content + url);
		sinaShare.setTargetUrl(url);
		mController.setShareMedia(sinaShare);

		// 配置短信分享内容
		SmsShareContent smsShare = new SmsShareContent();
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
		// doConfirm runs once the user picks a platform and text: content is configured before
		// directShare, so the share always sends media built from this confirmation's text.
		KSDialogShareHome shareDialog = new KSDialogShareHome(context, data) {
			@Override
			public void doConfirm(SHARE_MEDIA platform, String value) {
				super.doConfirm(platform, value);
				KSLog.print(DotryResultHelpActivity.this.TAG, "分享 platform:" + platform + "  value:" + value);
				configShareContent(platform, value);
				mController.directShare(DotryResultHelpActivity.this.context, platform, null);
			}
		};
		shareDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 is ignored; any other result is forwarded to the SSO handler registered
		// for requestCode so the platform login can finish, and errors are only logged.
		if (resultCode != 100) {
			try {
				/** 使用SSO授权 **/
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
