/*
 * Grid of one folder's images in which a tap toggles selection. The adapter writes isSelected on
 * the caller's ImageItem objects and keeps the selected paths in selectList. A tap that would
 * exceed maxNums changes nothing and sends message 0. Each change reports the new count through
 * TextCallback.
 */
package com.jalsavel.semihealth.customui.album;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个文件夹内图片的网格：点击切换选中，最多选 maxNums 张，超出时给 handler 发 what=0
 */
public class ImageGridAdapter extends BaseAdapter {

	public interface TextCallback {
		void onListen(int count);
	}

	private Activity act;
	private List<ImageItem> dataList;
	private Handler mHandler;
	private int maxNums;
	private TextCallback textcallback;
	private List<String> selectList = new ArrayList<String>();

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler, int maxNums) {
		this.act = act;
		// The list is used directly, so selection flags are written into the caller's items.
		this.dataList = list == null ? new ArrayList<ImageItem>() : list;
		this.mHandler = mHandler;
		this.maxNums = maxNums;
		// Items that are already selected are seeded into selectList, so the count and limit
		// include them.
		for (ImageItem item : dataList) {
			if (item.isSelected) {
				selectList.add(item.imagePath);
			}
		}
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	/** 已选图片的路径，按选中顺序 */
	public List<String> getSelectList() {
		// This is the adapter's live list, not a copy.
		return selectList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = act.getLayoutInflater().inflate(R.layout.zap_album_grid_item, parent, false);
		}
		final ImageItem item = dataList.get(position);
		ImageView image = KSViewHolder.get(convertView, R.id.image);
		final ImageView selected = KSViewHolder.get(convertView, R.id.isselected);
		ImageLoader.getInstance().displayImage("file://" + item.imagePath, image,
				KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc));
		selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		// A new listener is set on each bind, capturing this position's item and check mark.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.isSelected) {
					item.isSelected = false;
					selectList.remove(item.imagePath);
				} else if (selectList.size() >= maxNums) {
					mHandler.sendEmptyMessage(0);
					return;
				} else {
					item.isSelected = true;
					selectList.add(item.imagePath);
				}
				selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				if (textcallback != null) {
					// The count is reported after the change.
					textcallback.onListen(selectList.size());
				}
			}
		});
		return convertView;
	}
}
