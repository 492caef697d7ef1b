/*
 * Shows a health-check result page: it picks the result map from the intent data or, failing that,
 * from the last locally saved result, then shows the score, beat rate and a band-specific
 * background and verdict. It hands the same map to a ResultReportFragment for the detailed report.
 * It also builds the share content for several platforms from the score and record id. The bottom
 * buttons, advice button and back key route the user to login, the health archive, the plan page
 * or a restarted stack, depending on login state and the button's label.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.activity.my.MyHealthDBActivity;
import com.jalsavel.semihealth.activity.plan.PlanAdviceActivity;
import com.jalsavel.semihealth.fragment.ResultReportFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;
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

import java.util.HashMap;
import java.util.Map;

/**
 * 体检结果页面
 *
 */
public class DotryResultActivity3 extends BaseActivity {
	/**
	 * Displayed score, stored as the saved score plus 100; configShareContent reads it, so it must
	 * be set before share content is built.
	 */
	private int score;
	/**
	 * Id of the shown result record; it goes into the share link and is passed as lastHisId when
	 * the user is sent to log in.
	 */
	private String hisId;
	/**
	 * Share service configured in configShareContent, opened by doShare and asked for SSO handlers
	 * in onActivityResult.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private LinearLayout layoutResult;
	private TextView textPoint, textPercent, textResult;
	
	// 页面初始化 加载Activity页面
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Logs exactly one open event: guest, helping someone when isHelp() is true, registered
		// user with no lastHisId yet, or registered user with an earlier report.
		Map<String, Object> loginUser = getUser_2();
        if(loginUser == null) { //暂未登录用户体检
			umOnEvent("result_open_try");
		} else if(isHelp()) { //已登录但是看家人体检
			umOnEvent("result_open_help");
		} else {
			String lastHisId = KSStringUtil.getString(loginUser.get("lastHisId"));
			if(KSStringUtil.isEmpty(lastHisId)) { //还没有体检报告的已注册用户体检
				umOnEvent("result_open_reg");
			} else { //已有体检报告的已注册用户体检
				umOnEvent("result_open_again");
			}
		}
		
		setContentView(R.layout.activity_dotry_result);
		setTitle("体检报告单");
		
		setItemLeft(R.drawable.abc_clear);
		setItemRight(R.drawable.abc_share);
		
		// Views must be bound before initData writes into them.
		initView();
		
		initData();
	}
	
	/**
	 * 初始化界面，加载控件
	 */
	private void initView() {
		layoutResult = (LinearLayout) findViewById(R.id.layoutResult);
		textPoint = (TextView) findViewById(R.id.textPoint);
		textPercent = (TextView) findViewById(R.id.textPercent);
		textResult = (TextView) findViewById(R.id.textResult);
		
		// Placeholder values; they stay on screen if initData finds no result at all.
		textPoint.setText("0");
		textPercent.setText("0%");
	}
	
	/**
	 * 初始化数据，加载评分结果
	 */
	private void initData() {
		Map<String, Object> result = data;
		// Falls back to the local last result when no data came in or the data has no "score". If
		// that also returns null, nothing below runs: no fragment, no share content, and the zeros
		// from initView remain.
		if(result == null || result.get("score") == null) { //没有传入体检数据时，读取本地保存的上次体检结果
			LocalFileImpl localFileImpl = LocalFileImpl.getInstance();
			result = localFileImpl.getLastResult(context);
		}
		if(result != null) {
			hisId = KSStringUtil.getString(result.get("hisId"));
			// Example: a saved score of -15 gives 85, which lands in the 80–89 semi-healthy band
			// below.
			score = KSStringUtil.getInt(result.get("score"))+100;
			
			//配置分享内容
			configSharePlatforms();
			configShareContent();
			
			//获取击败用户百分比
			String beat = KSStringUtil.getString(result.get("beat"));
			
			//加载分值、打败率
			textPoint.setText(score+"");
			textPercent.setText(beat);
			// Bands: 90 and above is healthy, 80–89 semi-healthy, anything lower bad.
			if(score >= 90) {
				layoutResult.setBackgroundResource(R.drawable.result_bg_health);
				textResult.setText(R.string.comm_health);
			} else if(score >= 80) {
				layoutResult.setBackgroundResource(R.drawable.result_bg_semihealth);
				textResult.setText(R.string.comm_semihealth);
			} else {
				layoutResult.setBackgroundResource(R.drawable.result_bg_bad);
				textResult.setText(R.string.comm_bad);
			}
			// Copies the caller's flags onto the map given to the fragment. When result is the
			// data map itself this rewrites the same values. When result came from the local file,
			// the flags are only present if data existed.
			if(data != null) {
				result.put("isHelp", data.get("isHelp"));
				result.put("hiddenHealthDB", data.get("hiddenHealthDB"));
			}
			
			//加载体检结果详细
			ResultReportFragment reportFragment = new ResultReportFragment();
			reportFragment.setData(result);
			// commitAllowingStateLoss does not throw if the activity state was already saved, at
			// the cost of the add possibly being lost on restore.
			getSupportFragmentManager().beginTransaction().add(R.id.layoutFrame, reportFragment).commitAllowingStateLoss();
		}
	}
	
	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		// The right bar item carries the share icon set in onCreate; other ids fall through to
		// BaseActivity.
		case R.id.barItemRight:
			umOnEvent("result_clickshare");
			
