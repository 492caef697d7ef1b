/*
 * Shows a constitution test result. onCreate takes the result map from the base class and fills
 * the heading and detail views from a code-keyed info map cached on the device; when that cache is
 * empty it downloads and caches the map, then redraws both views. The detail entry's remark
 * decides whether the confirm button opens the habit screen or the next question screen with the
 * same result map. The right action bar item opens a share dialog whose chosen platform and text
 * drive configShareContent before a direct share, and onActivityResult hands SSO authorization
 * results back to the share controller.
 */
package com.jalsavel.semihealth.activity.dotry.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.habit.DotryHabitActivity;
import com.jalsavel.semihealth.customui.KSDialogShare;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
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
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 检测结果页
 *
 */
public class DotryTizhiResultOneActivity1 extends BaseActivity {

	//友盟分享
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * Map handed in by the caller; read for viewResult, code and codeName, and passed on unchanged
	 * to the next screen and to the share dialog.
	 */
	private Map<String,Object> result;
	/**
	 * Map from a constitution code to that code's info map, taken from the local cache or filled
	 * by downLoadResultList.
	 */
	private Map<String,Object> resultInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotry_tizhi_result_one);
		setTitle("体检结果");
		// Unchecked cast of the base class's data; the view methods read it without a null check,
		// while initData checks it.
		result = (Map<String,Object>)this.data;

		// initView must run after result is set, since both view builders read it.
		initView();
		initData();

		// Sent on every creation of this screen, including re-creation after a configuration
		// change.
		KSUIUtil.sendBroadcast(context,"tizhisuccess",null);
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		resultInfo = LocalFileImpl.getInstance().getResultInfo(context);
		// A null or empty cache starts an asynchronous download, but the views are still built
		// right below from whatever is present and built again from the download callback.
		if(resultInfo==null||resultInfo.isEmpty()){
			downLoadResultList();
		}

		initResultView();
		initInfoView();
	}

	/**
	 * 下载体质结果列表
	 */
	public void downLoadResultList() {
		// Posts with no parameters; onSuccess runs later, after initView has already returned.
		KSHttp.post("/tongue2/tizhiList.htm", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject object) {
				super.onSuccess(statusCode, headers, object);
				try{
					KSLog.print("获取体质结果列表 object:"+object);
					Map<String,Object> map = KSJson.toMap(object);
					// Only statusCode 8 is acted on; any other code leaves the cache and the views
					// unchanged.
					if(KSStringUtil.getInt(map.get("statusCode"))==8){
						@SuppressWarnings("unchecked")
						List<Map<String,Object>> result = (List<Map<String, Object>>) map.get("result");
						if(result!=null){
							Map<String,Object> m = new HashMap<String, Object>();
							// Keys each entry by its code as a string, so if two entries share
							// code "TB", the later one replaces the earlier.
							for(Map<String,Object> data:result){
								String key = KSStringUtil.getString(data.get("code"));
								m.put(key,data);
							}
							// Saved before the redraw because initInfoView reads the cache through
							// LocalFileImpl rather than the field.
							LocalFileImpl.getInstance().saveResultInfo(context,m);
							resultInfo = m;

							initResultView();
							initInfoView();
						}
					}
				}catch(Exception e){
					// Parse or cast failures are only logged; no retry is made.
					KSLog.printException("获取体质结果列表出错", e);
				}
			}
		});


	}


	/**
	 * 初始化结果页视图
	 */
	private void initResultView(){
		try{
			String viewResult = KSStringUtil.getString(result.get("viewResult"));
			TextView textResult = (TextView)findViewById(R.id.textResult);
			// Precedence is viewResult, then the cached entry's "result" for the code, then
			// codeName, each followed by "体质". Example: viewResult empty, code "TB", cached TB
			// result "X" gives "X体质".
			if(KSStringUtil.isEmpty(viewResult)){
				String questionCode = KSStringUtil.getString(result.get("code"));
				if(KSStringUtil.isNotEmpty(questionCode)){
					// If resultInfo is null or lacks this code, the lookup throws, the catch below
					// logs it, and the layout's text stays.
					Map<String,Object> tizhi = (Map<String, Object>) resultInfo.get(questionCode);
					textResult.setText(KSStringUtil.getString(tizhi.get("result"))+"体质");
				}else{
					textResult.setText(KSStringUtil.getString(result.get("codeName"))+"体质");
				}
			}else{
				textResult.setText(viewResult+"体质");
			}

		}catch(Exception e){
			KSLog.printException("初始化结果页数据出错", e);
		}
	}

	/**
	 *
	 *  初始化体质详情视图
	 */
	private void initInfoView(){
		try{
			String code = KSStringUtil.getString(result.get("code"));
			// This local map shadows the field and re-reads the cache; while a download is pending
			// it can be null, so the lookup throws and the views keep their layout values until
			// the callback calls this again.
			Map<String,Object> resultInfo = LocalFileImpl.getInstance().getResultInfo(context);
			Map<String,Object> info = (Map<String, Object>) resultInfo.get(code);

			ImageView image = (ImageView) findViewById(R.id.imageView);
			TextView textXingti = (TextView)findViewById(R.id.textXingti);
			TextView textXinli = (TextView)findViewById(R.id.textXinli);
			TextView textHuanjing = (TextView)findViewById(R.id.textHuanjing);
			TextView textFabing = (TextView)findViewById(R.id.textFabing);
			TextView textDesc = (TextView)findViewById(R.id.textDesc);
			Button confirmButton = (Button)findViewById(R.id.buttonConfirm);

			String remark = KSStringUtil.getString(info.get("remark"));
			// An empty remark hides the description, and the button opens the habit screen with no
			// data; otherwise the button moves on and forwards result.
			if(KSStringUtil.isEmpty(remark)){
				textDesc.setVisibility(TextView.GONE);
				confirmButton.setText("添加调理");
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KSUIUtil.openActivity(context, null, DotryHabitActivity.class);
					}
				});

			}else{
				textDesc.setVisibility(TextView.VISIBLE);
				confirmButton.setText("下一步");
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KSUIUtil.openActivity(context, result, DotryTizhiAskTwoActivity.class);
					}
				});
			}

			// Picks the image by code; any other code, including an empty one, falls back to the
			// same image as "TA".
			if("TA".equals(code)){
				image.setImageResource(R.drawable.tizhi_pinghe);
			}else if("TB".equals(code)){
				image.setImageResource(R.drawable.tizhi_yangxu);
			}else if("TC".equals(code)){
				image.setImageResource(R.drawable.tizhi_yinxu);
			}else if("TD".equals(code)){
				image.setImageResource(R.drawable.tizhi_qixu);
			}else if("TE".equals(code)){
				image.setImageResource(R.drawable.tizhi_tanshi);
			}else if("TF".equals(code)){
				image.setImageResource(R.drawable.tizhi_shire);
			}else if("TG".equals(code)){
				image.setImageResource(R.drawable.tizhi_yuxue);
			}else if("TH".equals(code)){
				image.setImageResource(R.drawable.tizhi_qiyu);
			}else if("TI".equals(code)){
				image.setImageResource(R.drawable.tizhi_tebing);
			}else if("TJ".equals(code)){
				image.setImageResource(R.drawable.tizhi_hanyu);
			}else if("TK".equals(code)){
				image.setImageResource(R.drawable.tizhi_hanshi);
			}else if("TL".equals(code)){
				image.setImageResource(R.drawable.tizhi_hantanyuzhu);
			}else if("TM".equals(code)){
				image.setImageResource(R.drawable.tizhi_tanyu);
			}else{
				image.setImageResource(R.drawable.tizhi_pinghe);
			}

			textXingti.setText(KSStringUtil.getString(info.get("xingti")));
			textXinli.setText(KSStringUtil.getString(info.get("xinli")));
			textHuanjing.setText(KSStringUtil.getString(info.get("huanjing")));
			textFabing.setText(KSStringUtil.getString(info.get("fabing")));
			textDesc.setText(remark);
		}catch(Exception e){
			KSLog.printException("初始化结果页数据出错", e);
		}
	}

	/**
	 * Share setup is skipped when no result map was passed in.
	 */
	private void initData() {
		//初始化分享列表
		if(result!=null)
		configSharePlatforms();
	}


	//事件注册
	@Override
	public void actionBarClick(View view) {
		switch(view.getId()){
			// The right bar item logs an analytics event before opening the share dialog; every
			// other item goes to the base class.
			case R.id.barItemRight:
				umOnEvent("v2_result_share");
				doShare();
			break;
			default:
				super.actionBarClick(view);
			break;
		}
	}


	/**
	 * 配置友盟分享内容
	 * @param plat
	 * @param shareContent
	 */
	private void configShareContent(SHARE_MEDIA plat,String shareContent){
		// 截取结果页保存为分享图片
		Bitmap bitmap = KSUIUtil.getBitmapFromView((ScrollView) findViewById(R.id.scrollView));
		// Writes the screenshot to SHAREPATH, and the image contents below read that same file, so
		// this has to come first; each share overwrites it.
		KSUIUtil.saveJpeg(bitmap, KSFileUtil.SHAREPATH,60);

		// 添加新浪SSO授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		// 添加腾讯微博SSO授权
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

		//分享的跳转地址
		String targetUrl = "http://www.shareapp.example/";

		// QQ
		QQShareContent qqShareContent = new QQShareContent();
		// The QQ content gets only image, title and link; the user's text is not set on it.
		qqShareContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		qqShareContent.setTitle("健康说");
		qqShareContent.setTargetUrl(targetUrl);
		mController.setShareMedia(qqShareContent);

		// QZone
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		qzone.setTitle("健康说");
		qzone.setShareContent(shareContent);
		qzone.setTargetUrl(targetUrl);
		mController.setShareMedia(qzone);

		// 微信
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		weixinContent.setTitle("健康说");
		weixinContent.setShareContent(shareContent);
		weixinContent.setTargetUrl(targetUrl);
		mController.setShareMedia(weixinContent);

		// 微信朋友圈
		CircleShareContent circleMedia2 = new CircleShareContent();
		circleMedia2.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		// Circle content has no separate body, so the share text goes into the title after a
		// bracketed app name.
		circleMedia2.setTitle("【健康说】"+shareContent);
		circleMedia2.setTargetUrl(targetUrl);
		mController.setShareMedia(circleMedia2);

		// 新浪微博
		SinaShareContent sinaShareContent = new SinaShareContent();
			sinaShareContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		sinaShareContent.setTitle("健康说");
			// Sina text carries the link appended to it as well as setting it as the target.
			sinaShareContent.setShareContent(shareContent+targetUrl);
			sinaShareContent.setTargetUrl(targetUrl);
		mController.setShareMedia(sinaShareContent);

			SmsShareContent smsShareContent = new SmsShareContent();
			// SMS and mail attach the launcher icon instead of the screenshot.
			smsShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
			smsShareContent.setShareContent(shareContent);
			mController.setShareMedia(smsShareContent);

			MailShareContent mailShareContent = new MailShareContent();
			mailShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
			mailShareContent.setTitle("健康说");
			mailShareContent.setShareContent(shareContent);
			mController.setShareMedia(mailShareContent);
	}

	/**
	 *  执行分享
	 */
	public void doShare(){
		// The dialog gets the result map and reports back the chosen platform and the text to
		// share.
		final KSDialogShare shareDialog = new KSDialogShare(context,result){
			@Override
			public void doConfirm(SHARE_MEDIA platform, String value) {
				super.doConfirm(platform, value);
				KSLog.print(TAG,"分享 platform:"+platform+"  value:"+value);
				// Content is rebuilt on each confirm, so the screenshot matches the page as it
				// looks at that moment.
				configShareContent(platform,value);
				// Shares straight to the one chosen platform with no listener, so the outcome is
				// not reported here.
				mController.directShare(context, platform, null);
			}
		};
		shareDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO授权回调
		if (resultCode != 100){
			try{
				UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
				if(ssoHandler != null){
					ssoHandler.authorizeCallBack(requestCode,resultCode, data);
				}
			}catch(Exception e){
				KSLog.printException("onActivityResult出错", e);
			}
		}
	}
}
