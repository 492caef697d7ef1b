/*
 * Shows a body-constitution test result as four vertically swiped pages and lets the user share
 * it, retake the test or go on. Each page picks its images from one result code, read from the
 * last saved result. onCreate builds the pager first and then calls configSharePlatforms. The
 * first page stores the share image and text in static fields. doShare later passes that text to
 * the share dialog, and configShareContent applies the image and text to every platform just
 * before a direct share. onActivityResult hands login results back to the share service's SSO
 * handler that matches the request code.
 */
package com.jalsavel.semihealth.activity.dotry.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.customui.KSDialogShare;
import com.jalsavel.semihealth.customui.VerticalViewPager;
import com.jalsavel.semihealth.local.LocalFileImpl;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotryTizhiResultOneActivity extends BaseActivity{
	
	private VerticalViewPager mPager;
	private BaseFragmentAdapter mAdapter;
	
	/**
	 * Static, so the value is shared by every instance of this screen and outlives any one of
	 * them; ResultFragment1 sets it and doShare reads it.
	 */
	private static String shareContent;
	
	/**
	 * Drawable id of the share image, which configShareContent wraps in a UMImage for five
	 * platforms; it keeps the same value as the first page's picture.
	 */
	private static int shareResId;
	
	/**
	 * One share service per screen instance; configShareContent fills it, doShare sends through it
	 * and onActivityResult asks it for SSO handlers.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dotry_tizhi_result_one);
		setTitle("体检结果");
		
		initView();
		initData();
		
	}
	
	
	private void initView() {
		// Takes "viewResultCode" from the last saved result as a string; every page compares it
		// against TA through TM, and anything else, including an empty value, shows the pinghe
		// images.
		String tizhiCode = KSStringUtil.getString(LocalFileImpl.getInstance().getLastResultTizhi(context).get("viewResultCode"));
		
		// The list order is the page order, so ResultFragment1, the only page that sets the share
		// fields, is the first page shown.
		List<BaseFragment> datas = new ArrayList<BaseFragment>();
		datas.add(new ResultFragment1(tizhiCode));
		datas.add(new ResultFragment2(tizhiCode));
		datas.add(new ResultFragment3(tizhiCode));
		datas.add(new ResultFragment4(tizhiCode));
		
		mAdapter = new BaseFragmentAdapter(getSupportFragmentManager(), datas);
		
		mPager = (VerticalViewPager)findViewById(R.id.viewPager);
		mPager.setAdapter(mAdapter);
	}
	
	private void initData() {
		
		configSharePlatforms();
	}
	
	/**
	 * Only this first page writes shareResId and shareContent. Until its view is created they keep
	 * their last values (0 and null at first), and doShare reads shareContent at click time. The
	 * pages are static classes that keep the constitution code in their arguments, so that Android
	 * can recreate them.
	 */
	public static class ResultFragment1 extends BaseFragment {
		private String tizhiCode;
		/**
		 * Only chooses the layout; the one-argument constructor calls it first, so resId is set
		 * whether the page is built here or recreated from its arguments.
		 */
		public ResultFragment1() {
			resId = R.layout.tizhi_result1;
		}
		
		public ResultFragment1(String tizhiCode) {
			this();
			Bundle args = new Bundle();
			args.putString("tizhiCode", tizhiCode);
			setArguments(args);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Read from the arguments rather than kept from the constructor, because a recreated
			// page gets its data only through its arguments.
			tizhiCode = getArguments().getString("tizhiCode");
			// The layout must hold an ImageView with id imageView; getView is already available
			// here because onActivityCreated runs after the page's view is made.
			ImageView image = (ImageView)getView().findViewById(R.id.imageView);
			
			// Each branch sets the share image to the same drawable it displays. For example, "TC"
			// gives tizhi_yinxu1 and the yinxu text. A null code fails every equals test, because
			// the literal is the receiver.
			if ("TA".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_pinghe1;
				shareContent = "我属平和型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_pinghe1);
				
			} else if ("TB".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_yangxu1;
				shareContent = "我属阳虚型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_yangxu1);
				
			} else if ("TC".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_yinxu1;
				shareContent = "我属阴虚型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_yinxu1);
				
			} else if ("TD".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_qixu1;
				shareContent = "我属气虚型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_qixu1);
				
			} else if ("TE".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_tanshi1;
				shareContent = "我属痰湿型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_tanshi1);
				
			} else if ("TF".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_shire1;
				shareContent = "我属湿热型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_shire1);
				
			} else if ("TG".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_yuxue1;
				shareContent = "我属瘀血型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_yuxue1);
				
			} else if ("TH".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_qiyu1;
				shareContent = "我属气郁型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_qiyu1);
				
			} else if ("TI".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_tebing1;
				shareContent = "我属特禀型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_tebing1);
				
			} else if ("TJ".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_hanyu1;
				shareContent = "我属寒瘀型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_hanyu1);
				
			} else if ("TK".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_hanshi1;
				shareContent = "我属寒湿型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_hanshi1);
				
			} else if ("TL".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_hantanyuzhu1;
				shareContent = "我属寒痰瘀阻型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_hantanyuzhu1);
				
			} else if ("TM".equals(tizhiCode)) {
				shareResId = R.drawable.tizhi_tanyu1;
				shareContent = "我属痰瘀型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_tanyu1);
				
			} else {
				shareResId = R.drawable.tizhi_pinghe1;
				shareContent = "我属平和型体质，你呢？";
				image.setImageResource(R.drawable.tizhi_pinghe1);
			}
			
		}
	}
	
	/**
	 * Second page, using the same code table as the first page with images ending in 2; it reads
	 * no share state and sets none, and unknown codes show pinghe.
	 */
	public static class ResultFragment2 extends BaseFragment {
		private String tizhiCode;
		public ResultFragment2() {
			resId = R.layout.tizhi_result2;
		}
		
		public ResultFragment2(String tizhiCode) {
			this();
			Bundle args = new Bundle();
			args.putString("tizhiCode", tizhiCode);
			setArguments(args);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			tizhiCode = getArguments().getString("tizhiCode");
			ImageView image = (ImageView)getView().findViewById(R.id.imageView);
			if ("TA".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_pinghe2);
				
			} else if ("TB".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yangxu2);
				
			} else if ("TC".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yinxu2);
				
			} else if ("TD".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qixu2);
				
			} else if ("TE".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanshi2);
				
			} else if ("TF".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_shire2);
				
			} else if ("TG".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yuxue2);
				
			} else if ("TH".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qiyu2);
				
			} else if ("TI".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tebing2);
				
			} else if ("TJ".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanyu2);
				
			} else if ("TK".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanshi2);
				
			} else if ("TL".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hantanyuzhu2);
				
			} else if ("TM".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanyu2);
			} else {
				image.setImageResource(R.drawable.tizhi_pinghe2);
			}
		}
	}
	
	/**
	 * Third page, using the same table with images ending in 3 and the tizhi_result3 layout; it
	 * has no share state.
	 */
	public static class ResultFragment3 extends BaseFragment {
		private String tizhiCode;
		public ResultFragment3() {
			resId = R.layout.tizhi_result3;
		}
		
		public ResultFragment3(String tizhiCode) {
			this();
			Bundle args = new Bundle();
			args.putString("tizhiCode", tizhiCode);
			setArguments(args);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			tizhiCode = getArguments().getString("tizhiCode");
			ImageView image = (ImageView)getView().findViewById(R.id.imageView);
			if ("TA".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_pinghe3);
				
			} else if ("TB".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yangxu3);
				
			} else if ("TC".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yinxu3);
				
			} else if ("TD".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qixu3);
				
			} else if ("TE".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanshi3);
				
			} else if ("TF".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_shire3);
				
			} else if ("TG".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yuxue3);
				
			} else if ("TH".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qiyu3);
				
			} else if ("TI".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tebing3);
				
			} else if ("TJ".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanyu3);
				
			} else if ("TK".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanshi3);
				
			} else if ("TL".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hantanyuzhu3);
				
			} else if ("TM".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanyu3);
			} else {
				image.setImageResource(R.drawable.tizhi_pinghe3);
			}
		}
	}
	
	/**
	 * Fourth page, using the same table with images ending in 4 and the tizhi_result4 layout; it
	 * has no share state.
	 */
	public static class ResultFragment4 extends BaseFragment {
		private String tizhiCode;
		public ResultFragment4() {
			resId = R.layout.tizhi_result4;
		}
		
		public ResultFragment4(String tizhiCode) {
			this();
			Bundle args = new Bundle();
			args.putString("tizhiCode", tizhiCode);
			setArguments(args);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			tizhiCode = getArguments().getString("tizhiCode");
			ImageView image = (ImageView)getView().findViewById(R.id.imageView);
			if ("TA".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_pinghe4);
				
			} else if ("TB".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yangxu4);
				
			} else if ("TC".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yinxu4);
				
			} else if ("TD".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qixu4);
				
			} else if ("TE".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanshi4);
				
			} else if ("TF".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_shire4);
				
			} else if ("TG".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yuxue4);
				
			} else if ("TH".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qiyu4);
				
			} else if ("TI".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tebing4);
				
			} else if ("TJ".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanyu4);
				
			} else if ("TK".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanshi4);
				
			} else if ("TL".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hantanyuzhu4);
				
			} else if ("TM".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanyu4);
			} else {
				image.setImageResource(R.drawable.tizhi_pinghe4);
			}
		}
	}
	
	@Override
	public void clickHandler(View v) {
		switch (v.getId()) {
		
		case R.id.buttonClose:
			doBack();
			break;

		case R.id.buttonShare:
			doShare();
			break;
			
		case R.id.buttonGo:
			// Finishing before opening the next screen takes this one off the back stack, so Back
			// from the next screen does not return here.
			finish();
			openActivity(context, null, DotryTizhiResultTwoActivity.class);
			break;
			
		case R.id.buttonAgain:
			// Closes this result before reopening the analysis screen, and copies the user's
			// gender into app data so that screen can read it.
			finish();
			putAppData("gender", getUser_2().get("gender"));
			Map<String,Object> data = new HashMap<String, Object>();
			// The analysis screen receives typeId 3 through the data map passed to openActivity.
			data.put("typeId", 3);
			KSUIUtil.openActivity(context, data, DotryAnalyseActivity.class);
			break;

		default:
			break;
		}
	}
	
	public void doShare() {
		// Uses shareContent as it stands at click time, which is null if the first page's view has
		// not yet been created.
		KSDialogShare dialog = new KSDialogShare(context,shareContent) {
			
			@Override
			public void doConfirm(SHARE_MEDIA shareMedia, String shareContent) {
				super.doConfirm(shareMedia, shareContent);
				
				KSLog.print(DotryTizhiResultOneActivity.this.TAG, "分享 platform:" + shareMedia + "  value:" + shareContent);
				// Must run before directShare so the controller already holds content for the
				// chosen platform when it sends.
				configShareContent(shareMedia, shareContent);
				
				//直接分享
				mController.directShare(DotryTizhiResultOneActivity.this.context, shareMedia, null);
			}
		};
		dialog.show();
		
	}
	
	/**
	 * 配置分享的内容
	 */
	private void configShareContent(SHARE_MEDIA platform, String value) {
		//设置新浪SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		
		//设置腾讯微博SSO handler
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		
		// The link comes from app data when present and falls back to the built-in home address
		// when it is empty.
		String shareHomeUrl = KSStringUtil.getString(getAppData("shareHomeUrl"));
		if (KSStringUtil.isEmpty(shareHomeUrl)) {
			shareHomeUrl = "http://www.share-home.example/";
		}
		
		//qq分享内容
		QQShareContent qqShareContent = new QQShareContent();
		// QQ content carries an image, title and link but no text, so the result text is not sent
		// to QQ.
		qqShareContent.setShareImage(new UMImage(context, shareResId));
		qqShareContent.setTitle("健康说");
		qqShareContent.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(qqShareContent);
		
		//qq空间分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, shareResId));
		qzone.setTitle("健康说");
		qzone.setShareContent(value);
		qzone.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(qzone);
		
		//微信分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareImage(new UMImage(context, shareResId));
		weixinContent.setTitle("健康说");
		weixinContent.setShareContent(value);
		weixinContent.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(weixinContent);
		
		//朋友圈分享
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareImage(new UMImage(context, shareResId));
		// WeChat Moments content has no text body, so the result text goes into the title after
		// the app-name prefix.
		circleMedia.setTitle("【健康说】"+value);
		circleMedia.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(circleMedia);
		
		//sina分享内容
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareImage(new UMImage(context, shareResId));
		sinaContent.setTitle("健康说");
		// Sina content has the link appended to the text with no separator, so the link also
		// appears in the posted text.
		sinaContent.setShareContent(value + shareHomeUrl);
		sinaContent.setTargetUrl(shareHomeUrl);
		mController.setShareMedia(sinaContent);
		
		//短信分享
		SmsShareContent smsShareContent = new SmsShareContent();
		// SMS and mail use the launcher icon instead of the result image and carry no link.
		smsShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		smsShareContent.setShareContent(value);
		mController.setShareMedia(smsShareContent);
		
		//邮件分享
		MailShareContent mailShareContent = new MailShareContent();
		mailShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		mailShareContent.setTitle("健康说");
		mailShareContent.setShareContent(value);
		mController.setShareMedia(mailShareContent);
		
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Calls super first so the base activity still sees every result before the SSO lookup.
		super.onActivityResult(requestCode, resultCode, data);
		
		//SSO 授权回调
		try {
			// Finds the handler registered for this request code; a result from any other screen
			// gives null and is ignored.
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			KSLog.printException("onActivityResult出错",e);
		}
	}




}
