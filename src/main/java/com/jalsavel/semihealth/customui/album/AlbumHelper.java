/*
 * Queries MediaStore for every external image, newest _ID first, and groups the paths by folder,
 * in the order each folder is first met. getHelper returns one shared instance. init must supply a
 * ContentResolver before getImagesBucketList is called.
 */
package com.jalsavel.semihealth.customui.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从 MediaStore 读手机里的图片，按文件夹（bucket）分组
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	private ContentResolver cr;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * 每次都重新查询，按文件夹首次出现的顺序返回（新图在前）；DATA 为空的行略去
	 */
	public List<ImageBucket> getImagesBucketList() {
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// The column indices 0 to 3 used below follow the order of the columns array.
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media._ID + " DESC");
		// A null cursor gives an empty list.
		if (cur == null) {
			return new ArrayList<ImageBucket>();
		}
		try {
			while (cur.moveToNext()) {
				String path = cur.getString(1);
				if (path == null || path.length() == 0) {
					continue;
				}
				// 没有 BUCKET_ID 的行按文件夹名归组
				String bucketId = cur.isNull(2) ? cur.getString(3) : cur.getString(2);
				ImageBucket bucket = buckets.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(3);
					// LinkedHashMap keeps folders in first-seen order. Since the rows are newest
					// first, the folder holding the newest image comes first.
					buckets.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(0);
				item.imagePath = path;
				bucket.imageList.add(item);
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			cur.close();
		}
		return new ArrayList<ImageBucket>(buckets.values());
	}
}
