/*
 * Feeds a photo pager with one KSShowPhotoFragment per path, using a list it shares with the
 * caller. removeItem changes that caller's list, rebuilds every fragment and, because every page
 * reports POSITION_NONE, makes the pager drop and recreate all of its pages.
 */
package com.jalsavel.semihealth.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览的页面：每个图片地址一页；removeItem 从给定列表里删去该图片
 */
public class KSShowPhotoFragmentAdapter extends FragmentStatePagerAdapter {
	private List<String> datas;
	/**
	 * Rebuilt from datas whenever datas changes, so each fragment's position matches its path's
	 * position.
	 */
	private List<KSShowPhotoFragment> fragments = new ArrayList<KSShowPhotoFragment>();

	public KSShowPhotoFragmentAdapter(FragmentManager fm, List<String> datas) {
		super(fm);
		this.datas = datas;
		buildFragments();
	}

	private void buildFragments() {
		fragments.clear();
		for (String path : datas) {
			KSShowPhotoFragment fragment = new KSShowPhotoFragment();
			Bundle args = new Bundle();
			args.putString("path", path);
			fragment.setArguments(args);
			fragments.add(fragment);
		}
	}

	@Override
	public KSShowPhotoFragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/** 页面都重建，删后各页对上新位置 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void removeItem(int index) {
		datas.remove(index);
		buildFragments();
		notifyDataSetChanged();
	}
}
