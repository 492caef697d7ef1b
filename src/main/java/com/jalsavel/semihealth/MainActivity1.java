/*
 * Hosts four tab fragments in one container and switches between them from bottom image buttons,
 * while also logging the stored user in again in the background and sending a few home-screen
 * clicks to other activities. initView adds all four fragments once, bottomClickHandler records
 * the chosen tab in titleCur and swaps icons, and dealTitleClieck then shows the matching fragment
 * and hides the other three. titleCur is the shared state: it only ever holds one of the four
 * title string references, so tabs are compared by identity. A "feedbacksuccess" broadcast, a
 * successful auto-login and a result code of 300 each refresh the Myself fragment.
 */
package com.jalsavel.semihealth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.activity.my.MyHealthDBActivity;
import com.jalsavel.semihealth.fragment.MainCircleFragment;
import com.jalsavel.semihealth.fragment.MainDiscoverFragment;
import com.jalsavel.semihealth.fragment.MainIndexFragment;
import com.jalsavel.semihealth.fragment.MainMyselfFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 程序入口类
 *
 */
public class MainActivity1 extends BaseActivity {
	
	// 当前显示title
	private String titleCur;
	// 网络直录title
	private String titleIndex;
	// 微信通信title
	private String titleCommunion;
	// 发现title
	private String titleDiscover;
	// 我的title
	private String titleMyself;
	// 网络直录
	private MainIndexFragment fragmentIndex;
	// 微信通信
	private MainCircleFragment fragmentCommunion;
	// 发现
	private MainDiscoverFragment fragmentDiscover;
	// 我的
	private MainMyselfFragment fragmentMyself;
	// 网络直录
	private ImageView buttonIndex;
	// 微信
	private ImageView buttonCommunion;
	// 发现
	private ImageView buttonDiscover;
	// 我的
	private ImageView buttonMyself;
	// 广播接收器
	private BroadcastReceiver receiver;
	
	/** 创建 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		umOnEvent("main_open");
		setContentView(R.layout.activity_main);
		getApplication();
		initView();
		initData();
		// fragmentMyself is created in initView above, so registering the receiver only after
		// initView keeps the callback from meeting a null fragment.
		receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
            	fragmentMyself.feedbackSuccess();
            }
        };
        registerReceiver(receiver,new IntentFilter("feedbacksuccess"));

	}
	
    /** 退出 */
    @Override
    public void finish(){
        try{
            // Both finish and onDestroy unregister, so the second call finds the receiver already
            // gone; the IllegalArgumentException the platform throws then is absorbed by the empty
            // catch.
            unregisterReceiver(receiver);
        }catch(Exception ex){
        }
        super.finish();
    }

    /** 销毁 */
    @Override
    protected void onDestroy(){
        try{
            unregisterReceiver(receiver);
        }catch(Exception ex){
        }
        super.onDestroy();
    }
	