			// 分享
			doShare();
			break;
		default:
			super.actionBarClick(v);
		}
	}
	
	@Override
	public void clickHandler(View v) {
		switch (v.getId()) {
		// Ids other than these two are ignored.
		case R.id.buttonAdvice:
			doAdvice();
			break;
		case R.id.buttonConfirm:
			Button btn = (Button) v;
			// The button's current label, not its id, chooses the action, so the label must match
			// one of the resource strings exactly.
			String result = KSStringUtil.getString(btn.getText());
			
			doResult(result);
			break;
		}
	}
	
	/**
	 * 处理底部按钮点击
	 * @param result
	 */
	private void doResult(String result) {
		// A "create" label asks for confirmation before going to login; the login label goes
		// straight there. Any other label calls finishAll with MainActivity.class and, unless it
		// is the share label, opens the health archive.
		if(getString(R.string.comm_store_create).equals(result)) { 
			AlertDialog.Builder builder = newConfirmDialog("您尚未登录，是否立即登录？");
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener(){//确认
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					umOnEvent("result_clickcreatestore");
		        	// Runs only when the user confirms; cancelling leaves the page as is. The
		        	// login page gets the current record id and isTry=true.
		        	KSActivityManager.getInstance().finishAll();
		    		String lastHisId = KSStringUtil.getString(hisId);
		    		Map<String, Object> map = new HashMap<String, Object>();
		    		map.put("lastHisId", lastHisId); //保存当前体检记录ID
		    		map.put("isTry", true);
		    		openActivity(context, map, LoginLoginActivity.class);
		        }
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if(getString(R.string.comm_store_login).equals(result)) {
			umOnEvent("result_clickcreatestore");
			KSActivityManager.getInstance().finishAll();
    		String lastHisId = KSStringUtil.getString(hisId);
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("lastHisId", lastHisId); //保存当前体检记录ID
    		map.put("isTry", true);
    		openActivity(context, map, LoginLoginActivity.class);
		} else {
			// The share label only does this finishAll call and opens nothing.
			KSActivityManager.getInstance().finishAll(MainActivity.class);
			if(!getString(R.string.comm_store_share).equals(result)) {
				umOnEvent("result_clicknearstore");
				openActivity(context, null, MyHealthDBActivity.class); //跳转到健康档案
			}
		}
	}
	
	/**
	 * 处理查看方案按钮点击
	 */
	private void doAdvice() {
		// Guests get the same confirm-then-login flow as the create button; logged-in users go
		// straight to the plan page.
		Map<String, Object> loginUser = getUser_2();
		if (loginUser == null) { //先登录
			AlertDialog.Builder builder = newConfirmDialog("您尚未登录，是否立即登录？");
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener(){//确认
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					umOnEvent("result_clickcreatestore");
		        	KSActivityManager.getInstance().finishAll();
		    		String lastHisId = KSStringUtil.getString(hisId);
		    		Map<String, Object> map = new HashMap<String, Object>();
		    		map.put("lastHisId", lastHisId); //保存当前体检记录ID
		    		map.put("isTry", true);
		    		openActivity(context, map, LoginLoginActivity.class);
		        }
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else { //跳转前去方案页
			openActivity(context, null, PlanAdviceActivity.class);
		}
	}
	
	/* 此处是点击回退键的操作*/
	@Override
	public void doBack() {
		Map<String, Object> loginUser = null;
		// Without data, back just finishes this page. With data, any finishType other than 1
		// restarts the stack: guests go to DotryGetInfoActivity and their saved last result is deleted,
		// while logged-in users go to MainActivity.
		int finishType = 1;
		if(data != null) {
			// With data present, finishType comes from KSStringUtil.getInt, so the default of 1
			// applies only when data is null.
			finishType = KSStringUtil.getInt(data.get("finishType"));
		}
		if(finishType == 1) {
			finish();
		} else {
			loginUser = LocalFileImpl.getInstance().getLoginUserInfo(context);
			if(loginUser == null) {
				openActivityForClear(context, null, DotryGetInfoActivity.class);
				// The saved result is deleted after the guest is sent back to the info page, so a
				// later initData fallback finds nothing.
				LocalFileImpl.getInstance().delLastResult(context);
			} else {
				openActivityForClear(context, null, MainActivity.class);
			}
		}
	}
	
	
	/**
	 * 配置分享内容
	 */
	private void configShareContent() {
		String msg = "";
		// Only two messages exist, so scores from 80 to 89 share the low-score message.
		if(score >= 90) {
			msg = "别让老板知道了，不然还以为我没做事，赶快来扫一扫！";
		} else {
			msg = "都成这个熊样了，这么拼命你身边的人知道么？赶快来扫一扫！";
		}
		/* 新浪微博分享 */
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		/* 腾讯微博分享 */
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		
		//分享链接
		String url = "http://share.example:84/result.jsp?hid="+hisId;
		
		/* QQ */
		//设置QQ分享内容
		String title = "叮咛";
		// The QQ, QZone, WeChat and Moments entries share the same icon, title, message and link;
		// each setShareMedia call registers content for its own platform.
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		qqShareContent.setTitle(title);
		qqShareContent.setShareContent(msg);
		qqShareContent.setTargetUrl(url);
		mController.setShareMedia(qqShareContent);
		
		//设置QQ空间分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		qzone.setTitle(title);
		qzone.setShareContent(msg);
		qzone.setTargetUrl(url);
		mController.setShareMedia(qzone);
		
		/* 微信 */
		//设置微信好友分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		weixinContent.setTitle(title);
		weixinContent.setShareContent(msg);
		weixinContent.setTargetUrl(url);
		mController.setShareMedia(weixinContent);
		
		/* 微信朋友圈 */
		//设置微信朋友圈分享内容
		CircleShareContent circleShareContent = new CircleShareContent();
		circleShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		circleShareContent.setTitle(title);
		circleShareContent.setShareContent(msg);
		circleShareContent.setTargetUrl(url);
		mController.setShareMedia(circleShareContent);
		
		/* 新浪 */
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		sinaContent.setTitle(title);
		// Sina gets the link appended to the text as well as set as the target URL.
		sinaContent.setShareContent(msg + url);
		sinaContent.setTargetUrl(url);
		mController.setShareMedia(sinaContent);
		
		/* 短信(只设置内容和图片) */
		//设置sms分享内容
		SmsShareContent smsShareContent = new SmsShareContent();
		// The SMS entry carries only the message and icon, with no title or link.
		smsShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		smsShareContent.setShareContent(msg);
		mController.setShareMedia(smsShareContent);
		
		/* email */
		MailShareContent mailShareContent = new MailShareContent();
		// The mail entry has a title but no target URL.
		mailShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		mailShareContent.setTitle(title);
		mailShareContent.setShareContent(msg);
		mController.setShareMedia(mailShareContent);
	}
	
	/**
	 * 分享方法
	 */
	private void doShare() {
		//设置分享面板的平台列表
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.QQ, SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.TENCENT, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
		//调用组合好的分享面板
		mController.openShare(this, false);
	}
	
	/**
	 * Forwards results of SSO logins started from the share panel to the handler registered for
	 * that request code, such as the Sina or Tencent handlers set in configShareContent. Other
	 * request codes find no handler and are skipped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
