/*
 * Shows the result of a health check: it takes a score map from the intent data or from the last
 * locally saved result, shows the adjusted score, a percentage and a health band, and hands the
 * same map to three fragments in a ViewPager. Tab clicks and swipes both change the page, and
 * currIndex records the selected page so the underline can slide from the old tab to the new one
 * while tab text colors are swapped. The share service is set up once the data is loaded, with
 * text chosen by score band, and is opened from the action bar or the tip text. onCreate must run
 * initView, initPageView, initImageView and then initData in that order.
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

public class DotryResultActivity2 extends BaseActivity implements ViewPager.OnPageChangeListener{
	
	private final static int INDEX_REPORT = 0;
	private final static int INDEX_ADVICE = 1;
	private final static int INDEX_KNEAD = 2;
	
	LinearLayout layoutResult;
	
	TextView textPoint;
	TextView textPercent;
	TextView textResult;
	
	private RadioButton tabReport;
	private RadioButton tabAdvice;
	private RadioButton tabKnead;
	
	ResultReportFragment reportFragment;
	ResultAdviceFragment adviceFragment;
	ResultKneadFragment kneadFragment;

	private ViewPager viewPager;
	private ArrayList<BaseFragment> mViews;
	
	/**
	 * perWidth is the width of one tab, and the underline moves by multiples of it; currIndex is
	 * the page whose tab holds the underline and is updated by both tabClickHandler and
	 * onPageSelected.
	 */
	private ImageView tabImageView;// 线
	private int lineWidth;
	private int perWidth;
	private int currIndex;// 默认在第一个页面
	private int duration;//动画时间
	
    /**
     * The one share controller used by configShareContent, doShare and onActivityResult, so
     * content set once applies to every later share.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Both are set by initData; score holds the adjusted value that is shown and whose bands drive
	 * clickHandler and configShareContent.
	 */
	String hisId;
	int score;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Picks the analytics event by user type: no user gives try, help mode gives help, a user
		// with no lastHisId gives reg, and any other user gives again.
		Map<String,Object> userInfo = this.getUser_2();
		if(userInfo==null){
			umOnEvent("result_open_try");
		}else{
			if(isHelp()){
				umOnEvent("result_open_help");
			}else{
				String lastHisId = KSStringUtil.getString(userInfo.get("lastHisId"));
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
		
		// initImageView divides by mViews.size(), so initPageView must run first, and initData
		// passes data to the fragments that initPageView creates.
		this.initView();
		this.initPageView();
		this.initImageView();
		
		currIndex = INDEX_REPORT;
		this.setTabOnSelected(tabReport);
		viewPager.setCurrentItem(currIndex);
		this.initData();
	}
	
	private void initView(){
		layoutResult = (LinearLayout) this.findViewById(R.id.layoutResult);
		
		textPoint = (TextView) this.findViewById(R.id.textPoint);
		textPercent = (TextView) this.findViewById(R.id.textPercent);
		textResult = (TextView) this.findViewById(R.id.textResult);
		
		tabReport = (RadioButton) this.findViewById(R.id.tabReport);
		tabAdvice = (RadioButton) this.findViewById(R.id.tabAdvice);
		tabKnead = (RadioButton) this.findViewById(R.id.tabKnead);
		
		textPoint.setText("0");
		textPercent.setText("0%");
	}
	
	private void initPageView(){
		mViews = new ArrayList<BaseFragment>();
		reportFragment = new ResultReportFragment();
		adviceFragment = new ResultAdviceFragment();
		kneadFragment = new ResultKneadFragment();
		
		mViews.add(reportFragment);
		mViews.add(adviceFragment);
		mViews.add(kneadFragment);

		viewPager = (ViewPager) this.findViewById(R.id.pager);
		viewPager.setAdapter(new BaseFragmentAdapter(getSupportFragmentManager(), mViews));
		viewPager.setOnPageChangeListener(this);
		
	}

	private void initImageView(){
		duration = 200;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// With a screen 1080 px wide and three pages, each tab is 360 px; lineWidth equals
		// perWidth, so the left margin below works out to 0.
		perWidth = dm.widthPixels/mViews.size();
		lineWidth = perWidth;
		
		RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		// Removes any earlier underline before a new one is added; on the first call tabImageView
		// is still null.
		topLayout.removeView(tabImageView);
		
		tabImageView = new ImageView(context);
		// The underline is one tab wide and 2 dp high, converted to pixels.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lineWidth, KSUIUtil.dip2px(context, 2));
		lp.leftMargin = (perWidth-lineWidth)/2;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		tabImageView.setBackgroundColor(getResources().getColor(R.color.tab_linecolor));
		tabImageView.setLayoutParams(lp);
		
		topLayout.addView(tabImageView);
		
	}
	
	/**
	 * Only checks and colors the given tab; the previous tab's color is reset in onPageSelected.
	 */
	private void setTabOnSelected(RadioButton tab){
		if(tab!=null){
			tab.setChecked(true);
			tab.setTextColor(getResources().getColor(R.color.tab_textcolor_on));
		}
	}
	
	private void initData(){
		Map<String,Object> result = null;
		// Intent data is used only when it carries a score; otherwise the last result saved on the
		// device is shown.
		if(data!=null && data.get("score")!=null){
			result = data;
		}else{
			result = LocalFileImpl.getInstance().getLastResult(context);
		}
		
		if(result!=null){
			hisId = KSStringUtil.getString(result.get("hisId"));
			score = KSStringUtil.getInt(result.get("score"));
			
			// The stored score is raised by 100 before use; for example, a stored -15 becomes 85,
			// which falls in the semi-healthy band below.
			score = score + 100;
			
			// The share content depends on hisId and score, so it is configured only after both
			// are set.
			configSharePlatforms();
			this.configShareContent();
			
			String beat = KSStringUtil.getString(result.get("beat"));
			textPoint.setText(score+"");
			textPercent.setText(beat);
			
			// Bands: 90 and above is healthy, 80 to 89 is semi-healthy, and anything lower is bad.
			if(score>=90){
				textResult.setText(R.string.comm_health);
				layoutResult.setBackgroundResource(R.drawable.result_bg_health);
			}else if(score>=80){
				textResult.setText(R.string.comm_semihealth);
				layoutResult.setBackgroundResource(R.drawable.result_bg_semihealth);
			}else{
				textResult.setText(R.string.comm_bad);
				layoutResult.setBackgroundResource(R.drawable.result_bg_bad);
			}
			
			// Copies the isHelp and hiddenHealthDB flags from the intent into the result map, so
			// the fragments get them even when the result came from local storage.
			if(data!=null){
				result.put("isHelp", data.get("isHelp"));
				result.put("hiddenHealthDB", data.get("hiddenHealthDB"));
			}
			
			if(data!=null){
				result.put("isHelp", data.get("isHelp"));
				result.put("hiddenHealthDB", data.get("hiddenHealthDB"));
			}
			// All three fragments get the same map instance.
			reportFragment.setData(result);
			adviceFragment.setData(result);
			kneadFragment.setData(result);
		}
	}
	
	/**
	 * 点击事件,属性onclick
	 * @param view
	 */
	public void tabClickHandler(View view) {
		// An unknown view id falls back to index 0, the report page.
		int index = 0;
		int id = view.getId();
		if(id==R.id.tabReport){
			index = INDEX_REPORT;
		}else if(id==R.id.tabAdvice){
			index = INDEX_ADVICE;
		}else if(id==R.id.tabKnead){
			index = INDEX_KNEAD;
		}
		
		// Slides the underline from the old tab's offset to the new one; going from page 0 to page
		// 2 with 360 px tabs moves it from 0 to 720 px. setCurrentItem fires onPageSelected when
		// the page changes, and it runs while currIndex still holds the old index.
		Animation animation = new TranslateAnimation(perWidth * currIndex, perWidth * index, 0, 0);
		viewPager.setCurrentItem(index);
	
		// setFillAfter keeps the underline at its end position, because a view animation does not
		// move the view's layout.
		animation.setFillAfter(true);
		animation.setDuration(duration);
		
		tabImageView.startAnimation(animation);
		currIndex = index;
		
	}

	@Override
	public void actionBarClick(View view) {
		// The right bar item opens the share panel; every other bar item goes to the base class.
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
		// The tip acts by score band: a healthy score opens sharing, and any other score switches
		// to the advice page.
		case R.id.textTip:
			if(score>=90){
				doShare();
			}else if(score>=80){
				setTabOnSelected(tabAdvice);
				viewPager.setCurrentItem(INDEX_ADVICE);
			}else{
				setTabOnSelected(tabAdvice);
				viewPager.setCurrentItem(INDEX_ADVICE);
			}
			
			break;
		case R.id.buttonConfirm:
			Button button = (Button) view;
			// The action is chosen from the button's visible text, which doResult compares with
			// string resources.
			doResult(KSStringUtil.getString(button.getText()));
			
			break;
		default:
			break;
		}
	}
	@Override
	public void doBack() {
		// Without data, finishType is 1 and the screen simply closes. Any other value clears the
		// stack to DotryGetInfoActivity for a guest, also deleting the saved last result, or to
		// MainActivity for a logged-in user.
		int finishType = 1;
		if(data!=null){
			finishType = KSStringUtil.getInt(data.get("finishType"));
		}
		
		if(finishType==1){
			finish();
		}else{
			Map<String,Object> userInfo = LocalFileImpl.getInstance().getLoginUserInfo(context);
			if(userInfo==null){
				openActivityForClear(context, null, DotryGetInfoActivity.class);
				
				LocalFileImpl.getInstance().delLastResult(context);
				
			}else{
				openActivityForClear(context, null, MainActivity.class);
			}
		}
		
	}
	
	private void doResult(String buttonStr){
		// The create-store text asks for confirmation first, while the login text goes straight
		// on; both send hisId as lastHisId with isTry set to the login screen.
		if(getString(R.string.comm_store_create).equals(buttonStr)){
			AlertDialog.Builder builder = newConfirmDialog("您尚未登录，是否立即登录？");
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					umOnEvent("result_clickcreatestore");
					KSActivityManager.getInstance().finishAll();
					
					// Reads the outer field explicitly; the local name shadows it.
					String hisId = DotryResultActivity2.this.hisId;
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("lastHisId", hisId);
					map.put("isTry", true);
					
					openActivity(context, map, LoginLoginActivity.class);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}else if(getString(R.string.comm_store_login).equals(buttonStr)){
			umOnEvent("result_clickcreatestore");
			KSActivityManager.getInstance().finishAll();
			
			String hisId = this.hisId;
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("lastHisId", hisId);
			map.put("isTry", true);
			
			openActivity(context, map, LoginLoginActivity.class);
		}else{
			KSActivityManager.getInstance().finishAll(MainActivity.class);
			// For any other text, MyHealthDBActivity opens unless the text is the share string.
			if(getString(R.string.comm_store_share).equals(buttonStr)){
				
			}else{
				umOnEvent("result_clicknearstore");
				openActivity(context, null, MyHealthDBActivity.class);
			}
			
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// Built from currIndex before it is overwritten below, so the slide starts at the
		// previously selected tab.
		Animation animation = new TranslateAnimation(currIndex * perWidth, index * perWidth, 0, 0);
		
		RadioButton nowView = null;
		// Resets the text color of the previously selected tab before the new one is highlighted.
		if(currIndex==INDEX_REPORT){
			nowView = tabReport;
		}else if(currIndex==INDEX_ADVICE){
			nowView = tabAdvice;;
		}else if(currIndex==INDEX_KNEAD){
			nowView = tabKnead;
		}
		if(nowView!=null){
			nowView.setTextColor(getResources().getColor(R.color.tab_textcolor));
		}
		currIndex = index;
		RadioButton changeView = null;
		// Analytics events are sent only for the advice and knead pages.
		if(index==INDEX_REPORT){
			changeView = tabReport;
		}else if(index==INDEX_ADVICE){
			umOnEvent("result_clickadvice");
			changeView = tabAdvice;;
		}else if(index==INDEX_KNEAD){
			umOnEvent("result_clickknead");
			changeView = tabKnead;
		}
		if(changeView!=null){
			this.setTabOnSelected(changeView);
		}
		viewPager.performClick();
		
		animation.setFillAfter(true);
		animation.setDuration(duration);
		
		tabImageView.startAnimation(animation);
	}
	
	  private void configShareContent(){
	        String shareText;
	        // Two texts, split at the same threshold of 90 that initData uses for the healthy
	        // band.
	        if(score>=90){
	        	shareText = "别让老板知道了，不然还以为我没做事，赶快来扫一扫！";
	        }else{
	        	shareText = "都成这个熊样了，这么拼命你身边的人知道么？赶快来扫一扫！";
	        }
	        
	        // 配置SSO
	        mController.getConfig().setSsoHandler(new SinaSsoHandler());
	        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
	        // The link carries hisId, so a shared link points to this particular result.
	        String shareUrl = "http://app.example:84/result.jsp?hid="+hisId;
	        
	        // qq分享内容
	        QQShareContent qqShareContent = new QQShareContent();
	        qqShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
	        qqShareContent.setTitle("叮咛");
	        qqShareContent.setShareContent(shareText);
	        qqShareContent.setTargetUrl(shareUrl);
	        mController.setShareMedia(qqShareContent);
	        
	        //qzone分享内容
	        QZoneShareContent qzone = new QZoneShareContent();
	        qzone.setShareImage(new UMImage(context, R.drawable.ic_launcher));
	        qzone.setTitle("叮咛");
	        qzone.setShareContent(shareText);
	        qzone.setTargetUrl(shareUrl);
	        mController.setShareMedia(qzone);

	        //微信分享内容
	        WeiXinShareContent weixinContent = new WeiXinShareContent();
	        weixinContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
	        weixinContent.setTitle("叮咛");
	        weixinContent.setShareContent(shareText);
	        weixinContent.setTargetUrl(shareUrl);
	        mController.setShareMedia(weixinContent);
	        

	        //微信朋友圈内容设置
	        CircleShareContent circleMedia = new CircleShareContent();
	        circleMedia.setShareImage(new UMImage(context, R.drawable.ic_launcher));
	        circleMedia.setTitle("叮咛");
	        circleMedia.setShareContent(shareText);
	        circleMedia.setTargetUrl(shareUrl);
	        mController.setShareMedia(circleMedia);
	        
	        // 新浪微博分享内容
	        SinaShareContent sinaContent = new SinaShareContent();
	        sinaContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
	        sinaContent.setTitle("叮咛");
	        // For this platform the link is appended to the text as well as set as the target URL.
	        sinaContent.setShareContent(shareText+shareUrl);
	        sinaContent.setTargetUrl(shareUrl);
	        mController.setShareMedia(sinaContent);
	        
	      //设置短信分享内容
	        SmsShareContent sms = new SmsShareContent();
	        sms.setShareImage(new UMImage(context, R.drawable.ic_launcher));
	        sms.setShareContent(shareText);
	        mController.setShareMedia(sms);
	        
	      //设置邮件分享内容
	        MailShareContent mail = new MailShareContent();
	        mail.setShareImage(new UMImage(context, R.drawable.ic_launcher));
	        mail.setTitle("叮咛");
	        mail.setShareContent(shareText);
	        mController.setShareMedia(mail);
	        
	    }
	  private void doShare(){
		  // Sets the order in which platforms appear in the share panel before it opens.
		  mController.getConfig().setPlatformOrder(SHARE_MEDIA.QQ,SHARE_MEDIA.SINA,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.QZONE,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.TENCENT,SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL);
	      mController.openShare(this,false);
	  }
	   
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // SSO授权回调
	        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
	        if(ssoHandler != null){
	        	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	        }
	   }
   
}
