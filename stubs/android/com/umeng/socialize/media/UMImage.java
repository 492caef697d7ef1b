/*
 * Stand-in for the Umeng social SDK's share image (com.umeng.socialize.media.UMImage):
 * keeps where the image comes from (a drawable id, a local file or a URL).
 */
package com.umeng.socialize.media;

import java.io.File;

import android.content.Context;

public class UMImage {
	/** 图片来源: drawable 资源, 本地文件或网址, 只有一个不为空 */
	private final int resId;
	private final File file;
	private final String url;

	public UMImage(Context context, int resId) {
		this(resId, null, null);
	}

	public UMImage(Context context, File file) {
		this(0, file, null);
	}

	public UMImage(Context context, String url) {
		this(0, null, url);
	}

	private UMImage(int resId, File file, String url) {
		this.resId = resId;
		this.file = file;
		this.url = url;
	}

	@Override
	public String toString() {
		return file != null ? file.getPath() : url != null ? url : "res:" + resId;
	}
}
