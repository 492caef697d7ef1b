/*
 * Shows the last stored test result by placing a new ResultKneadFragment in layoutContent after
 * removing any fragment already there.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.ResultKneadFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;

import java.util.Map;

/***
 * 我的保养：上一次测试结果
 */
public class MyMassageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_massage);
		setTitle(this.getString(R.string.myself_massage));
		initView();
	}

	/***
	 * 初始化view布局
	 */
	private void initView() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
		// Any fragment already in the container, such as one restored by the system, is removed so
		// only the new one remains.
		if(f != null){
			getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();//remove
		}
		ResultKneadFragment fragment = new ResultKneadFragment();
		Map<String, Object> map = LocalFileImpl.getInstance().getLastResult(context);
		// The hiddenHealthDB flag is added to the stored result before the fragment gets it; a
		// null result is passed on as is.
		if(map != null) map.put("hiddenHealthDB", "hiddenHealthDB");
		fragment.setData(map);
		getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragment).commitAllowingStateLoss();
	}
}
