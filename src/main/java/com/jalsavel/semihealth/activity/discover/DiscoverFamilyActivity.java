/*
 * Hosts the family health fragment in layoutContent and asks it to refresh through helpSuccess
 * whenever the "helpsuccess" broadcast arrives or any started activity returns.
 */
package com.jalsavel.semihealth.activity.discover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.MainFamilyFragment;

/**
 * 家人健康：装着 MainFamilyFragment（它自带标题栏），为家人体检成功（广播 helpsuccess）
 * 或从结果页回来后刷新当前选中的人
 */
public class DiscoverFamilyActivity extends BaseActivity {

	private MainFamilyFragment fragmentFamily;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_family);

		fragmentFamily = new MainFamilyFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentFamily).commit();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fragmentFamily.helpSuccess();
			}
		};
		// Registered in onCreate and unregistered in onDestroy, so refreshes arrive even while
		// this screen is in the background.
		registerReceiver(receiver, new IntentFilter("helpsuccess"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes for every request and result code, including cancelled results.
		fragmentFamily.helpSuccess();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