	/**初始化页面控件*/
	public void initView() {
		// Fragment 覆盖问题
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		// Fragments already in the container, such as ones the manager restored after the activity
		// was recreated, would overlap the new ones, so each is removed first.
		while (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
			// Executing the removal at once lets the next findFragmentById see it; otherwise the
			// lookup would keep returning the same fragment and the loop would not end.
			getSupportFragmentManager().executePendingTransactions();
			f = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		}
		// Fragment初始化
		fragmentIndex = new MainIndexFragment();
		fragmentCommunion = new MainCircleFragment();
		fragmentDiscover = new MainDiscoverFragment();
		fragmentMyself = new MainMyselfFragment();
		// Each fragment is added in its own transaction and none is hidden here, so all four stay
		// attached; fragmentIndex is added last, and only the hide and show calls in
		// dealTitleClieck later leave a single one visible.
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentCommunion).commitAllowingStateLoss();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentDiscover).commitAllowingStateLoss();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentMyself).commitAllowingStateLoss();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentIndex).commitAllowingStateLoss();
		// title初始化
		titleIndex = getString(R.string.tab_index);
		titleCommunion = getString(R.string.tab_circle);
		titleDiscover = getString(R.string.tab_discover);
		titleMyself = getString(R.string.tab_myself);
		// title控件初始化
		buttonIndex = (ImageView) findViewById(R.id.tabIndex);
		buttonCommunion = (ImageView) findViewById(R.id.tabCircle);
		buttonDiscover = (ImageView) findViewById(R.id.tabDiscover);
		buttonMyself = (ImageView) findViewById(R.id.tabMyself);
		// The Index tab is the starting selection: titleCur points to its title and only its icon
		// gets the on image.
		titleCur = titleIndex;
		buttonIndex.setImageResource(R.drawable.bottom_online_on);
	}

	/**初始化其它参数*/
	private void initData() {
		// 获取友盟更新信息
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		// 自动登录
		if (data == null || !KSStringUtil.getBoolean(data.get("cancleInit"))) {
			// Runs unless the inherited data map carries a true cancleInit; the stored user name
			// and password are posted to the login endpoint each time this activity is created.
			Map<String,Object> curUser = LocalFileImpl.getInstance().getLoginUserInfo(context);
			if(curUser != null){
				RequestParams params = new RequestParams();
		    	params.put("userName",KSStringUtil.getString(curUser.get("userName")));
		    	params.put("userPass",KSStringUtil.getString(curUser.get("userPass")));
        		KSHttp.post("/app/appuser/login.htm", params, new JsonHttpResponseHandler() {
		    		@Override
		            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject object) {
		                try {  
		                	Map<String,Object> remap = KSJson.toMap(object);
		                	// Only a statusCode of 8 counts as success; the returned result map
		                	// then replaces the stored user and the Myself fragment reloads its
		                	// info. Parsing or cast failures are logged, not thrown.
		                	if(KSStringUtil.getInt(remap.get("statusCode"))==8){
		                		Map<String,Object> user = (Map<String,Object>)remap.get("result");
		                		if(user != null){//保存用户信息
		                    		LocalFileImpl.getInstance().saveLoginUserInfo(MainActivity1.this, user);
		                    		fragmentMyself.setInfoData();
		                    	}
		                	}
		                } catch (Exception e) {
		                	KSLog.printException(TAG,e);
		                }
		            }
		    	});
			}
		}
	}

	/** 底部Tab点击 */
	public void bottomClickHandler(View view) {
		// The icon of the current tab is switched off first, then the clicked tab becomes titleCur
		// and gets its on icon, so after a click on any of the four tabs only that tab is lit.
		int id = view.getId();
		// 当前显示Title按钮换回off
		if (titleCur == titleIndex) {
			buttonIndex.setImageResource(R.drawable.bottom_online_off);
		} else if (titleCur == titleCommunion) {
			buttonCommunion.setImageResource(R.drawable.bottom_weixin_off);
		} else if (titleCur == titleDiscover) {
			buttonDiscover.setImageResource(R.drawable.bottom_discover_off);
		} else if (titleCur == titleMyself) {
			buttonMyself.setImageResource(R.drawable.bottom_myself_off);
		}
		// button切换
		switch (id) {
		case R.id.tabIndex:
			titleCur = titleIndex;
			buttonIndex.setImageResource(R.drawable.bottom_online_on);
			break;
		case R.id.tabCircle:
			titleCur = titleCommunion;
			buttonCommunion.setImageResource(R.drawable.bottom_weixin_on);
			break;
		case R.id.tabDiscover:
			titleCur = titleDiscover;
			buttonDiscover.setImageResource(R.drawable.bottom_discover_on);
			break;
		case R.id.tabMyself:
			titleCur = titleMyself;
			buttonMyself.setImageResource(R.drawable.bottom_myself_on);
			break;
		}
		// Fragment显示控制
		dealTitleClieck();
	}

	/** 处理点击title tab切换 */
	private void dealTitleClieck() {
		try {
			// The == tests work because titleCur is only assigned from the four title fields. Each
			// branch commits four separate transactions, showing one fragment and hiding three; an
			// exception is logged rather than crashing the tap.
			if (titleCur == titleIndex) {
				getSupportFragmentManager().beginTransaction().show(fragmentIndex).commitAllowingStateLoss();// show
				getSupportFragmentManager().beginTransaction().hide(fragmentCommunion).commitAllowingStateLoss();// hide
				getSupportFragmentManager().beginTransaction().hide(fragmentDiscover).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			} else if (titleCur == titleCommunion) {
				getSupportFragmentManager().beginTransaction().hide(fragmentIndex).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().show(fragmentCommunion).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentDiscover).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			} else if (titleCur == titleDiscover) {
				getSupportFragmentManager().beginTransaction().hide(fragmentIndex).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentCommunion).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().show(fragmentDiscover).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentMyself).commitAllowingStateLoss();
			} else if (titleCur == titleMyself) {
				getSupportFragmentManager().beginTransaction().hide(fragmentIndex).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentCommunion).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().hide(fragmentDiscover).commitAllowingStateLoss();
				getSupportFragmentManager().beginTransaction().show(fragmentMyself).commitAllowingStateLoss();
			}
		} catch (Exception e) {
			KSLog.printException("点击title tab切换出错！", e);
		}
	}

	/**页面重载时调用*/
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		KSLog.print(TAG,"onNewIntent");
		// When the running instance receives a new intent, only the Index fragment reloads its
		// data; the other tabs keep their state.
		fragmentIndex.reloadData();
	}
	
	/** 点击事件 */
	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.buttonCircle:
			umOnEvent("main_clicktest");
			// When a user is stored, their gender, birthday, height and weight are handed to
			// putAppData before the analyse screen opens; with no user it opens without them.
			Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
			if (user != null) {
				putAppData("gender",user.get("gender"));
				putAppData("birthday",user.get("birthday"));
				putAppData("height",user.get("height"));
				putAppData("weight",user.get("weight"));
			}
			openActivity(context, null, DotryAnalyseActivity.class);
			break;
		case R.id.layoutResult:
			umOnEvent("main_clickresult");
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("finishType",1);
			openActivity(context, obj, DotryResultActivity.class);
			break;
		case R.id.layoutNear:
			umOnEvent("main_clickstore");
			openActivity(context, null, MyHealthDBActivity.class);
			break;
		} 
	}

	
	/**返回结果方法*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 判断返回值
		try {
			KSLog.print("  onNewIntent  22222 resultCode : " + resultCode + "requestCode: " + requestCode);
			// A result code of 300 from any request makes the Myself fragment reload its info;
			// other codes are only logged.
			if (resultCode == 300) {
				fragmentMyself.setInfoData();
			}
		} catch (Exception e) {
			KSLog.printException("个人信息修改", e);
		}
	}

	/**退出程序*/
	private long firstTime = 0;
	/**
	 * Example: firstTime starts at 0, so a back press at 10000 ms gives a gap of 10000 > 2000,
	 * shows the alert toast, stores 10000 and consumes the event; a second press at 11500 gives
	 * 1500, so every activity tracked by KSActivityManager is finished.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis(); 
			if ((secondTime - firstTime) > 2000) { // 如果两次按键时间间隔大于2秒，则不会退出 
				KSToast.showToast(context, getString(R.string.comm_logout_alert));
				firstTime = secondTime;// 更新firstTime 
				return true; 
			} else { // 两次按键小于2秒时，退出应用
				KSActivityManager.getInstance().finishAll();
			}
		}
		// After finishAll, and for every key other than back, the event still reaches the
		// superclass.
		return super.onKeyUp(keyCode, event);
	}
}
