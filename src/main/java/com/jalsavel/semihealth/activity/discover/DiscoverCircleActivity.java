/*
 * Hosts MainCircleFragment in layoutContent and listens for the "circle_withmesuccess" broadcast.
 * When that broadcast arrives, it calls showAlertView(false) on the fragment. The receiver is
 * registered in onCreate after the fragment exists, and is unregistered in both finish and
 * onDestroy.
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
import com.jalsavel.semihealth.fragment.MainCircleFragment;
import com.jalsavel.semihealth.util.KSLog;

public class DiscoverCircleActivity extends BaseActivity {
	private MainCircleFragment fragment;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_circle);
		initView();
		initData();
		// Created after initView, so fragment is already set whenever onReceive runs.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:"+action);
				if("circle_withmesuccess".equals(action)){
					fragment.showAlertView(false);
				}
			}
		};
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("circle_withmesuccess");
		registerReceiver(receiver, intentFilter); 
	}
	
	@Override
	public void finish(){
		// Both finish and onDestroy unregister; the second call throws IllegalArgumentException
		// because the receiver is already gone, and the empty catch absorbs it.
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
		// Any fragment already in layoutContent, such as one restored after recreation, is removed
		// first, so exactly one MainCircleFragment stays and the field points at it.
		Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		if(mainFragment != null){
			getSupportFragmentManager().beginTransaction().remove(mainFragment).commitAllowingStateLoss();
		}
		fragment = new MainCircleFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragment).commitAllowingStateLoss();
	}
	
	private void initData() {

	}

}
