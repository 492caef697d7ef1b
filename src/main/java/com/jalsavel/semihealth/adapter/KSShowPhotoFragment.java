/*
 * One page of the photo viewer: its view is a bare ImageView loaded from the "path" argument, and
 * a tap is passed on to the hosting activity.
 */
package com.jalsavel.semihealth.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片浏览的一页：参数 "path" 为网址（http 开头）或本机文件路径；点图片交给 KSShowPhotoActivity.onPhotoTap
 */
public class KSShowPhotoFragment extends Fragment {
	private ImageView imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageView = (ImageView) inflater.inflate(R.layout.fragment_showphoto, container, false);
		// The cast in the listener means only KSShowPhotoActivity may host this fragment.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((KSShowPhotoActivity) getActivity()).onPhotoTap();
			}
		});
		downLoad();
		return imageView;
	}

	/** 加载（或重新加载）本页图片；视图未建时不做事，建视图时会加载 */
	public void downLoad() {
		if (imageView == null) {
			return;
		}
		String path = getArguments().getString("path");
		String uri = path.startsWith("http") ? path : "file://" + path;
		ImageLoader.getInstance().displayImage(uri, imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc));
	}
}
