/*
 * Shows the result of a cold/heat constitution test, taken from the inherited data map, and lets
 * the user share it. onCreate caches colors and views through initView, then initData reads two
 * numbers from the map. "huoli" is turned into a score that a timer task animates onto the arc one
 * point per tick. "hanre" picks a tag and one of five title, description and image bands, and
 * these also build the tip string. The action-bar share button opens a dialog whose confirm step
 * builds per-platform content from a screenshot plus tip, then shares directly; onActivityResult
 * passes sign-in callbacks back to the registered handler.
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
 * 寒热测试结果解析
 * @类名 DotryHanreResultActivity
 */
public class DotryHanreResultActivity extends BaseActivity {

	/**
	 * When null, initData skips all result, progress and sharing setup, leaving the screen at its
	 * initial state.
	 */
	private Map<String, Object> result;

	/**
	 * One service instance serves doShare, configShareContent and onActivityResult, so handlers
	 * registered while sharing are found again when the callback arrives.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * The three colors are loaded in initView and read later by the timer's UI runnable, so they
	 * must be set before startProgress runs.
	 */
	private int COLOR_RED;
	private int COLOR_ORANGE;
	private int COLOR_GREEN;
	private ArcProgress arcProgress1;
	private LinearLayout layout1;
	/**
	 * First holds the absolute raw value, then is overwritten in place with the 40 to 100 display
	 * score.
	 */
	private int huoli;
	/**
	 * Stays empty until initTitleDesc runs; doShare reads whatever it holds at click time.
	 */
	private String tip = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotry_result_analyse_hanre);
		setTitle("体检结果");
		setItemRight(R.drawable.abc_share);
		// Must be assigned before initData, which reads only this field.
		result = data;

		// initView must come first because initProgressData uses layout1, arcProgress1 and the
		// color fields.
		initView();
		initData();
	}

	private void initView() {
		COLOR_RED = getResources().getColor(R.color.result_red);
		COLOR_ORANGE = getResources().getColor(R.color.result_orange);
		COLOR_GREEN = getResources().getColor(R.color.result_green);

		layout1 = (LinearLayout) findViewById(R.id.layout1);
		arcProgress1 = (ArcProgress) findViewById(R.id.progressArc1);
		initProgressView();
	}

	/**
	 * 进度图初始化
	 */
	private void initProgressView() {
		// Starting from 0 makes the timer count up to the score; the red start color matches the
		// below-75 band.
		arcProgress1.setProgress(0);
		arcProgress1.setTextColor(COLOR_RED);
		arcProgress1.setFinishedStrokeColor(COLOR_RED);
	}

	private void initData() {
		if (result != null) {
			configSharePlatforms();
			// Drives both the tag text and the band choice below.
			float hanre = KSStringUtil.getFloat(result.get("hanre"));

			initProgressData(result);
			initProgressDesc(hanre);
			initTitleDesc(hanre);
		}
	}

	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.buttonConfirm:// 重新测试
			finish();
			// The current activity finishes first; gender is stored in app data and the analysis
			// screen reopens with typeId 1.
			putAppData("gender", getUser_2().get("gender"));
			Map<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("typeId", 1);
			KSUIUtil.openActivity(context, tempMap, DotryAnalyseActivity.class);
			break;
		case R.id.buttonAsk:// 在线咨询
			finish();
			KSUIUtil.openActivity(context, null, OnlineAskDoctorListActivity.class);
			break;

		default:
			break;
		}
	}

	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		case R.id.barItemRight:// 分享统计
			// The analytics event is sent before the dialog opens, so it counts clicks rather than
			// completed shares.
			umOnEvent("result_clickshare");
			doShare();
			break;
		default:
			super.actionBarClick(v);
			break;
		}
	}

	/**
	 * 获取进度条相关数据
	 */
	private void initProgressData(Map<String, Object> result) {
		// Math.abs folds negative inputs onto positive ones. Each 20-wide band maps to 10 points,
		// with Math.round rounding halves up: 10 gives (20-10)*0.5+90 = 95, 0 gives 100, 19 gives
		// round(0.5)+90 = 91.
		huoli = Math.abs(KSStringUtil.getInt(result.get("huoli")));
		if (huoli >= 0 && huoli < 20) {// 90-100分
			huoli = (int) Math.round((20 - huoli) * 0.5) + 90;
		} else if (huoli >= 20 && huoli < 40) {// 80-90分
			huoli = (int) Math.round((40 - huoli) * 0.5) + 80;
		} else if (huoli >= 40 && huoli < 60) {// 70-80分
			huoli = (int) Math.round((60 - huoli) * 0.5) + 70;
		} else if (huoli >= 60 && huoli < 80) {// 60-70分
			huoli = (int) Math.round((80 - huoli) * 0.5) + 60;
		} else {// 40-60分
			huoli = (int) Math.round((100 - huoli) * 1.0) + 40;
		}

		// These 90 and 75 cut-offs match the color thresholds used while animating, so the header
		// and the final arc agree.
		if (huoli >= 90) {
			layout1.setBackgroundResource(R.drawable.result_title_bg_green);
		} else if (huoli >= 75) {
			layout1.setBackgroundResource(R.drawable.result_title_bg_orange);
		} else {
			layout1.setBackgroundResource(R.drawable.result_title_bg_red);
		}

		// The animation starts after 100 ms and climbs to the mapped score.
		startProgress(arcProgress1, 100, huoli);
	}

	private void initProgressDesc(float hanre) {
		TextView text1 = (TextView) findViewById(R.id.textTag1);
		// Zero counts as 上火, not 寒.
		if (hanre < 0) {// 寒性
			text1.setText("寒");
		} else {
			text1.setText("上火");
		}
	}

	private void initTitleDesc(float hanre) {
		TextView title1 = (TextView) findViewById(R.id.textTitle1);
		ImageView image1 = (ImageView) findViewById(R.id.imageView1);
		TextView desc1 = (TextView) findViewById(R.id.textDesc1);

		// Bands are half-open and the last one is closed at 1; for example -0.45 falls in the 偏寒
		// band. Outside -1..1, or NaN, no branch runs, so the views keep their previous content.
		if (-1 <= hanre && hanre < -0.6) {//"寒性体质：精神虚弱且容易疲劳，脸色苍白、唇色淡，手脚冰冷、对夏天承受力强，对冬天承受力差，不喜欢动，容易腹泻。\n"
			title1.setText("您属于寒性体质");
			desc1.setText("精神虚弱且容易疲劳，脸色苍白、唇色淡，手脚冰冷、对夏天承受力强，对冬天承受力差，不喜欢动，容易腹泻。");
			image1.setImageResource(R.drawable.hanre_1);
		} else if (-0.6 <= hanre && hanre < -0.3) {//偏寒体质：精神虚弱且容易疲劳，脸色苍白、唇色淡，怕冷、怕吹风、喜欢喝热饮、吃热食、对夏天承受力强，对冬天承受力差，不喜欢动。
			title1.setText("您的体质偏寒");
			desc1.setText("精神虚弱且容易疲劳，脸色苍白、唇色淡，怕冷、怕吹风、喜欢喝热饮、吃热食、对夏天承受力强，对冬天承受力差，不喜欢动。");
			image1.setImageResource(R.drawable.hanre_2);
		} else if (-0.3 <= hanre && hanre < 0.3) {//平和体质：食欲正常、睡眠良好、耐寒耐暑、精力充沛
			title1.setText("您的体质平和");
			desc1.setText("食欲正常、睡眠良好、耐寒耐暑、精力充沛");
			image1.setImageResource(R.drawable.hanre_3);
		} else if (0.3 <= hanre && hanre < 0.6) {//偏热体质：对冬天承受力较强，容易口干口渴，喜欢喝冷饮。
			title1.setText("您的体质偏热");
			desc1.setText("对冬天承受力较强，容易口干口渴，喜欢喝冷饮。");
			image1.setImageResource(R.drawable.hanre_4);
		} else if (0.6 <= hanre && hanre <= 1) {//"热性体质,身体较有热感,脸色红赤,容易口渴舌燥,喜欢喝冷饮,小便色黄赤而量少,进入冷气房就倍感舒适。"
			title1.setText("您属于热性体质");
			desc1.setText("身体较有热感,脸色红赤,容易口渴舌燥,喜欢喝冷饮,小便色黄赤而量少,进入冷气房就倍感舒适。");
			image1.setImageResource(R.drawable.hanre_5);
		}
		// Joined with a full-width colon; this text becomes the share dialog text and every
		// platform's share content.
		tip = title1.getText() + "：" + desc1.getText();
	}

	/**
	 * 开始播放，产生流动效果
	 */
	private void startProgress(final ArcProgress arcProgress, int timerDelay, final int result) {
		// Fires every 50 ms after the delay and does each step on the UI thread. One point per
		// tick means a score of 95 takes about 95 ticks, near 4.75 seconds.
		KSStringUtil.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int i = arcProgress.getProgress();
						if (i >= result) {
							arcProgress.setProgress(result);// 结束即退出
							// This cancel belongs to the enclosing TimerTask, so it stops further
							// ticks once the target is reached.
							cancel();
						} else {
							i++;
							// Clamps the step so the arc never passes the target.
							i = i >= result ? result : i;

							arcProgress.setProgress(i);
							if (i >= 90) {
								arcProgress.setTextColor(COLOR_GREEN);
								arcProgress.setFinishedStrokeColor(COLOR_GREEN);
							} else if (i >= 75) {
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
		}, timerDelay, 50);
	}

	/**
	 * 返回监听
	 */
	@Override
	public void doBack() {
		// With no user, only this screen closes; otherwise KSActivityManager.finishAll is called
		// with MainActivity.class.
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
		// The dialog is seeded with tip, but confirm shares the activity's tip field; the dialog's
		// content argument is only logged.
		final KSDialogShare shareDialog = new KSDialogShare(context, tip) {
			@Override
			public void doConfirm(SHARE_MEDIA platform, String content) {
				super.doConfirm(platform, content);
				KSLog.print(TAG, "分享 platform:" + platform + "  value:" + content);

				configShareContent(platform, DotryHanreResultActivity.this.tip);// 配置分享内容
				mController.directShare(context, platform, null);
			}
		};
		shareDialog.show();
	}

	/**
	 * 配置分享内容
	 */
	private void configShareContent(SHARE_MEDIA platform, String content) {
		// The scroll view is captured and saved as a JPEG at quality 60 to one shared path; the
		// first five platform images below read that file, so the save must happen first.
		Bitmap bitmap = KSUIUtil.getBitmapFromView((ScrollView) findViewById(R.id.scrollView));
		KSUIUtil.saveJpeg(bitmap, KSFileUtil.SHAREPATH, 60);

		// These SSO handlers are registered on each confirm and are looked up again in
		// onActivityResult.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

		String url = KSStringUtil.getString(getAppData("shareHomeUrl"));
		// An empty app-data URL falls back to the default home link.
		if (KSStringUtil.isEmpty(url)) {
			url = "http://www.share-home.example/";
		}

		// QQ设置内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		qqShareContent.setTitle("健康说");
		qqShareContent.setTargetUrl(url);
		mController.setShareMedia(qqShareContent);

		// qq空间设置内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		qzone.setTitle("健康说");
		qzone.setShareContent(content);
		qzone.setTargetUrl(url);
		mController.setShareMedia(qzone);

		// 微信设置内容
		WeiXinShareContent weiXinShareContent = new WeiXinShareContent();
		weiXinShareContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		weiXinShareContent.setTitle("健康说");
		weiXinShareContent.setShareContent(content);
		weiXinShareContent.setTargetUrl(url);
		mController.setShareMedia(weiXinShareContent);

		// 微信朋友圈设置内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		// WeChat Moments gets no separate content, so the title carries the result text.
		circleMedia.setTitle("【健康说】" + content);
		circleMedia.setTargetUrl(url);
		mController.setShareMedia(circleMedia);

		// 新浪微博分享内容
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		sinaContent.setTitle("健康说");
		// Weibo receives the link appended directly to the text as well as a target URL.
		sinaContent.setShareContent(content + url);
		sinaContent.setTargetUrl(url);
		mController.setShareMedia(sinaContent);

		// 短信分享内容
		SmsShareContent smsContent = new SmsShareContent();
		// SMS and mail attach the launcher icon instead of the screenshot.
		smsContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		smsContent.setShareContent(content);
		mController.setShareMedia(smsContent);

		// 邮件分享内容
		MailShareContent mail = new MailShareContent();
		mail.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		mail.setTitle("健康说");
		mail.setShareContent(content);
		mController.setShareMedia(mail);
	}

	/** 处理第三方授权回调 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// The handler is found by request code; any exception is logged and not rethrown, so
			// the activity keeps running.
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			KSLog.printException("onActivityResult出错", e);
		}
	}
}
