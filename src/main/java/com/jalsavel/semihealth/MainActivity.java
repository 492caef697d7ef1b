/*
 * Main tab screen: it hosts five tab fragments in one container and shows exactly one of them
 * (none for the discover tab), picking it by which title string titleCur holds. Tab taps, app-wide
 * broadcasts and activity results all end in calls on those fragments, so every fragment field
 * must be set before anything else runs. That is why onCreate calls initView before initData and
 * before the receiver is registered. At start it also starts location, checks for updates, uploads
 * the push token, logs in again with the stored credentials and caches the constitution result
 * list.
 */
package com.jalsavel.semihealth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.customui.KSDialogMoneyLogin;
import com.jalsavel.semihealth.customui.KSDialogShareHome;
import com.jalsavel.semihealth.fragment.MainCircleFragment;
import com.jalsavel.semihealth.fragment.MainHomeFragment;
import com.jalsavel.semihealth.fragment.MainMyselfFragment;
import com.jalsavel.semihealth.fragment.MainPlanFragment;
import com.jalsavel.semihealth.fragment.MainReadFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.message.UmengRegistrar;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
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
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 说明：主界面
 * 
 */
public class MainActivity extends BaseActivity {
	
	/**
	 * Created fresh in initView on every onCreate and never reassigned, so the receiver, tab
	 * handling and result callbacks can dereference them without null checks.
	 */
	private MainHomeFragment fragmentHome;
	private MainPlanFragment fragmentPlan;
	private MainCircleFragment fragmentCircle;
	private MainReadFragment fragmentRead;
	private MainMyselfFragment fragmentMyself;
	
	/** 底部按钮 */
	private ImageView buttonIndex,buttonPlan,buttonCircle,buttonRead,buttonDiscover,buttonMyself;
	/** 标题 */
	private String titleIndex,titleCircle,titlePlan,titleRead,titleDiscover,titleMyself,titleCur;
	
    /**
     * Shared share controller: configShareContent loads per-platform content into it before
     * directShare, and onActivityResult asks it for the SSO handler that matches a request code.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    /**
     * Registered in onCreate and unregistered in both finish and onDestroy; the second unregister
     * throws, which is why both calls sit in empty catch blocks.
     */
    private BroadcastReceiver receiver;
    
