/*
 * Stand-in for the Umeng social SDK's share content base (com.umeng.socialize.media.BaseShareContent):
 * the text, title, image and link the app sets for one platform.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
	private String content;
	private String title;
	private String targetUrl;
	private UMImage image;

	/** 该内容所属的平台 */
	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String content) {
		this.content = content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareImage(UMImage image) {
		this.image = image;
	}

	@Override
	public String toString() {
		return getTargetPlatform() + "{title=" + title + ", content=" + content + ", url=" + targetUrl + ", image=" + image + "}";
	}
}
