/*
 * Shows the analysis screen for the most recent constitution test, using the last result and a
 * table of result descriptions, both read from LocalFileImpl. If that table is empty it is fetched
 * from the server and the text views are redrawn when it arrives. Two raw scores are turned into
 * 40–100 style values and animated on arc gauges; two floats pick descriptive text and images. The
 * share button screenshots the scroll view and hands it to the Umeng service for the chosen
 * platform. initView must run before initData, because the gauge code uses the layouts and
 * ArcProgress fields that initView assigns.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.activity.plan.PlanCureListActivity;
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
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class DotryResultAnalyseActivity extends BaseActivity {

	/**
	 * Description records keyed by each record's "code" string; it comes from the local cache or
	 * from downLoadResultList, although initInfoView reads the table from LocalFileImpl rather
	 * than from this field.
	 */
	private Map<String,Object> resultInfo;//所有结果信息
	
	/**
	 * After initProgressData these hold the mapped display scores shown on the gauges, not the raw
	 * values from the result.
	 */
	private int huoli;//活力数
	private int qixue;//气血数
	
	private LinearLayout layout1;
	private LinearLayout layout2;
	
	private ArcProgress arcProgress1;
	private ArcProgress arcProgress2;
	
	/**
	 * Loaded in initView; the gauges and header backgrounds use green at 90 or more, orange at 75
	 * or more, and red below that.
	 */
	private int COLOR_RED;
	private int COLOR_ORANGE;
	private int COLOR_GREEN;
	
	/**
	 * One shared social service: configShareContent sets media on it, doShare triggers
	 * directShare, and onActivityResult passes SSO callbacks back through it.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotry_result_analyse);
		setTitle("深度分析结果");
		setItemRight(R.drawable.abc_share);
		
		umOnEvent("v2_result_open");
		
		// Order matters: initData reaches initProgressData, which uses layout1, layout2 and the
		// ArcProgress fields assigned inside initView.
		initView();
		initData();
	}
	
	private void initView(){
		COLOR_RED=getResources().getColor(R.color.result_red);
		COLOR_ORANGE=getResources().getColor(R.color.result_orange);
		COLOR_GREEN=getResources().getColor(R.color.result_green);
		
		resultInfo=LocalFileImpl.getInstance().getResultInfo(context);
		// The download is asynchronous, so the two init calls below first run with whatever is
		// cached, and the download callback runs them again.
		if(null==resultInfo||resultInfo.isEmpty()){
			downLoadResultList();
		}
		
		initResultView();
		initInfoView();
		
		layout1=(LinearLayout) findViewById(R.id.layout1);
		layout2=(LinearLayout) findViewById(R.id.layout2);
		
		arcProgress1=(ArcProgress) findViewById(R.id.progressArc1);
		arcProgress2=(ArcProgress) findViewById(R.id.progressArc2);
		
		// The gauges start at 0 in red because startProgress climbs step by step from the current
		// progress.
		initProgressView();
		
		Button confirmButton=(Button) findViewById(R.id.buttonConfirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No user means not logged in; confirming the dialog sends the last result's hisId
				// to login with isTry set to true.
				if(null==getUser_2()){
					umOnEvent("v2_result_clickplan_try");
					AlertDialog.Builder builder=newConfirmDialog("您尚未登录，是否立即登录？");
					builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, Object> result=LocalFileImpl.getInstance().getLastResult(context);
							KSActivityManager.getInstance().finishAll(DotryGetInfoActivity.class);
							String hisId=KSStringUtil.getString(result.get("hisId"));
							Map<String,Object> obj=new HashMap<String, Object>();
							obj.put("lastHisId", hisId);
							obj.put("isTry", true);
							openActivity(context,obj,LoginLoginActivity.class);
						}
					});
					AlertDialog dialog=builder.create();
					dialog.show();
				}else{
					umOnEvent("v2_result_clickplan_myself");
					// Logged-in users go straight to the plan list, which slides up over this
					// screen.
					KSUIUtil.openActivity(context, null, PlanCureListActivity.class, R.anim.push_up_in, R.anim.hold);
				}
			}
		});
		
	}
	
	/**
	 * 下载体质信息
	 */
	public void downLoadResultList(){
		KSHttp.post("/tongue2/resultList.htm", null, new JsonHttpResponseHandler() {
        	
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("获取体质结果列表 object:" + response);
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					// Only statusCode 8 is treated as success; any other code leaves the cache and
					// views unchanged without notice.
					if(8 == code){
						List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("result");
						if(null != result){
							Map<String,Object> m=new HashMap<String, Object>();
							// Each record is stored under its "code" value, so codes "16X" and
							// "156" become two keys; if two records share a code, the later one
							// wins.
							for(Map<String, Object> data:result){
								String key=KSStringUtil.getString(data.get("code"));
								m.put(key, data);
							}
							// The table is saved before the refresh because initInfoView reads it
							// back from LocalFileImpl, not from resultInfo.
							LocalFileImpl.getInstance().saveResultInfo(context, m);
							resultInfo=m;
							//重新刷新页面数据
							initResultView();
							initInfoView();
						}
					}
				} catch (Exception e) {
					KSLog.printException("获取体质结果列表出错", e);
				}
			}
	        
        });
	}
	
	/**
	 * 初始化结果信息
	 */
	private void initResultView(){
		try {
			Map<String,Object> result=LocalFileImpl.getInstance().getLastResult(context);
			// viewResult is preferred and codeName is the fallback, with "体质" appended in either
			// case; any exception is logged and the label keeps its layout text.
			String viewResult=KSStringUtil.getString(result.get("viewResult"));
			TextView textResult=(TextView) findViewById(R.id.textResult);
			if(KSStringUtil.isEmpty(viewResult)){
				textResult.setText(KSStringUtil.getString(result.get("codeName"))+"体质");
			}else{
				textResult.setText(viewResult+"体质");
			}
		} catch (Exception e) {
			KSLog.printException("初始化结果页数据出错", e);
		}
	}
	
	/**
	 * 初始化信息
	 */
	private void initInfoView(){
		try {
			// The last result's code selects both the constitution image and the matching
			// description record.
			String code=KSStringUtil.getString(LocalFileImpl.getInstance().getLastResult(context).get("code"));
			Map<String,Object> resultInfo=LocalFileImpl.getInstance().getResultInfo(context);
			Map<String,Object> info=(Map<String, Object>) resultInfo.get(code);
			
			ImageView image=(ImageView) findViewById(R.id.imageView);
			TextView textXingti=(TextView) findViewById(R.id.textXingti);
			TextView textXinli=(TextView) findViewById(R.id.textXinli);
			TextView textHuanjing=(TextView) findViewById(R.id.textHuanjing);
			TextView textFabing=(TextView) findViewById(R.id.textFabing);
			// Eight known codes have images; "XXX" and any unrecognised code both show the pinghe
			// image.
			if("16X".equals(code)){
				image.setImageResource(R.drawable.tizhi_hanshi);
			}else if("156".equals(code)){
				image.setImageResource(R.drawable.tizhi_hanyu);
			}else if("1XX".equals(code)){
				image.setImageResource(R.drawable.tizhi_qixu);
			}else if("46X".equals(code)){
				image.setImageResource(R.drawable.tizhi_shire);
			}else if("26X".equals(code)){
				image.setImageResource(R.drawable.tizhi_tanshi);
			}else if("12X".equals(code)){
				image.setImageResource(R.drawable.tizhi_yangxu);
			}else if("24X".equals(code)){
				image.setImageResource(R.drawable.tizhi_yinxu);
			}else if("XXX".equals(code)){
				image.setImageResource(R.drawable.tizhi_pinghe);
			}else{
				image.setImageResource(R.drawable.tizhi_pinghe);
			}
			// The image is set before this point, so if no record exists for the code, the failure
			// on info is caught below and only the four text fields stay unchanged.
			textXingti.setText(KSStringUtil.getString(info.get("xingti")));
			textXinli.setText(KSStringUtil.getString(info.get("xinli")));
			textHuanjing.setText(KSStringUtil.getString(info.get("huanjing")));
			textFabing.setText(KSStringUtil.getString(info.get("fabing")));
		} catch (Exception e) {
			KSLog.printException("初始化结果页数据出错", e);
		}
	}
	
	/**
	 * 初始化进度控件
	 */
	private void initProgressView(){
		arcProgress1.setProgress(0);
		arcProgress2.setProgress(0);
		arcProgress1.setTextColor(COLOR_RED);
		arcProgress2.setTextColor(COLOR_RED);
		arcProgress1.setFinishedStrokeColor(COLOR_RED);
		arcProgress2.setFinishedStrokeColor(COLOR_RED);
	}
	
	private void initData(){
		Map<String,Object> result=LocalFileImpl.getInstance().getLastResult(context);
		// A missing last result skips the whole setup, leaving the gauges at 0 and the description
		// text at its layout defaults.
		if(null!=result){
			configSharePlatforms();
			
			float hanre=KSStringUtil.getFloat(result.get("hanre"));
			float yutong=KSStringUtil.getFloat(result.get("yutong"));
			initProgressData(result);
			initProgressDesc(hanre);
			initTitleDesc(hanre, yutong);
		}
	}
	
	/**
	 * 构造进度条数据（活力、气血）
	 */
	private void initProgressData(Map<String, Object> result){
		// Math.abs folds negative raw values onto positive ones; note that the raw key for qixue
		// is "xueqi".
		huoli=Math.abs(KSStringUtil.getInt(result.get("huoli")));
		qixue=Math.abs(KSStringUtil.getInt(result.get("xueqi")));
		// Five bands map lower raw huoli to higher scores: raw 10 gives round(10*0.5)+90 = 95, raw
		// 30 gives 85, raw 80 gives 20+40 = 60, and raw 100 gives 40; raw 0 gives the top value,
		// 100.
		if(huoli>=0&&huoli<20){//[0,20)
			huoli=(int) Math.round((20-huoli)*0.5)+90;
		}else if(huoli>=20&&huoli<40){//[20,40)
			huoli=(int) Math.round((40-huoli)*0.5)+80;
		}else if(huoli>=40&&huoli<60){//[40,60)
			huoli=(int) Math.round((60-huoli)*0.5)+70;
		}else if(huoli>=60&&huoli<80){//[60,80)
			huoli=(int) Math.round((80-huoli)*0.5)+60;
		}else{//[80,100]
			// The last branch also catches raw values above 100, which fall below 40; for example,
			// raw 120 gives -20+40 = 20.
			huoli=(int) Math.round((100-huoli)*1.0)+40;
		}
		
		// For qixue, raw 0 gives 20+80 = 100, raw 60 gives round(15*0.8)+60 = 72, and raw 75 gives
		// 40; raw values above 100 also land in the last branch and fall below 40.
		if(qixue>=0&&qixue<50){//[0,50)
			qixue=(int) Math.round((50-qixue)*0.4)+80;
		}else if(qixue>=50&&qixue<75){//[50,75)
			qixue=(int) Math.round((75-qixue)*0.8)+60;
		}else{//[75,100]
			qixue=(int) Math.round((100-qixue)*0.8)+40;
		}
		
		// These are the same 90/75 thresholds as the gauge colours in startProgress, so each
		// header ends in the same colour as its finished gauge.
		if(huoli>=90){
			layout1.setBackgroundResource(R.drawable.result_title_bg_green);
		}else if(huoli>=75){
			layout1.setBackgroundResource(R.drawable.result_title_bg_orange);
		}else{
			layout1.setBackgroundResource(R.drawable.result_title_bg_red);
		}
		if(qixue>=90){
			layout2.setBackgroundResource(R.drawable.result_title_bg_green);
		}else if(qixue>=75){
			layout2.setBackgroundResource(R.drawable.result_title_bg_orange);
		}else{
			layout2.setBackgroundResource(R.drawable.result_title_bg_red);
		}
		
		// The 100 ms and 300 ms delays start the two gauge animations at staggered times.
		startProgress(arcProgress1, 100, huoli);
		startProgress(arcProgress2, 300, qixue);
	}
	
	private void initProgressDesc(float hanre){
		TextView text1=(TextView) findViewById(R.id.textTag1);
		// Zero counts as 上火; only strictly negative values show 寒.
		if(hanre<0){
			text1.setText("寒");
		}else{
			text1.setText("上火");
		}
	}
	
	private void initTitleDesc(float hanre,float yutong){
		TextView title1=(TextView) findViewById(R.id.textTitle1);
    	TextView title2=(TextView) findViewById(R.id.textTitle2);
    	ImageView image1=(ImageView) findViewById(R.id.imageView1);
    	TextView desc1=(TextView) findViewById(R.id.textDesc1);
    	TextView desc2=(TextView) findViewById(R.id.textDesc2);
    	ImageView image2=(ImageView) findViewById(R.id.imageView2);
    	
    	// Five bands cover [-1, 1]; a hanre outside that range matches no branch and leaves
    	// title1, desc1 and image1 at their layout defaults. For example, -0.45 falls in the
    	// second band.
    	if(-1<=hanre&&hanre<-0.6){
    		title1.setText("寒性体质");
    		desc1.setText("精神虚弱且容易疲劳，脸色苍白、唇色淡，手脚冰冷、对夏天承受力强，对冬天承受力差，不喜欢动，容易腹泻。");
    		image1.setImageResource(R.drawable.hanre_1);
    	}else if(-0.6<=hanre&&hanre<-0.3){
    		title1.setText("体质偏寒");
    		desc1.setText("精神虚弱且容易疲劳，脸色苍白、唇色淡，怕冷、怕吹风、喜欢喝热饮、吃热食、对夏天承受力强，对冬天承受力差，不喜欢动。");
    		image1.setImageResource(R.drawable.hanre_2);
    	}else if(-0.3<=hanre&&hanre<0.3){
    		title1.setText("体质平和");
    		desc1.setText("食欲正常、睡眠良好、耐寒耐暑、精力充沛");
    		image1.setImageResource(R.drawable.hanre_3);
    	}else if(0.3<=hanre&&hanre<0.6){
    		title1.setText("体质偏热");
    		desc1.setText("对冬天承受力较强，容易口干口渴，喜欢喝冷饮。");
    		image1.setImageResource(R.drawable.hanre_4);
    	}else if(0.6<=hanre&&hanre<=1){
    		title1.setText("热性体质");
    		desc1.setText("身体较有热感,脸色红赤,容易口渴舌燥,喜欢喝冷饮,小便色黄赤而量少,进入冷气房就倍感舒适。");
    		image1.setImageResource(R.drawable.hanre_5);
    	}
    	
    	// Three bands cover [0, 1]; a negative yutong or one above 1 leaves the second block
    	// untouched.
    	if(0<=yutong&&yutong<0.35){
    		title2.setText("血液运行畅通");
    		desc2.setText("毛发有光泽，面色红润，眼睛明亮，皮肤褐斑少，记忆力好。");
    		image2.setImageResource(R.drawable.xueye_1);
    	}else if(0.35<=yutong&&yutong<0.6){
    		title2.setText("血液运行受阻");
    		desc2.setText("皮肤黯淡无光，面色晦暗，容易产生黑眼圈，记忆力衰退，甚至头晕，乏力。");
    		image2.setImageResource(R.drawable.xueye_2);
    	}else if(0.6<=yutong&&yutong<=1){
    		title2.setText("血液运行瘀阻");
    		desc2.setText("面色晦暗，褐斑多，口唇青紫，容易产生黑眼圈，记忆力衰退，皮肤黯淡无光，甚至有瘀斑，身体局部刺痛等。");
    		image2.setImageResource(R.drawable.xueye_3);
    	}
	}
	
	private void startProgress(final ArcProgress arcProgress,int delay,final int result){
		// After the delay the task fires every 50 ms and posts one step to the UI thread. Reaching
		// 85 from 0 takes 85 ticks, about 4.25 s, and the colour goes red, then orange from 75.
		KSStringUtil.getTimer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int progress=arcProgress.getProgress();
						// The target is only detected on the tick after it is reached; cancel()
						// here stops the enclosing TimerTask, since Runnable has no cancel.
						if(progress>=result){//结束循环
							arcProgress.setProgress(result);
							cancel();
						}else{
							progress++;
							// This clamp keeps the gauge from overshooting when the target is
							// reached.
							if(progress>=result){
								progress=result;
							}
							arcProgress.setProgress(progress);
							if(progress>=90){
								arcProgress.setTextColor(COLOR_GREEN);
								arcProgress.setFinishedStrokeColor(COLOR_GREEN);
							}else if(progress>=75){
								arcProgress.setTextColor(COLOR_ORANGE);
								arcProgress.setFinishedStrokeColor(COLOR_ORANGE);
							}else{
								arcProgress.setTextColor(COLOR_RED);
								arcProgress.setFinishedStrokeColor(COLOR_RED);
							}
						}
					}
				});
			}
		}, delay, 50);
	}
	
	@Override
	public void actionBarClick(View view){
		switch (view.getId()) {
		// The right bar item is the share icon set in onCreate.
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
	 * @Description 配置分享平台参数</br>
	 */
	private void configShareContent(SHARE_MEDIA platform, String shareContent) {
		// 获取全图截图
		Bitmap bitmap = KSUIUtil.getBitmapFromView((ScrollView) findViewById(R.id.scrollView));
		// The JPEG is written at quality 60 to SHAREPATH before any UMImage below is built from
		// that file, so every image-bearing platform receives the current screen.
		KSUIUtil.saveJpeg(bitmap, KSFileUtil.SHAREPATH, 60);
		// 设置分享内容
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		String url = "http://www.share-site.example/";
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		qqShareContent.setTitle("健康说");
		qqShareContent.setTargetUrl(url);
		mController.setShareMedia(qqShareContent);

		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH))); // 设置qzone分享图片
		qzone.setTitle("健康说"); // 设置qzone分享内容的标题
		qzone.setShareContent(shareContent); // 设置分享内容
		qzone.setTargetUrl(url);
		mController.setShareMedia(qzone);

		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		weixinContent.setTitle("健康说");
		weixinContent.setShareContent(shareContent);
		weixinContent.setTargetUrl(url);
		mController.setShareMedia(weixinContent);

		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		// For this platform the share text goes only into the title, with a bracketed prefix.
		circleMedia.setTitle("【健康说】" + shareContent);
		circleMedia.setTargetUrl(url);
		mController.setShareMedia(circleMedia);

		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
		sinaContent.setTitle("健康说");
		// For this platform the link is appended to the text as well as set as the target URL.
		sinaContent.setShareContent(shareContent + url);
		sinaContent.setTargetUrl(url);
		mController.setShareMedia(sinaContent);

		SmsShareContent smsShareContent = new SmsShareContent();
		// SMS and mail carry the launcher icon instead of the screenshot.
		smsShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		smsShareContent.setShareContent(shareContent);
		mController.setShareMedia(smsShareContent);

		MailShareContent mailShareContent = new MailShareContent();
		mailShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		mailShareContent.setTitle("健康说");
		mailShareContent.setShareContent(shareContent);
		mController.setShareMedia(mailShareContent);

	}
	
	public void doShare() {
		Map<String,Object> obj=new HashMap<String, Object>();
		// The chosen map is handed to KSDialogShare; its doConfirm supplies the platform and the
		// text used below.
		if(null!=data&&data.get("score")!=null){//优先使用传入的结果数据
			obj=data;
		}else{//否则使用最近一次结果
			obj=LocalFileImpl.getInstance().getLastResult(context);
		}
		KSDialogShare shareDialog=new KSDialogShare(context,obj){
			@Override
			public void doConfirm(SHARE_MEDIA platform, String value) {
				super.doConfirm(platform, value);
				KSLog.print(DotryResultAnalyseActivity.this.TAG,"分享 platform:"+platform+"  value:"+value);
				// The content is rebuilt on every confirmation, so each share takes a fresh
				// screenshot before directShare sends it.
				configShareContent(platform, value);
				mController.directShare(DotryResultAnalyseActivity.this.context, platform, null);
			}
		};
		shareDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据requestCode获取对应的SsoHandler
		if(resultCode!=100){
			try {
				UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
				if (ssoHandler != null) {
					ssoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
			} catch (Exception e) {
				KSLog.printException("onActivityResult出错", e);
			}
		}
	}
	
	@Override
	public void doBack(){
		// A guest simply closes this screen; a logged-in user goes through
		// KSActivityManager.finishAll with MainActivity.
		if(null==getUser_2()){
			finish();
		}else{
			KSActivityManager.getInstance().finishAll(MainActivity.class);
		}
	}

}
