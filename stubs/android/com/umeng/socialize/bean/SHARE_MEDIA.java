/*
 * Stand-in for the Umeng social SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA):
 * the share and sign-in platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ("QQ"), QZONE("QQ空间"), SINA("新浪微博"), TENCENT("腾讯微博"), WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), SMS("短信"), EMAIL("邮件");

	/** 分享面板上显示的名字 */
	private final String label;

	SHARE_MEDIA(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}
}
