/*
 * Lists the device's image folders from AlbumHelper, showing each folder's name, image count and
 * first image as its cover. A tap copies this screen's launch data into a new map, adds that
 * folder's images and opens the grid, so the selection limit and the return target travel on
 * unchanged.
 */
package com.jalsavel.semihealth.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.customui.album.AlbumHelper;
import com.jalsavel.semihealth.customui.album.ImageBucket;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册文件夹列表。data: "class" 选完后回到的页面，"number" 最多可选张数；
 * 点一个文件夹打开 AlbumGridActivity，并把这两项与该文件夹的图片（"list"）传过去
 */
public class AlbumBucketActivity extends BaseActivity {
	private List<ImageBucket> buckets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zap_album_bucket);
		setTitle("相册");
		AlbumHelper helper = AlbumHelper.getHelper();
		// init must run before getImagesBucketList; it is given the application context rather
		// than this activity.
		helper.init(getApplicationContext());
		// Read once in onCreate, so folders added later appear only when the screen is reopened.
		buckets = helper.getImagesBucketList();
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return buckets.size();
			}

			@Override
			public Object getItem(int position) {
				return buckets.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.zap_album_bucket_item, parent, false);
				}
				ImageBucket bucket = buckets.get(position);
				ImageView image = KSViewHolder.get(convertView, R.id.image);
				TextView name = KSViewHolder.get(convertView, R.id.name);
				TextView count = KSViewHolder.get(convertView, R.id.count);
				name.setText(bucket.bucketName);
				// Concatenated with "" because setText(int) would treat a bare count as a string
				// resource id.
				count.setText("" + bucket.imageList.size());
				ImageLoader.getInstance().displayImage("file://" + bucket.imageList.get(0).imagePath, image,
						KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc));
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A fresh map leaves this screen's own data unchanged when "list" is added.
				Map<String, Object> map = new HashMap<String, Object>();
				if (data != null) {
					map.putAll(data);
				}
				// Replaces any "list" entry that was already in data.
				map.put("list", buckets.get(position).imageList);
				KSUIUtil.openActivity(context, map, AlbumGridActivity.class);
			}
		});
	}
}
