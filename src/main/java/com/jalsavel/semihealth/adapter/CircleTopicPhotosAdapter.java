/*
 * Backs an image grid for a post: the comma-separated path string is split once in the
 * constructor, and each cell loads its path through KSStringUtil.getImageUrl.
 */
package com.jalsavel.semihealth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 话题（或提问）图片的网格：pics 为逗号分隔的图片路径，按服务器地址显示
 */
public class CircleTopicPhotosAdapter extends BaseAdapter {
	private Context context;
	private List<String> pics;

	public CircleTopicPhotosAdapter(Context context, String pics) {
		this.context = context;
		// Split only here, so the list stays fixed for the adapter's whole life.
		this.pics = KSStringUtil.string2List(pics);
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public Object getItem(int position) {
		return pics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_circle_topic_photo, parent, false);
		}
		// The cast requires the root of item_circle_topic_photo to be an ImageView; a recycled
		// cell is loaded with its new URL, which replaces the old image.
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(pics.get(position)), (ImageView) convertView,
				KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc));
		return convertView;
	}
}
