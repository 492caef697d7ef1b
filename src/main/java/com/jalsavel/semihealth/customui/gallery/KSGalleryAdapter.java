/*
 * Adapter over a list of KSGallery entries, with the selection held in each entry's isSeleted
 * flag. addAll replaces the list. Thumbnails come from KSPhotoCache, or are decoded at reduced
 * size and cached. A selection beyond maxNum shows a toast, and selectAll stops at maxNum. The
 * check mark is shown only in multi-pick mode.
 */
package com.jalsavel.semihealth.customui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.adapter.KSPhotoCache;
import com.jalsavel.semihealth.util.KSToast;

import java.util.ArrayList;

/**
 * 扩展图库的图片列表：缩略图取自 KSPhotoCache，多选时最多选 maxNum 张（0 为不限）
 */
public class KSGalleryAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater infalter;
	private ArrayList<KSGallery> data = new ArrayList<KSGallery>();
	private boolean isActionMultiplePick;
	private int maxNum;

	public KSGalleryAdapter(Context c, int maxNum) {
		mContext = c;
		infalter = LayoutInflater.from(c);
		this.maxNum = maxNum;
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isActionMultiplePick = isMultiplePick;
	}

	public void addAll(ArrayList<KSGallery> files) {
		data.clear();
		data.addAll(files);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public KSGallery getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The selected entries are returned in list order.
	 */
	public ArrayList<KSGallery> getSelected() {
		ArrayList<KSGallery> list = new ArrayList<KSGallery>();
		for (KSGallery g : data) {
			if (g.isSeleted) list.add(g);
		}
		return list;
	}

	/** 全选时也不超过 maxNum 张 */
	public void selectAll(boolean selection) {
		int count = 0;
		for (KSGallery g : data) {
			// With maxNum 3 and 5 entries, the first 3 are selected and the rest cleared. Passing
			// false clears every entry.
			g.isSeleted = selection && (maxNum == 0 || count < maxNum);
			if (g.isSeleted) count++;
		}
		notifyDataSetChanged();
	}

	public void changeSelection(View v, int position) {
		KSGallery g = data.get(position);
		// Deselecting is always allowed. Only selecting past the limit is refused.
		if (!g.isSeleted && maxNum > 0 && getSelected().size() >= maxNum) {
			KSToast.showToast(mContext, "最多只能选择" + maxNum + "张");
			return;
		}
		g.isSeleted = !g.isSeleted;
		((ImageView) v.findViewById(R.id.imgQueueMultiSelected)).setVisibility(g.isSeleted ? View.VISIBLE : View.GONE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = infalter.inflate(R.layout.gallery_item, parent, false);
		}
		KSGallery g = data.get(position);
		ImageView imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
		ImageView imgSelected = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
		Bitmap bitmap = KSPhotoCache.getInstance().get(g.sdcardPath);
		if (bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// An inSampleSize of 4 decodes a quarter of each side, so 1/16 of the pixels.
			opts.inSampleSize = 4;
			bitmap = BitmapFactory.decodeFile(g.sdcardPath, opts);
			KSPhotoCache.getInstance().put(g.sdcardPath, bitmap);
		}
		imgQueue.setImageBitmap(bitmap);
		// The check mark is hidden unless multi-pick is on, even for entries that are selected.
		imgSelected.setVisibility(isActionMultiplePick && g.isSeleted ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
