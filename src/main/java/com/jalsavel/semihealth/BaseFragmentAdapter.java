/*
 * Pages a ViewPager through a fixed list of BaseFragment instances, with position and count read
 * straight from that list, so changes to the list must be followed by notifying the adapter.
 */
package com.jalsavel.semihealth;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器，页面为给定的 Fragment 列表
 */
public class BaseFragmentAdapter extends FragmentPagerAdapter {

	private List<? extends BaseFragment> fragments;

	public BaseFragmentAdapter(FragmentManager fm, List<? extends BaseFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
