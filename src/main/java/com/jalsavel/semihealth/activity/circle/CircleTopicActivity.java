/*
 * Shows the topic list of one circle, read from the inherited data map as ciId and ciName, inside
 * a MainCircleListFragment. A broadcast receiver turns six app actions into calls on that
 * fragment, and a published topic also earns 50 points. The receiver is registered in onCreate and
 * unregistered in both finish and onDestroy.
 */
package com.jalsavel.semihealth.activity.circle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSApplication;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.MainCircleListFragment;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;

import java.util.Map;

public class CircleTopicActivity extends BaseActivity {

	private String circleId;
	private String circleName;
	private BroadcastReceiver receiver;
	private MainCircleListFragment fragment;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_topic);
		// data comes from BaseActivity. Without it the screen closes before any view or receiver
		// is set up.
		if(data == null){
			this.finish();
			return;
		}
		
		circleId = KSStringUtil.getString(data.get("ciId"));
		circleName = KSStringUtil.getString(data.get("ciName"));
		
		// Must follow reading circleId and circleName, since initView hands both to the new
		// fragment.
		initView();
		initData();
		
		// Created after initView, so the fragment field is already set when any broadcast arrives.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:" + action);
				if("circle_topicpublishsuccess".equals(action) ){
					fragment.topicPublishSuccess();
					//新发表的话题，加50点积分
					String tip = "您已发布成功，获得积分";
					((KSApplication)getApplication()).doAddPoints(context,50, tip);
				}else if("circle_topicdeletesuccess".equals(action)){
					fragment.topicDeleteSuccess();
				}else if("circle_withmesuccess".equals(action)){
					fragment.showAlertView(false);
				}else if("circle_adapternotify".equals(action)){
					fragment.notifyDataSetChanged();
				}else if("circle_topicinforefresh".equals(action)){
					// The "data" extra carries the updated topic map for the fragment to apply.
					Map<String,Object> topicInfo = (Map<String,Object>)intent.getSerializableExtra("data");
					fragment.refreshTopicInfo(topicInfo);
				}else if("plan_refreshweather".equals(action)){
					fragment.reloadData();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("circle_topicpublishsuccess");
		filter.addAction("circle_topicdeletesuccess");
		filter.addAction("circle_topicinforefresh");
		filter.addAction("circle_withmesuccess");
		filter.addAction("circle_adapternotify");
		filter.addAction("plan_refreshweather");
		// Only senders holding the app's signature permission reach it, so other apps grant no points.
		registerReceiver(receiver, filter, getPackageName() + ".permission.BROADCAST", null);
	}
	
	@Override
	public void finish() {
		try{
			// Both finish and onDestroy unregister. The catch absorbs the IllegalArgumentException
			// thrown by the second call.
			unregisterReceiver(receiver);
		}catch(Exception e){
			
		}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){
			
		}
		super.onDestroy();
	}
	
	private void initView() {
		// Removes any fragment already in the container, such as one restored after recreation, so
		// only one list is attached.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		if(f != null){
			getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
		}
		
		fragment = new MainCircleListFragment();
		fragment.setCircleData(circleId,circleName);
		// commitAllowingStateLoss avoids an exception if the activity state has already been
		// saved.
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragment).commitAllowingStateLoss();
		
	}
	
	
	//都由Fragment加载数据		
	private void initData() {
	}

}
