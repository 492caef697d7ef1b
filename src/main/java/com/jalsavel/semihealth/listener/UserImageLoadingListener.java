/*
 * Image-loader callback that replaces a loaded image in an ImageView with a round crop of its
 * centre square; other views and null bitmaps are left untouched here.
 */
package com.jalsavel.semihealth.listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 用户头像加载完成后裁成圆形显示
 */
public class UserImageLoadingListener extends SimpleImageLoadingListener {

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (view instanceof ImageView && loadedImage != null) {
			((ImageView) view).setImageBitmap(KSUIUtil.toRoundBitmap(loadedImage));
		}
	}
}
