/*
 * Shows a static consultation screen whose ask button, wired through the layout's clickHandler
 * attribute, opens the doctor list.
 */
package com.jalsavel.semihealth.activity.dotry.other;

import android.os.Bundle;
import android.view.View;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorListActivity;
import com.jalsavel.semihealth.util.KSUIUtil;

/**
 * 在线咨询（首页和"我的"进入）：小叮的说明，点按钮去名医列表提问
 */
public class DotryRobotActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotry_robot);
		setTitle(R.string.myself_online);
	}

	@Override
	public void clickHandler(View v) {
		// Other views that use clickHandler on this screen are ignored.
		switch (v.getId()) {
		case R.id.buttonAsk:// 在线咨询
			KSUIUtil.openActivity(context, null, OnlineAskDoctorListActivity.class);
			break;
		default:
			break;
		}
	}
}
