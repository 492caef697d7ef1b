/*
 * Hosts MainReadFragment in layoutContent and loads its list as soon as the screen opens. It also
 * listens for the "read_querysuccess" broadcast, which makes the fragment run checkAlertMsg. The
 * receiver is registered in onCreate, after initView has created the fragment, and removed in both
 * finish and onDestroy.
 */
package com.jalsavel.semihealth.activity.discover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.MainReadFragment;
import com.jalsavel.semihealth.util.KSLog;

public class DiscoverReadActivity extends BaseActivity {
	private MainReadFragment fragment;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_read);
		initView();
		initData();
		
		// Registered after initView and initData, so fragment is non-null when a broadcast
		// arrives.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:"+action);
				if("read_querysuccess".equals(action)){
					fragment.checkAlertMsg();
				}
			}
		};
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("read_querysuccess");
		registerReceiver(receiver, intentFilter); 
	}
	
	@Override
	public void finish(){
		// Unregistering twice throws IllegalArgumentException; the empty catch lets both finish
		// and onDestroy call it.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	private void initView() {
		// Removing any previous fragment in layoutContent keeps a single MainReadFragment and
		// makes the field refer to the displayed one.
		Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		if(mainFragment != null){
			getSupportFragmentManager().beginTransaction().remove(mainFragment).commitAllowingStateLoss();
		}
		fragment = new MainReadFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragment).commitAllowingStateLoss();
	}
	
	private void initData() {
		fragment.autoRefresh();	// 首页标签切换时才刷新，这里没有标签：打开即加载当前列表
	}

}
