/*
 * One image folder: its display name and its images, in the order they were added. The list starts
 * empty rather than null.
 */
package com.jalsavel.semihealth.customui.album;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册的一个文件夹（MediaStore 的 BUCKET_ID / BUCKET_DISPLAY_NAME）及其中的图片
 */
public class ImageBucket implements Serializable {
	private static final long serialVersionUID = 1L;

	public String bucketName;
	public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
