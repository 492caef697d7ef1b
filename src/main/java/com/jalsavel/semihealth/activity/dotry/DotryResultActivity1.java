/*
 * Shows a health check result: a score circle, up to five leaf icons and a three-tab pager holding
 * report, advice and massage fragments. onCreate builds the views in order, then initData loads
 * the result from the launch data or from the last stored result, colours the header by score and
 * hands the same map to all three fragments. Tab clicks and pager swipes share currIndex and
 * perWidth to slide an underline bar and recolour the tab labels. The score and hisId set by
 * initData also drive the share text and link, the tip button and the login hand-off in doResult.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.activity.my.MyHealthDBActivity;
import com.jalsavel.semihealth.fragment.ResultAdviceFragment;
import com.jalsavel.semihealth.fragment.ResultKneadFragment;
import com.jalsavel.semihealth.fragment.ResultReportFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;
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
import java.util.Map;

/**
 * 体检报告界面
 * 
 */
public class DotryResultActivity1 extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Page positions, matching the order in which initPageView adds the fragments to mViews.
	 */
	private static final int INDEX_REPORT = 0;
	private static final int INDEX_ADVICE = 1;
	private static final int INDEX_KNEAD = 2;
	
	private LinearLayout layoutGrade;
	private RelativeLayout layoutCircle;
	private TextView textPoint;
	private TextView textPercent;
	private TextView textResult;
	private TextView textAlert;
	private RadioButton tabReport;
	private RadioButton tabAdvice;
	private RadioButton tabKnead;
	private ViewPager viewPager;
	private ResultReportFragment reportFragment;
	private ResultAdviceFragment adviceFragment;
	private ResultKneadFragment kneadFragment;
	private ArrayList<BaseFragment> mViews;
	/**
	 * Position the underline currently sits at; both tabClickHandler and onPageSelected read it as
	 * the animation start, then overwrite it.
	 */
	private int currIndex; //当前选中tab的index
	
	private ImageView tabImageView;
	private int duration;
	/**
	 * Width of one tab slot in pixels, the screen width divided by the page count; underline
	 * offsets are multiples of it.
	 */
	private int perWidth;
	private int lineWidth;
	/**
	 * Displayed score, already offset by 100 from the stored value; thresholds elsewhere compare
	 * against this value.
	 */
	private int score; //分数
	private String hisId; //体检历史ID
	
	/**
	 * Shared social-share controller; configShareContent fills it, doShare opens it, and
	 * onActivityResult routes login callbacks through it.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Picks one analytics event per opening: no user gives the try event, a help session the
		// help event, and a user without a lastHisId the registration event; any other user gives
		// the repeat event.
		Map<String,Object> user = getUser_2();
		if(user == null){
			umOnEvent("result_open_try");
		}else{
			if(isHelp()){
				umOnEvent("result_open_help");
			}else{
				String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
				if(KSStringUtil.isEmpty(lastHisId)){
					umOnEvent("result_open_reg");
				}else{
					umOnEvent("result_open_again");
				}
			}
		}
		
		setContentView(R.layout.activity_dotry_result);
		
		setTitle("体检报告单");
		setItemLeft(R.drawable.abc_clear);
		setItemRight(R.drawable.abc_share);
		
		// Order matters: initImageView divides by mViews.size(), so initPageView must run first,
		// and initData runs last because it feeds the fragments that initPageView creates.
		initView();
		initPageView();
		initImageView();
		currIndex = INDEX_REPORT;
		setTabOnSelected(tabReport);
		
		viewPager.setCurrentItem(currIndex);
		
		initData();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		layoutCircle = (RelativeLayout)findViewById(R.id.layoutCircle);
		textPoint = (TextView)findViewById(R.id.textPoint);
		textPercent = (TextView)findViewById(R.id.textPercent);
		textResult = (TextView)findViewById(R.id.textResult);
		layoutGrade = (LinearLayout)findViewById(R.id.layoutGrade);
		
		textAlert = (TextView)findViewById(R.id.textAlert);
		
		tabReport = (RadioButton)findViewById(R.id.tabReport);
		tabAdvice = (RadioButton)findViewById(R.id.tabAdvice);
		tabKnead = (RadioButton)findViewById(R.id.tabKnead);
		
		// Placeholder state until initData runs; all five leaves start hidden so that later calls
		// only need to reveal some of them.
		textPoint.setText("0");
		textPercent.setText("0%");

		String[] tags = new String[]{"10","20","30","40","50"};
		showLeafages(tags, false);
		
		textAlert.setText(R.string.comm_health);
	}
	
	/**
	 * 初始化ViewPager布局
	 */
	private void initPageView() {
		mViews = new ArrayList<>();
		
		reportFragment = new ResultReportFragment();
		adviceFragment = new ResultAdviceFragment();
		kneadFragment = new ResultKneadFragment();
		
		mViews.add(reportFragment);
		mViews.add(adviceFragment);
		mViews.add(kneadFragment);
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(new BaseFragmentAdapter(getSupportFragmentManager(), mViews));
		viewPager.setOnPageChangeListener(this);
	}
	
	/**
	 * 初始化头标
	 */
	private void initImageView() {
		duration = 200; //动画过程时长
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080 px wide screen and three pages give 360 px per slot. lineWidth
		// equals perWidth, so the left margin below works out to 0.
		perWidth = dm.widthPixels/mViews.size();
		lineWidth = perWidth;
		RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topLayout);
		topLayout.removeView(tabImageView);
		
		tabImageView = new ImageView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(lineWidth, KSUIUtil.dip2px(context,2));
		params.leftMargin = (perWidth - lineWidth) / 2;
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tabImageView.setBackgroundColor(getResources().getColor(R.color.tab_linecolor));
		tabImageView.setLayoutParams(params);
		
		topLayout.addView(tabImageView);
	}
	
	private void setTabOnSelected(RadioButton rb){
		if(rb == null) return;
		
		rb.setChecked(true);
		rb.setTextColor(getResources().getColor(R.color.tab_textcolor_on));
	}
	
	/**
	 * 初始化数据显示
	 */
	@SuppressWarnings("unchecked")
	private void initData() {
		Map<String, Object> result = null;
		// Launch data without a score falls back to the result stored on the device; if neither
		// exists, the placeholder values from initView stay on screen.
		if(data == null || data.get("score") == null){
			result = LocalFileImpl.getInstance().getLastResult(context);
		}else{
			result = data;
		}
		
		if(result != null){
			hisId = KSStringUtil.getString(result.get("hisId"));
			// The stored score is shifted by 100 before display, so a stored -15 shows as 85.
			// score and hisId must be set here, before configShareContent, which reads both.
			score = KSStringUtil.getInt(result.get("score")) + 100;
			configSharePlatforms();
			configShareContent();
			String beat = KSStringUtil.getString(result.get("beat"));
			
			textPoint.setText(""+score);
			textPercent.setText(beat);
			// Three bands: 90 and above shows healthy in green, 80 to 89 semi-healthy in orange,
			// and anything lower bad in red.
			if(score >= 90){
				textResult.setText(R.string.comm_health);
				textAlert.setText(R.string.comm_health_alert);
				layoutCircle.setBackgroundResource(R.drawable.shape_circle_green);
				textPoint.setTextColor(getResources().getColor(R.color.result_green));
				textResult.setTextColor(getResources().getColor(R.color.result_green));
				textPercent.setTextColor(getResources().getColor(R.color.result_green));
			}else if(score >= 80){
				textResult.setText(R.string.comm_semihealth);
				textAlert.setText(R.string.comm_semihealth_alert);
				layoutCircle.setBackgroundResource(R.drawable.shape_circle_orange);
				textPoint.setTextColor(getResources().getColor(R.color.result_orange));
				textResult.setTextColor(getResources().getColor(R.color.result_orange));
				textPercent.setTextColor(getResources().getColor(R.color.result_orange));
			}else{
				textResult.setText(R.string.comm_bad);
				textAlert.setText(R.string.comm_bad_alert);
				layoutCircle.setBackgroundResource(R.drawable.shape_circle_red);
				textPoint.setTextColor(getResources().getColor(R.color.result_red));
				textResult.setTextColor(getResources().getColor(R.color.result_red));
				textPercent.setTextColor(getResources().getColor(R.color.result_red));
			}
			
	        // The leaf count grows with the score: 90+ gives five, 85–89 four, 80–84 three, 70–79
	        // two, below 70 one. For example, 82 reveals the tags "10", "20" and "30" in orange,
	        // and the other two stay hidden from initView.
	        if(score >= 90){
				String[] tags = new String[]{"10","20","30","40","50"};
				showLeafages(tags, true);
	        }else if(score >= 85){
				String[] tags = new String[]{"10","20","30","40"};
				showLeafages(tags, true);
	        }else if(score >= 80){
				String[] tags = new String[]{"10","20","30"};
				showLeafages(tags, true);
	        }else if(score >= 70){
				String[] tags = new String[]{"10","20"};
				showLeafages(tags, true);
	        }else{
				String[] tags = new String[]{"10"};
				showLeafages(tags, true);
	        }
			
	        // The isHelp and hiddenHealthDB flags come only from the launch data. They are copied
	        // into the result so that each fragment receives them in the same map.
	        if(data != null){
	        	result.put("isHelp", data.get("isHelp"));
	        	result.put("hiddenHealthDB", data.get("hiddenHealthDB"));
	        }
	        reportFragment.setData(result);
	        adviceFragment.setData(result);
	        kneadFragment.setData(result);
		}
		
	}
	
	/**
	 * 显示叶子
	 * @param tags 显示的叶子tag集合
	 * @param isVisible
	 */
	private void showLeafages(String[] tags,boolean isVisible){
		// Colour depends on how many leaves are shown, not on each tag: five gives green, three or
		// four orange, one or two red. Leaves are looked up by their tag inside layoutGrade.
		int size = tags.length;
        for(String tag : tags){
        	ImageView leafage = (ImageView)layoutGrade.findViewWithTag(tag);
            if(size >= 5){
            	leafage.setImageResource(R.drawable.leafage_green);
            }else if(size >= 3){
            	leafage.setImageResource(R.drawable.leafage_orange);
            }else{
            	leafage.setImageResource(R.drawable.leafage_red);
            }
            
            if(isVisible){
            	leafage.setVisibility(View.VISIBLE);
            }else{
            	leafage.setVisibility(View.INVISIBLE);
            }
        }
	}

	/**
	 * 标题按钮点击事件
	 * @param view
	 */
	public void tabClickHandler(View view){
		Animation animation = null;
		int id = view.getId();
		int index = INDEX_REPORT;
		
		if(R.id.tabReport == id){
			index = INDEX_REPORT;
		}else if(R.id.tabAdvice == id){
			index = INDEX_ADVICE;
		}else if(R.id.tabKnead == id){
			index = INDEX_KNEAD;
		}
		
		// Built before setCurrentItem, so it starts from the old index. Moving the pager to a
		// different page also fires onPageSelected, which recolours the tab labels.
		animation = new TranslateAnimation(perWidth * currIndex, perWidth * index, 0, 0);
		viewPager.setCurrentItem(index);
		
		animation.setFillAfter(true);		//True:图片停在动画结束位置
		animation.setDuration(duration);	//设置动画时间
		tabImageView.startAnimation(animation);
		currIndex = index;
	}
	
	@Override
	public void actionBarClick(View view) {
		switch (view.getId()) {
		case R.id.barItemRight:
			umOnEvent("result_clickshare");
			doShare();
			break;
		default:
			super.actionBarClick(view);
			break;
		}
	}

	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.textTip:
			// A score of 90 or more opens sharing. Any lower score selects the advice tab and
			// moves the pager to it.
			if(score >= 90){
				doShare();
			}else if(score >= 80){
				setTabOnSelected(tabAdvice);
				viewPager.setCurrentItem(INDEX_ADVICE);
			}else{
				setTabOnSelected(tabAdvice);
				viewPager.setCurrentItem(INDEX_ADVICE);
			}
			break;
		case R.id.buttonConfirm:
			Button button = (Button)view;
			// The button label decides the action, so doResult compares this text against string
			// resources.
			doResult(KSStringUtil.getString(button.getText()));
			break;
		}
	}
	
	/**
	 * 点击结果按钮
	 */
	private void doResult(String buttonValue) {
		// Label equal to the create-store string: asks for confirmation, and only on confirm logs
		// in from a clean stack carrying the history id and the isTry flag.
		if(getString(R.string.comm_store_create).equals(buttonValue)){
			AlertDialog.Builder builder = newConfirmDialog("您尚未登录，是否立即登录？");
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					umOnEvent("result_clickcreatestore");
					// All activities are closed before login opens, so login starts alone. The
					// hisId passed along comes from the launch extras, or from the hisId field when
					// there are none.
					KSActivityManager.getInstance().finishAll();
					String hisId = data != null ? KSStringUtil.getString(data.get("hisId")) : DotryResultActivity1.this.hisId;
					Map<String, Object> obj = new HashMap<>();
					obj.put("lastHisId", hisId);
					obj.put("isTry", true);
					openActivity(context, obj, LoginLoginActivity.class);
				}
			});
			builder.create().show();
		}else if(getString(R.string.comm_store_login).equals(buttonValue)){
			// Login label: same hand-off as the confirmed dialog, but without asking.
			umOnEvent("result_clickcreatestore");
			KSActivityManager.getInstance().finishAll();
			String hisId = data != null ? KSStringUtil.getString(data.get("hisId")) : this.hisId;
			Map<String, Object> obj = new HashMap<>();
			obj.put("lastHisId", hisId);
			obj.put("isTry", true);
			openActivity(context, obj, LoginLoginActivity.class);
		}else{
			// Any other label calls the activity manager with MainActivity; the history screen
			// then opens for every label except the share one.
			KSActivityManager.getInstance().finishAll(MainActivity.class);
			if(!getString(R.string.comm_store_share).equals(buttonValue)){
				umOnEvent("result_clicknearstore");
				openActivity(context, null, MyHealthDBActivity.class);
			}
		}
	}
	
	@Override
	public void doBack() {
		// Without launch data the screen simply closes. A finishType other than 1 instead restarts
		// navigation: guests go back to the info form and lose the stored last result, while
		// logged-in users return to the main screen.
		int finishType = 1;
		if(data != null){
			finishType = KSStringUtil.getInt(data.get("finishType"));
		}
		if(finishType == 1){
			finish();
		}else{
			Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
			if(user == null){
				openActivityForClear(context, null, DotryGetInfoActivity.class);
				LocalFileImpl.getInstance().delLastResult(context);
			}else{
				openActivityForClear(context, null, MainActivity.class);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {	
	}

	@Override
	public void onPageSelected(int position) {
		Animation animation = null;
		int index = position;
		// Built from the old currIndex before it is updated below. For example, going from page 0
		// to 2 slides the bar from 0 to 2 × perWidth.
		animation = new TranslateAnimation(perWidth*currIndex, perWidth*index, 0, 0);
		
		RadioButton select = null;
		// Resets the label colour of the previously selected tab before marking the new one.
		if(currIndex == INDEX_REPORT){
			select = tabReport;
		}else if(currIndex == INDEX_ADVICE){
			select = tabAdvice;
		}else if(currIndex == INDEX_KNEAD){
			select = tabKnead;
		}
		
		if(select != null){
			select.setTextColor(getResources().getColor(R.color.tab_textcolor));
		}
		
		currIndex = index;
		
		if(position == INDEX_REPORT){
			select = tabReport;
		}else if(position == INDEX_ADVICE){
			// Analytics events fire only for the advice and massage pages, not for the report
			// page.
			umOnEvent("result_clickadvice");
			select = tabAdvice;
		}else if(position == INDEX_KNEAD){
			umOnEvent("result_clickknead");
			select = tabKnead;
		}
		
		if(select != null){
			setTabOnSelected(select);
		}
		
		viewPager.performClick();
		animation.setFillAfter(true);		//True:图片停在动画结束位置
		animation.setDuration(duration);	//设置动画时间
		tabImageView.startAnimation(animation);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes results from external login screens to the single sign-on handler registered for
		// this request code, so share authorisation can complete.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 设置分享内容
	 */
	private void configShareContent(){
	    // The share text depends on the score: 90 and above uses the second message.
	    String content = "都成这个熊样了，这么拼命你身边的人知道么？赶快来扫一扫！";
        if(score >= 90){
        	content = "别让老板知道了，不然还以为我没做事，赶快来扫一扫！";
        }
	    
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		// The link carries hisId, so it points to this particular result.
		String url = "http://share.example:84/result.jsp?hid="+hisId;
		//QQ分享内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		qqShareContent.setTitle("叮咛");
		qqShareContent.setShareContent(content);
		qqShareContent.setTargetUrl(url);
		mController.setShareMedia(qqShareContent);
		
		//QZone分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		qzone.setTitle("叮咛");
		qzone.setShareContent(content);
		qzone.setTargetUrl(url);
		mController.setShareMedia(qzone);
		
		//微信分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		weixinContent.setTitle("叮咛");
		weixinContent.setShareContent(content);
		weixinContent.setTargetUrl(url);
		mController.setShareMedia(weixinContent);		
		
		//微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		circleMedia.setTitle("叮咛");
		circleMedia.setShareContent(content);
		circleMedia.setTargetUrl(url);		
		mController.setShareMedia(circleMedia);

		//新浪微博
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		sinaContent.setTitle("叮咛");
		// This target gets the link appended to its text, while the SMS and mail targets get no
		// target URL at all.
		sinaContent.setShareContent(content + url);
		sinaContent.setTargetUrl(url);
		mController.setShareMedia(sinaContent);
		
		//短信
		SmsShareContent sms = new SmsShareContent();
		sms.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		sms.setShareContent(content);
		mController.setShareMedia(sms);
		
		//邮件
		MailShareContent mail = new MailShareContent();
		mail.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		mail.setTitle("叮咛");
		mail.setShareContent(content);
		mController.setShareMedia(mail);
	}
	
	/**
	 * 启动分享
	 */
	private void doShare(){
		// Sets the order in which the platforms appear in the share panel, then opens that panel
		// with the content prepared in configShareContent.
		mController.getConfig().setPlatformOrder(
							SHARE_MEDIA.QQ,
							SHARE_MEDIA.SINA,
							SHARE_MEDIA.WEIXIN,
							SHARE_MEDIA.QZONE,
							SHARE_MEDIA.WEIXIN_CIRCLE,
							SHARE_MEDIA.TENCENT,
							SHARE_MEDIA.SMS,
							SHARE_MEDIA.EMAIL);
	    mController.openShare(this, false);
	}
}
