/*
 * Shows two paged lists for one user: the people they follow and the people who follow them. The
 * user is the logged-in user, or the one passed in data. A ViewPager with an underline indicator
 * is kept in step with two radio tabs through curIndex. Changing page reloads that page's list,
 * and a "circle_attentionchange" broadcast reloads both. The receiver is registered in onCreate
 * and unregistered in both finish and onDestroy.
 */
package com.jalsavel.semihealth.activity.circle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.CircleMyAttentionFragment;
import com.jalsavel.semihealth.fragment.CircleMyAttentionMineFragment;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CircleUserAttentionActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private static final int INDEX_MYATTENTION = 0;
	private static final int INDEX_MYATTENTIONMINE = 1;
	private RadioButton tabMyAttention,tabMyAttentionMine;// tab Button
	private CircleMyAttentionFragment myAttentionFragment;// 我关注的
	private CircleMyAttentionMineFragment myAttentionMineFragment;// 关注我的
	private ViewPager mViewPager;
	private BaseFragmentAdapter mPagerAdapter;
	private UnderlinePageIndicator mIndicator;
	private BroadcastReceiver receiver;
	private int curIndex;
	private String myId, userId,gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_userattention);
		// 标题栏
		setTitle("关注列表");
		// With no data the lists are the logged-in user's own, and their stored gender is used;
		// otherwise the userId and gender come from data.
		Map<String, Object> myMap = getUser_2();
		myId = KSStringUtil.getString(myMap.get("userId"));
		if (data == null) {
			userId = myId;// 自己
			gender = KSStringUtil.getString(myMap.get("gender"));
		} else {
			userId = KSStringUtil.getString(data.get("userId"));// 别人
			gender = KSStringUtil.getString(data.get("gender"));
		}
		initView();
		initData();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:" + action);
				// Both fragments reload, not just the visible one, so the other page is current
				// when the user swipes to it.
				if ("circle_attentionchange".equals(action)) {
					myAttentionFragment.autoReload();
					myAttentionMineFragment.autoReload();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("circle_attentionchange");
		registerReceiver(receiver, filter);
	}

	@Override
	public void finish() {
		// The receiver is unregistered here and again in onDestroy; whichever call comes second
		// finds it already gone and throws, so both calls are wrapped.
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
		tabMyAttention = (RadioButton) findViewById(R.id.tabMyAttention);
		tabMyAttentionMine = (RadioButton) findViewById(R.id.tabMyAttentionMine);
		// Tab labels depend on whose lists these are; for another user, a gender of "1" picks the
		// female wording and any other value the male one.
		if(!myId.equals(userId)){//不是自己
			if("1".equals(gender)){//女的
				tabMyAttention.setText("她关注的人");
				tabMyAttentionMine.setText("关注她的人");
			}else{//男的
				tabMyAttention.setText("他关注的人");
				tabMyAttentionMine.setText("关注他的人");
			}
		}else{
			tabMyAttention.setText("我关注的人");
			tabMyAttentionMine.setText("关注我的人");
		}
		myAttentionFragment = new CircleMyAttentionFragment();
		myAttentionFragment.setUserId(userId);
		myAttentionMineFragment = new CircleMyAttentionMineFragment();
		myAttentionMineFragment.setUserId(userId);
		List<BaseFragment> fragmentsList = new ArrayList<BaseFragment>();
		fragmentsList.add(myAttentionFragment);
		fragmentsList.add(myAttentionMineFragment);
		mPagerAdapter = new BaseFragmentAdapter(getSupportFragmentManager(),
				fragmentsList);
		mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		// 设置底部标签
		mIndicator.setViewPager(mViewPager);
		mIndicator.setFades(false);
		mIndicator.setOnPageChangeListener(this);
		curIndex = INDEX_MYATTENTION;
		setTabOnSelected(tabMyAttention);
		mViewPager.setCurrentItem(curIndex);
	}

	private void initData() {
		Handler handler = new Handler();
		// Only the first page loads at start, after 500 ms; the second page loads when it is first
		// selected, through onPageSelected and autoRefresh.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				myAttentionFragment.autoRefresh();
			}
		}, 500);
	}

	/**
	 * 刷新当前tab对应的列表
	 */
	public void autoRefresh() {
		// Refreshes the list under curIndex after a 150 ms delay; any other index does nothing.
		Handler handler = new Handler();
		switch (curIndex) {
		case INDEX_MYATTENTION:
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					myAttentionFragment.autoRefresh();
				}
			}, 150);
			break;
		case INDEX_MYATTENTIONMINE:
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					myAttentionMineFragment.autoRefresh();
				}
			}, 150);
			break;
		default:
			break;
		}
	}

	private void setTabOnSelected(RadioButton rb) {
		if (rb != null) {
			rb.setChecked(true);
			rb.setTextColor(getResources().getColor(R.color.tab_textcolor_on));
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {
		// Resets the colour of the previous tab, stores the new index, and highlights the matching
		// tab. The new page's list is then refreshed, so every page change reloads.
		RadioButton old = null;
		if (curIndex == INDEX_MYATTENTION) {
			old = tabMyAttention;
		} else if (curIndex == INDEX_MYATTENTIONMINE) {
			old = tabMyAttentionMine;
		}
		if (old != null) {
			old.setTextColor(getResources().getColor(R.color.tab_textcolor));
		}
		curIndex = index;
		RadioButton rb = null;
		if (index == INDEX_MYATTENTION) {
			rb = tabMyAttention;
		} else if (index == INDEX_MYATTENTIONMINE) {
			rb = tabMyAttentionMine;
		}
		if (rb != null) {
			setTabOnSelected(rb);
		}
		mViewPager.performClick();
		autoRefresh();
	}

	/**
	 * 主tab被点击时执行
	 */
	public void tabClickHandler(View v) {
		// An unknown view id falls back to the first page.
		int id = v.getId();
		int index = INDEX_MYATTENTION;
		if (id == R.id.tabMyAttention) {
			index = INDEX_MYATTENTION;
		} else if (id == R.id.tabMyAttentionMine) {
			index = INDEX_MYATTENTIONMINE;
		}
		mViewPager.setCurrentItem(index);
		curIndex = index;
	}
}
