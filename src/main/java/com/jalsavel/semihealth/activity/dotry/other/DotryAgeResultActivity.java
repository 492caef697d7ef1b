/*
 * Shows a body-age result for a score taken from the inherited data map, and lets the user share
 * it through the Umeng social SDK. onCreate copies data into result and then runs initView, which
 * sets the tip text, the portrait image and the age label. After that, initData registers the
 * share platforms. The tip field is the shared state: initView fills it, and the share dialog
 * later sends it as the post text. onActivityResult forwards sign-in results from Sina and Tencent
 * Weibo back to the SDK's handlers.
 */
package com.jalsavel.semihealth.activity.dotry.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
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

public class DotryAgeResultActivity extends BaseActivity{

	/**
	 * Holds the same map as the inherited data field; only its "score" entry is read.
	 */
	private Map<String, Object> result;
	
	/**
	 * A single Umeng service that every share call goes through; configShareContent reconfigures
	 * it before each share.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Stays empty until initView runs, so a share before that would send an empty text.
	 */
	private String tip = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotry_result_analyse_age);
		setTitle("体检结果");
		setItemRight(R.drawable.abc_share);
		// Must be assigned before initView, because initView reads the score straight from result.
		result = data;
		initView();
		initData();
	}

	private void initView() {
		 // The score is used as the displayed age. Each range below picks one fixed sentence, and
		 // the score is put in front of it. Any value outside 0 to 55, negatives included, falls
		 // to the last branch; for example, -3 or 70 gets the elderly sentence.
		 int score = KSStringUtil.getInt(result.get("score"));
		 if (score >= 0 && score <= 6) {
			 tip = score + "岁，哇，您的体质就如新生儿般至纯至阳，生机蓬勃，正处于迅速生长发育的过程中，好比旭日之初升，草木之方萌，蒸蒸日上，欣欣向荣。";
		 } else if (score >= 7 && score <= 13) {
			 tip = score + "岁，哇，您就像孩童般身体壮实，面色红润，精神饱满，吃饭香，大小便正常。";
		 } else if (score >= 14 && score <= 20) {
			 tip = score + "岁，哇，您的体质就像十七八岁的少年般生机蓬勃，气血充足，肌肉丰满，具备了生育能力，体质非常强健，抵抗力比较强，不易生病，即使生病，也很快好起来。";
		 } else if (score >= 21 && score <= 27) {
			 tip = score + "岁，哇，您的体质就像二十三、四岁的青年，筋骨强壮，生命活力旺盛，各种强力输出，各种了得。";
		 } else if (score >= 28 && score <= 35) {
			 tip = score + "岁，哇，您的体质就像三十多岁的壮年，身强力壮，虎背熊腰，钢筋铁骨，体格健壮。";
		 } else if (score >= 36 && score <= 45) {
			 tip = score + "岁，您的体质就像四十岁的中年人，体质状况有点下滑的迹象哦，开始慢慢衰老了，赶紧来保养吧，让时光慢些，让青春长流。";
		 } else if (score >= 46 && score <= 55) {
			 tip = score + "岁，您的体质就像50多岁的中老年人，体质状态较差，面容憔悴，发鬓斑白。";
		 } else {
			 tip = score + "岁，您的体质就是耋耄之年的老人家，老态龙钟，体弱多病，抗病能力差。";
		 }
		 ImageView imageView = (ImageView) findViewById(R.id.imageView);
		 TextView textAge = (TextView) findViewById(R.id.textAge);
		 TextView textDesc = (TextView) findViewById(R.id.textDesc);
		 
		 String gender = KSStringUtil.getString(getUser_2().get("gender"));
		 // A gender of "1" picks the female images and anything else picks the male ones. The
		 // cut-offs 13, 27 and 45 match the tip ranges, so for example a score of 30 gets the
		 // middle-aged image and the 28 to 35 sentence.
		 if ("1".equals(gender)) {
			 if (score <= 13) {
				 imageView.setImageResource(R.drawable.age_kid_girl);
			 } else if (score <= 27) {
				 imageView.setImageResource(R.drawable.age_young_girl);
			 } else if (score <= 45) {
				 imageView.setImageResource(R.drawable.age_middle_woman);
			 } else {
				 imageView.setImageResource(R.drawable.age_older_woman);
			 }
		 } else {
			 if (score <= 13) {
				 imageView.setImageResource(R.drawable.age_kid_boy);
			 } else if (score <= 27) {
				 imageView.setImageResource(R.drawable.age_young_boy);
			 } else if (score <= 45) {
				 imageView.setImageResource(R.drawable.age_middle_man);
			 } else {
				 imageView.setImageResource(R.drawable.age_older_man);
			 }
		 }
		 textAge.setText(""+score);
		 textDesc.setText(tip);
	}
	
	

	
	private void initData() {
		configSharePlatforms();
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
	
	
	/**
	 * 控件点击事件处理中心
	 * @param v
	 */
	@Override
	public void clickHandler(View v) {
		switch (v.getId()) {
		// Saves the user's gender into app data, then opens the analyse screen again with typeId
		// 4, after closing this result screen.
		case R.id.buttonConfirm:
			finish();
			putAppData("gender", getUser_2().get("gender"));
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("typeId", 4);
			KSUIUtil.openActivity(context, args, DotryAnalyseActivity.class);
			break;
		case R.id.buttonAsk:
			finish();
			KSUIUtil.openActivity(context, null, OnlineAskDoctorListActivity.class);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 分享
	 */
	public void doShare() {
		// The dialog calls doConfirm with the chosen platform. The content is built at that
		// moment, so the screenshot matches what is on screen then, and the text is this
		// activity's tip.
		KSDialogShare dialog = new KSDialogShare(context,tip){
			@Override
			public void doConfirm(SHARE_MEDIA share_MEDIA, String desc) {
				super.doConfirm(share_MEDIA, desc);
				KSLog.print(DotryAgeResultActivity.this.TAG, "分享 platform:"+share_MEDIA+"  value:"+desc);
				DotryAgeResultActivity.this.configShareContent(share_MEDIA,DotryAgeResultActivity.this.tip);
				// Shares straight to the chosen platform without the SDK's own picker.
				DotryAgeResultActivity.this.mController.directShare(DotryAgeResultActivity.this.context, share_MEDIA, null);
			}
		};
		dialog.show();
	}
	
	
	private void configShareContent(SHARE_MEDIA share_MEDIA,String desc) {
		// Renders the scroll view to a bitmap and writes it as a JPEG at quality 60 to the shared
		// path. Each call overwrites that one file, and every platform below except SMS and mail
		// loads its image from it.
		Bitmap bitmap = KSUIUtil.getBitmapFromView((ScrollView)findViewById(R.id.scrollView));
		KSUIUtil.saveJpeg(bitmap, KSFileUtil.SHAREPATH, 60);
		//设置新浪SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		//设置腾讯微博SSO handler
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		String shareHomeUrl = KSStringUtil.getString(getAppData("shareHomeUrl"));
		// When no share URL is stored in app data, a fixed default address is used.
		if (KSStringUtil.isEmpty(shareHomeUrl)) {
			shareHomeUrl = "http://www.share-home.example/";
		}
		
		// QQ分享
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		qqShareContent.setTitle("健康说");
		qqShareContent.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(qqShareContent);
		// QQ空间
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		qzone.setTitle("健康说");
		qzone.setShareContent(desc);
		qzone.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(qzone);
		//微信
		WeiXinShareContent weixinContent = new WeiXinShareContent(); 
		weixinContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		weixinContent.setTitle("健康说");
		weixinContent.setShareContent(desc);
		weixinContent.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(weixinContent);
		//微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		// The Moments title holds the whole tip, because this content sets no separate body text.
		circleMedia.setTitle("【健康说】"+desc);
		circleMedia.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(circleMedia);
		// 新浪微博
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareImage(new UMImage(context,new File(KSFileUtil.SHAREPATH)));
		sinaContent.setTitle("健康说");
		// Sina gets the URL appended to its text as well as set as the target URL.
		sinaContent.setShareContent(desc+shareHomeUrl);
		sinaContent.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(sinaContent);
		//短信
		SmsShareContent smsContent = new SmsShareContent();
		// SMS and mail share the app icon resource instead of the screenshot.
		smsContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		smsContent.setShareContent(desc);
		mController.setShareMedia(smsContent);
		//邮箱
		MailShareContent mailShareContent = new MailShareContent();
		mailShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		mailShareContent.setTitle("健康说");
		mailShareContent.setShareContent(desc);
		mController.setShareMedia(mailShareContent);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Returns a handler only when the request code belongs to a registered SSO handler, so
			// other activity results pass through unchanged. Failures are logged and not rethrown.
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			KSLog.printException("onActivityResult出错", e);
		}
	}

}
