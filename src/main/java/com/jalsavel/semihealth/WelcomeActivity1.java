/*
 * Splash screen that routes the user onward from stored data. With no stored login user, the
 * content layout is shown and a tap on it opens the info-entry activity; with one, a task delayed
 * by 3 seconds opens MainActivity when a last test result exists, or else the info-entry activity
 * with the user map. The Handler holding that task is cleared in onDestroy so the task cannot run
 * after the screen is gone.
 */
package com.jalsavel.semihealth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 欢迎界面类
 *
 */
public class WelcomeActivity1 extends Activity {
	
	// 上下文
	private Context context;
	// 延时跳转Handler
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置页面竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		context = this;
		// 错误信息捕获
		KSCrashHandler.getInstance().init(this);
		
		setContentView(R.layout.activity_welcome);
		
		initView();
	}
	
	/**
	 * One background thread downloads entries fromIndex through fromIndex + maxLength - 1;
	 * fromIndex 2 and maxLength 3 fetches items 2, 3 and 4, each named from the current time, the
	 * index and ".apk". The first exception, including an index past the list end, stops the
	 * remaining downloads and is only printed.
	 */
	public void downLoad(final List<String> downLoadItems,final int fromIndex,final int maxLength) {
		new Thread(new Runnable() {
			public void run() {
				try {
					for (int index = fromIndex; index < fromIndex + maxLength; index++) {
						final String downLoadPathFile = downLoadItems.get(index);
						String fileName = new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append("-").append(index).append(".apk").toString();
						KSHttp.downloadUpdateFile(downLoadPathFile, KSFileUtil.createFile(new StringBuilder(String.valueOf(KSFileUtil.CACHEPATH)).append(fileName).toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// 获取手机硬件相关信息
		public String getDeviceInfo(Context context) {  
		    // device_id falls back from the telephony id to the MAC and then to ANDROID_ID
		    // whenever the earlier value is empty; any exception makes the method return null.
		    try{  
		        org.json.JSONObject json = new org.json.JSONObject();  
		        TelephonyManager tm = (TelephonyManager) context  
		                .getSystemService(Context.TELEPHONY_SERVICE);  
		        String device_id = tm.getDeviceId();  
		        
		        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
		        
		        String mac = wifi.getConnectionInfo().getMacAddress();  
		        json.put("mac", mac);  
		        
		        if( TextUtils.isEmpty(device_id) ){  
		            device_id = mac;  
		        }  
		        
		        if( TextUtils.isEmpty(device_id) ){  
		            device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),   
		                      android.provider.Settings.Secure.ANDROID_ID);   
		        }  
		        
		        json.put("device_id", device_id);  
		        return json.toString();  
		    }catch(Exception e){  
		        e.printStackTrace();  
		    }  
		    return null;  
		}
	
	private void initView() {
		// Device info is gathered and logged only in development mode.
		if(KSStringUtil.ISDEVMODE){//开发模式下打印设备信息
			String strInfo = getDeviceInfo(context);
			KSLog.print("测试设备信息："+strInfo);
		}
		// 登陆判断
		final Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		// 点击
		final LinearLayout layoutContent = (LinearLayout)findViewById(R.id.layoutContent);
		if(user == null){
			layoutContent.setVisibility(View.VISIBLE);
			layoutContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KSUIUtil.openActivity(context, null, DotryGetInfoActivity.class);
					finish();
				}
			});
		}else{
			layoutContent.setVisibility(View.GONE);
			handler = new Handler();
			// 延时3秒
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					try{
						String lUid = SharedPrefsSysUtil.getValue(context,"loginUid",null);
						String lPlatform = SharedPrefsSysUtil.getValue(context,"loginPlatform",null);
						KSLog.print(" 欢迎页面  user: "+user+" lUid: "+lUid+"  lPlatform: "+lPlatform);
						// 判断是否需要测试
						Map<String,Object> lastResult = LocalFileImpl.getInstance().getLastResult(context);
						// Clearing the activity stack first leaves MainActivity as the only
						// screen; finish closes this one on both branches, and the catch logs
						// failures inside the delayed callback.
						if(lastResult != null){
							// Activity重置
							KSActivityManager.getInstance().finishAll();
							openActivity(context, null, MainActivity.class);
						}else{// 无测试结果时进入信息填写页面
							openActivity(context,user,DotryGetInfoActivity.class);
						}
						finish();
					}catch(Exception ex){
						KSLog.printException("欢迎页面到出登录-主界面错",ex);
					}
				}
			},3000);
		}
	}
	
	/** 打开Activity */
	protected void openActivity(Context context,Map<String,Object> params,Class<?> cls){
		try{
	    	 Intent intent = new Intent(context, cls);
	    	 if(params != null){
	    		 Bundle bundle = new Bundle();
	             // A map that is not Serializable makes this cast fail, and the catch logs it
	             // without starting the activity.
	             bundle.putSerializable("data", (Serializable) params);
	             intent.putExtras(bundle);
	    	 }
	         context.startActivity(intent);
	         overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		}catch(Exception e){
			KSLog.printException("打开Activity",e);
		}
    } 
	
	// 退出本页面
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the delayed navigation if the screen is destroyed within the 3 seconds, for
		// example by the back key.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
	
	// 返回键直接关闭页面
	@Override
	public void onBackPressed(){
	    // Back only finishes this screen, using the fade in finish; onDestroy then drops any
	    // pending delayed task.
	    finish();
	}
	
}