	 /*** 第一次点击返回键 */
	 private long firstTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		umOnEvent("v2_main_open");
		setContentView(R.layout.activity_main);
		// Must run before initData and the receiver below, because both dereference the fragment
		// fields that initView creates.
		initView();
		initData();
		// Routes each broadcast action to one or more fragment calls; actions with empty branches
		// are received but do nothing. For example, plan_showindexandrefresh first switches to the
		// plan tab and then requests today's data.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:"+action);
				if("feedbacksuccess".equals(action)){//意见反馈成功
					fragmentMyself.feedbackSuccess();
				}else if("helpsuccess".equals(action)){//生活帮忙发表成功
				}else if("circle_topicpublishsuccess".equals(action)){//话题发布成功
				}else if("circle_topicdeletesuccess".equals(action)){//话题删除成功
				}else if("circle_withmesuccess".equals(action)){//与我相关查询成功
					// The circle dot is cleared only through hideCircleAlertView, which still
					// keeps it if an online-ask flag is set.
					fragmentCircle.showAlertView(false);
					hideCircleAlertView();
				}else if("circle_adapternotify".equals(action)){//话题列表更新
				}else if("circle_topicinforefresh".equals(action)){//话题详情更新
				}else if("main_refreshindex".equals(action)){//通知首页刷新
					fragmentHome.reloadData();
					fragmentPlan.reloadData();
				}else if("main_testsuccess".equals(action)){//体质测试成功
					fragmentHome.setTextCommDesc();
				}else if("plan_showindex".equals(action)){//显示到今日频道
					// bottomClickHandler only reads the view id, so passing the tab ImageView
					// behaves exactly like a user tap on the plan tab.
					bottomClickHandler(buttonPlan);
				}else if("plan_showindexandrefresh".equals(action)){//显示到今日频道并且刷新
					bottomClickHandler(buttonPlan);
					fragmentPlan.doHttpToday();
				}else if("plan_refreshindex".equals(action)){//今日刷新首页数据
					fragmentPlan.doHttpToday();
				}else if("plan_refreshweather".equals(action)){//今日刷新天气数据
					fragmentPlan.refreshWeatherData();
				}else if("myself_refresh".equals(action)){//个人信息刷新
					fragmentMyself.setInfoData();
				}else if("onlineask_querysuccess".equals(action)){
					fragmentCircle.setmNewAsk(false);
					hideCircleAlertView();
				}else if("read_querysuccess".equals(action)){
					fragmentRead.checkAlertMsg();
				}else if("read_querysuccessall".equals(action)){
					hideReadAlertView();
				}
			}
		};
		// Every action compared in onReceive is listed here; a new action needs to be added both
		// here and in onReceive, or it is never delivered.
		IntentFilter filter = new IntentFilter();
		filter.addAction("feedbacksuccess");
		filter.addAction("helpsuccess");
		filter.addAction("circle_topicpublishsuccess");
		filter.addAction("circle_topicdeletesuccess");
		filter.addAction("circle_topicinforefresh");
		filter.addAction("circle_withmesuccess");
		filter.addAction("circle_adapternotify");
		filter.addAction("main_refreshindex");
		filter.addAction("main_testsuccess");
		filter.addAction("plan_showindex");
		filter.addAction("plan_showindexandrefresh");
		filter.addAction("plan_refreshindex");
		filter.addAction("plan_refreshweather");
		filter.addAction("myself_refresh");
		filter.addAction("read_querysuccess");
		filter.addAction("read_querysuccessall");
		filter.addAction("onlineask_querysuccess");
		registerReceiver(receiver, filter);
		((KSApplication)getApplication()).mLocationClient.start();
		
        // Scans every extra for a string value equal to "plan"; non-string values come back null
        // from getString and never match. The receiver is already registered at this point, so the
        // plan_showindex broadcast sent here reaches this activity and switches it to the plan
        // tab.
        Bundle bun = getIntent().getExtras();
        if(bun!=null){
        	Set<String> keySet = bun.keySet();
        	for (String key : keySet) {
				String value = bun.getString(key);
				if("plan".equals(value)){//显示到今日菜单
					KSActivityManager.getInstance().finishAll(MainActivity.class);
					KSUIUtil.sendBroadcast(context,"plan_showindex",null);
					// Stops at the first match, so the broadcast is sent at most once.
					break;
				}
			}
        }
	}
	
	/**
	 * Stops the location client started in onCreate; the receiver is unregistered here and again
	 * in onDestroy.
	 */
	public void finish() {
		((KSApplication)getApplication()).mLocationClient.stop();
		try {
    		unregisterReceiver(receiver);
		} catch (Exception e) {}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering a receiver that finish already removed throws, and that exception is
		// swallowed here.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	public void initView() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		// Fragments restored into layoutContent after recreation would otherwise sit beside the
		// five new instances.
		while(fragment != null){
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			// Commits are asynchronous, so without executing them here findFragmentById would keep
			// returning the same fragment and the loop would never end.
			getSupportFragmentManager().executePendingTransactions();
			fragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		}
		fragmentHome = new MainHomeFragment();
		fragmentCircle = new MainCircleFragment();
		fragmentPlan = new MainPlanFragment();
		fragmentRead = new MainReadFragment();
		fragmentMyself = new MainMyselfFragment();
		// Each fragment is committed in its own transaction. Home is added last, so it is the last
		// child of layoutContent; dealTitleClieck at the end hides the others.
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentCircle).commitAllowingStateLoss();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentPlan).commitAllowingStateLoss();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentRead).commitAllowingStateLoss();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentMyself).commitAllowingStateLoss();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentHome).commitAllowingStateLoss();
		// titleCur is compared with == throughout, so it must always hold one of these exact
		// String references, never an equal copy.
		titleIndex = getString(R.string.tab_index);
		titleCircle = getString(R.string.tab_circle);
		titlePlan = getString(R.string.tab_plan);
		titleRead = getString(R.string.tab_read);
		titleDiscover = getString(R.string.tab_discover);
		titleMyself= getString(R.string.tab_myself);
		
		buttonIndex = (ImageView)findViewById(R.id.tabIndex);
		buttonCircle = (ImageView)findViewById(R.id.tabCircle);
		buttonPlan = (ImageView)findViewById(R.id.tabPlan);
		buttonRead = (ImageView)findViewById(R.id.tabRead);
		buttonDiscover = (ImageView)findViewById(R.id.tabDiscover);
		buttonMyself = (ImageView)findViewById(R.id.tabMyself);
		// Starts on the index tab; dealTitleClieck below shows home, hides the other four and
		// stops the read timer.
		titleCur = titleIndex;
		
		buttonIndex.setImageResource(R.drawable.bottom_online_on);
		dealTitleClieck();
	}
	
	private void initData() {
		configSharePlatforms();
		// Allows the update check on any network, not just Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(MainActivity.this);
		// Offline starts only show a toast; the token upload, re-login and result fetch are
		// skipped until the next onCreate.
		if(!KSUIUtil.isNetworkConnected(context)){
			KSToast.showToastLong(context,getString(R.string.alert_network_toast));
		}else{
			final Map<String, Object> curUser = LocalFileImpl.getInstance().getLoginUserInfo(context);
			
			// With no stored user, nothing past this point runs.
			if(curUser!=null){
				final String userId = KSStringUtil.getString(curUser.get("userId"));
				String deviceToken = UmengRegistrar.getRegistrationId(context);
				// The push registration id may not be available yet, so it is read again once
				// after 2000 ms; if it is still empty, updateDeviceToken sends nothing.
				if(KSStringUtil.isEmpty(deviceToken)){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String deviceToken = UmengRegistrar.getRegistrationId(context);
							updateDeviceToken(userId, deviceToken);
						}
					},2000);
				}else{
					updateDeviceToken(userId, deviceToken);
				}
				
				//获取个人信息
				if(data!=null && KSStringUtil.getBoolean(data.get("cancleInit"))){
					showLoginMoney();
				}else{
					// Logs in again with the stored name and password. A status code of 8 with a
					// non-null result replaces the stored user, refreshes the myself tab and then
					// checks for the login money dialog.
					RequestParams params = new RequestParams();
					params.put("userName", KSStringUtil.getString(curUser.get("userName")));
					params.put("userPass", KSStringUtil.getString(curUser.get("userPass")));
					KSHttp.post("/app/appuser/login.htm", params, new JsonHttpResponseHandler() {
						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							try {
								KSLog.print("主页获取个人信息 object:"+response);
								Map<String, Object> map = KSJson.toMap(response);
								// Other status codes, or a missing result, are ignored; parse and
								// cast failures are logged and dropped.
								if(KSStringUtil.getInt(map.get("statusCode"))==8){
									Map<String, Object> user= (Map<String, Object>)map.get("result");//个人资料
									if(user!=null){
										LocalFileImpl.getInstance().saveLoginUserInfo(MainActivity.this,user);
										fragmentMyself.setInfoData();
										showLoginMoney();
									}
								}
							} catch (Exception e) {
								KSLog.printException(TAG, e);
							}
						}
					});
				}
				
				//获取体质结果列表
				KSHttp.post("/tongue2/tizhiList.htm", null, new JsonHttpResponseHandler() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							KSLog.print("主页获取体质结果列表 object:"+response);
							Map<String, Object> map = KSJson.toMap(response);
							KSLog.print("主页获取体质结果列表 map:"+map);
							if(KSStringUtil.getInt(map.get("statusCode"))==8){
								List<Map<String, Object>> result = (List<Map<String, Object>>)map.get("result");
								if(result!=null){
									Map<String, Object> resultMap = new HashMap<String, Object>();
									// This loop variable shadows the activity's data field inside
									// the callback.
									for (Map<String, Object> data : result) {
										String key = KSStringUtil.getString(data.get("code"));
										resultMap.put(key, data);
									}
									LocalFileImpl.getInstance().saveResultInfo(MainActivity.this,resultMap);
								}
							}
						} catch (Exception e) {
							KSLog.printException(TAG, e);
						}
					}
				});
				
			}
		}
	}
	
	/**
	 * 登录金钱数量加载
	 */
	private void showLoginMoney(){
		// A continuePoints of zero shows nothing. Any other value shows the dialog after 2000 ms,
		// but only if the activity is not finishing by then.
		final int continuePoints = KSStringUtil.getInt(getUser_2().get("continuePoints"));
		if(continuePoints!=0){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()){
						new KSDialogMoneyLogin(context,continuePoints).show();
					}
				}
			}, 2000);
		}
	}

	/**
	 * An empty token sends no request; when one is sent, its response is not handled.
	 */
	public void updateDeviceToken(String userId,String deviceToken){
		if(!KSStringUtil.isEmpty(deviceToken)){
			RequestParams params = new RequestParams();
			params.put("userId", userId);
			params.put("deviceToken", deviceToken);
			params.put("versionType", "comm");
			KSHttp.post("/app/appuser/updateDeviceToken.htm", params, null);
		}
	}
	
	/**
	 * 说明：底部tab按钮点击事件
	 * @param view
	 */
	public void bottomClickHandler(View view) {
		// Turns the old tab's image off, then turns the new one on and updates titleCur. The
		// comparisons against titleCur are made before it is reassigned, so a second tap on the
		// current circle or plan tab reloads that tab.
		int id = view.getId();
		//原按钮背景置灰色
		if(titleCur==titleIndex){
			buttonIndex.setImageResource(R.drawable.bottom_online_off);
		}else if(titleCur==titlePlan){
			buttonPlan.setImageResource(R.drawable.bottom_plan_off);
		}else if(titleCur==titleCircle){
			buttonCircle.setImageResource(R.drawable.bottom_weixin_off);
		}else if(titleCur==titleRead){
			buttonRead.setImageResource(R.drawable.bottom_read_off);
		}else if(titleCur==titleDiscover){
			buttonDiscover.setImageResource(R.drawable.bottom_discover_off);
		}else if(titleCur==titleMyself){
			buttonMyself.setImageResource(R.drawable.bottom_myself_off);
		}
		switch (id) {
			case R.id.tabIndex:
				titleCur = titleIndex;
				buttonIndex.setImageResource(R.drawable.bottom_online_on);
				break;
			case R.id.tabCircle:
				if(titleCur==titleCircle){
					fragmentCircle.reloadData();
				}
				
				titleCur = titleCircle;
				buttonCircle.setImageResource(R.drawable.bottom_weixin_on);
				break;
			case R.id.tabPlan:
				if(titleCur==titlePlan){
					fragmentPlan.doHttpToday();
				}
				titleCur = titlePlan;
				buttonPlan.setImageResource(R.drawable.bottom_plan_on);
				break;
			case R.id.tabRead:
				// The read tab schedules autoRefresh one second later on every tap, even when it
				// is already current.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						fragmentRead.autoRefresh();
					}
				}, 1000);
				titleCur = titleRead;
				buttonRead.setImageResource(R.drawable.bottom_read_on);
				break;
			// No fragment belongs to this tab, so dealTitleClieck hides all five.
			case R.id.tabDiscover://暂时没有“发现”模块
				titleCur = titleDiscover;
				buttonDiscover.setImageResource(R.drawable.bottom_discover_on);
				break;
			case R.id.tabMyself:
				titleCur = titleMyself;
				buttonMyself.setImageResource(R.drawable.bottom_myself_on);
				break;
		}
		dealTitleClieck();
	}
	
	/**
	 * 说明：处理底部界面的切换
	 */
	private void dealTitleClieck(){
		// Every branch touches all five fragments in separate transactions, so the previous tab is
		// always hidden whatever it was; failures are only logged.
		try {
			if(titleCur==titleIndex){
				getSupportFragmentManager().beginTransaction().show(fragmentHome).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentPlan).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentCircle).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentRead).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			}else if(titleCur==titlePlan){
				getSupportFragmentManager().beginTransaction().hide(fragmentHome).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().show(fragmentPlan).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentCircle).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentRead).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			}else if(titleCur==titleCircle){
				getSupportFragmentManager().beginTransaction().hide(fragmentHome).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentPlan).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().show(fragmentCircle).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentRead).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			}else if(titleCur==titleRead){
				getSupportFragmentManager().beginTransaction().hide(fragmentHome).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentPlan).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentCircle).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().show(fragmentRead).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			}else if(titleCur==titleDiscover){
				getSupportFragmentManager().beginTransaction().hide(fragmentHome).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentPlan).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentCircle).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentRead).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			}else if(titleCur==titleMyself){
				getSupportFragmentManager().beginTransaction().hide(fragmentHome).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentPlan).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentCircle).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentRead).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().show(fragmentMyself).commitAllowingStateLoss();
			}
			// The read fragment's timer runs only while the read tab is current and is stopped on
			// every other switch.
			if(titleCur == titleRead){
				fragmentRead.startTimer();
			}else{
				fragmentRead.stopTimer();
			}
		} catch (Exception e) {
			KSLog.printException("点击title tab切换出错！", e);
		}
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	KSLog.print(TAG, "onNewIntent");
    	// Only reloads home and plan; extras on the new intent are not scanned for "plan" as they
    	// are in onCreate.
    	fragmentHome.reloadData();
    	fragmentPlan.reloadData();
    }

    /**
     * 隐藏圈子模块小红点
     */
    public void hideCircleAlertView(){
		// Clears the circle dot only when the with-me count is zero and no new online-ask flag is
		// set; otherwise the dot is left as it is. This method never shows the dot.
		int countWithMe = KSStringUtil.getInt(getAppData("newWithme"));
		boolean onlineask = KSStringUtil.getBoolean(getAppData("newOnlineask"));//是否存在新的未读回复
		if(countWithMe==0 && !onlineask){
			showAlertView(false, R.string.tab_circle);
		}
    }
    
	/**
	 * 隐藏资讯小红点
	 */
	public void hideReadAlertView(){
		boolean typeReport = KSStringUtil.getBoolean(getAppData("newRead-1"));//实时资讯
		boolean typeKnowledge = KSStringUtil.getBoolean(getAppData("newRead10"));//知识课堂
		boolean typeEat = KSStringUtil.getBoolean(getAppData("newRead13"));//食物组成
		boolean typeTopicWoman = KSStringUtil.getBoolean(getAppData("newRead11"));//专题女性
		// The read dot is hidden only once all four category flags are false; a single true flag
		// keeps it.
		if(!typeReport && !typeKnowledge && !typeEat && !typeTopicWoman){
			showAlertView(false, R.string.tab_read);
		}
	}
    
	/**
	 * 说明：显示提醒消息
	 * @param isShow
	 * @param resId title图片的resId
	 */
	public void showAlertView(boolean isShow, int resId){
		// The index and family branches do nothing, and any other resId is ignored; only plan,
		// read, circle and discover have dots to toggle.
		if (resId == R.string.tab_index) {
		} else if (resId == R.string.tab_plan) {
			ImageView alertView = (ImageView)findViewById(R.id.alertPlan);
			if(isShow){
				alertView.setVisibility(View.VISIBLE);
			}else{
				alertView.setVisibility(View.GONE);
			}
		} else if (resId == R.string.tab_read) {
			ImageView alertView = (ImageView)findViewById(R.id.alertRead);
			if(isShow){
				alertView.setVisibility(View.VISIBLE);
			}else{
				alertView.setVisibility(View.GONE);
			}
		} else if (resId == R.string.tab_family) {
		} else if (resId == R.string.tab_circle) {
			ImageView alertView = (ImageView)findViewById(R.id.alertCircle);
			if(isShow){
				alertView.setVisibility(View.VISIBLE);
			}else{
				alertView.setVisibility(View.GONE);
			}
		} else if (resId == R.string.tab_discover) {
			ImageView alertView = (ImageView)findViewById(R.id.alertDiscover);
			if(isShow){
				alertView.setVisibility(View.VISIBLE);
			}else{
				alertView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 响应控件的点击事件
	 * @param view
	 */
	public void clickHandler(View view) {
		// Only the result layout is handled: it opens DotryResultActivity with finishType 1 and
		// isAlert true.
		switch (view.getId()) {
		case R.id.layoutResult://体质结果
			umOnEvent("main_clickresult");
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("finishType", 1);
			obj.put("isAlert", true);
			openActivity(context,obj,DotryResultActivity.class);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 说明：首页分享
	 */
	public void doShare(){
		// The chosen platform's content is configured before directShare, because directShare
		// sends whatever media the controller currently holds.
		KSDialogShareHome shareDialog = new KSDialogShareHome(context) {
			@Override
			public void doConfirm(SHARE_MEDIA platform, String value) {
				super.doConfirm(platform, value);
				KSLog.print(TAG, "分享 platform:"+platform+"  value:"+value);
				configShareContent(platform, value);
				mController.directShare(context, platform, new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
						KSLog.print(TAG, "分享 onStart");
					}
					@Override
					public void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity) {
						KSLog.print(TAG, "分享 onComplete status:"+status);
					}
				});
            }
        };
        shareDialog.show();
	}
	
    /**
     * The SSO handlers and all seven platform contents are set again on every share, each platform
     * with its own object.
     */
    private void configShareContent(SHARE_MEDIA platform, String content) {
        // 设置新浪SSO handler
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // 设置腾讯微博SSO handler
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
    	
        String url = KSStringUtil.getString(getAppData("shareHomeUrl"));
        // Falls back to a fixed address when no share URL is stored in app data.
        if(KSStringUtil.isEmpty(url)){
        	url = "http://www.share-home.example/";
        }
        
        QQShareContent qqShare = new QQShareContent();
        qqShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        qqShare.setTitle("健康说");
        qqShare.setTargetUrl(url);
        mController.setShareMedia(qqShare);

        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        qzone.setTitle("健康说");
        qzone.setShareContent(content);
        qzone.setTargetUrl(url);
        mController.setShareMedia(qzone);

        WeiXinShareContent weiXinShare = new WeiXinShareContent();
        weiXinShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        weiXinShare.setTitle("健康说");
        weiXinShare.setShareContent(content);
        weiXinShare.setTargetUrl(url);
        mController.setShareMedia(weiXinShare);

        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        circleMedia.setTitle("【健康说】"+content);
        circleMedia.setTargetUrl(url);
        mController.setShareMedia(circleMedia);
        
        SinaShareContent sinaShare = new SinaShareContent();
        sinaShare.setShareImage(new UMImage(context, new File(KSFileUtil.SHAREPATH)));
        sinaShare.setTitle("健康说");
        // The Sina text has the URL appended to it: content "abc" with url U becomes "abc"
        // followed directly by U.
        sinaShare.setShareContent(content + url);
        sinaShare.setTargetUrl(url);
        mController.setShareMedia(sinaShare);

        SmsShareContent smsShare = new SmsShareContent();
        // SMS and mail use the launcher icon, while the other platforms use the image file at
        // SHAREPATH.
        smsShare.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        smsShare.setShareContent(content);
        mController.setShareMedia(smsShare);

        MailShareContent mailShare = new MailShareContent();
        mailShare.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        mailShare.setTitle("健康说");
        mailShare.setShareContent(content);
        mController.setShareMedia(mailShare);
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        // resultCode 100 is ignored, 300 refreshes the myself tab, and 400 passes the returned map
        // to the read fragment. Every other code goes to the SSO handler registered for the
        // request code, if there is one.
        if (resultCode == 100) {
        } else {
        	try {
        		if (resultCode == 300) {
        			fragmentMyself.setInfoData();
        		} else if (resultCode == 400) {//资讯详情反馈
        			// If data is null, this throws, and the outer catch logs it.
        			Map<String, Object> info = (Map<String, Object>)data.getSerializableExtra("data");
        			if(info!=null){
        				fragmentRead.modifyReadInfo(info);
        			}
        		} else {
        			/**使用SSO授权必须添加如下代码 */
        			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        			if(ssoHandler != null){
        				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        			}
        		}
        	} catch (Exception e) {
        		KSLog.printException("onActivityResult出错", e);
        	}
        }
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The first back press, or one more than 2000 ms after the previous one, shows a toast and
		// is consumed. A press at 0 ms and another at 1500 ms exits; 0 ms and 2500 ms only shows
		// the toast again. firstTime starts at 0, so the very first press always shows the toast.
		// On exit, app data is cleared and all activities are finished before the key is passed on
		// to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000) {
				KSToast.showToast(context,getString(R.string.comm_logout_alert));
				firstTime = secondTime;
				return true;
			} else {
				clearAppData();
				KSActivityManager.getInstance().finishAll();
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
