/*
 * Stand-in for the Umeng social SDK's share entity (com.umeng.socialize.bean.SocializeEntity):
 * the share target of one UMSocialService, handed back to SnsPostListener.onComplete.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
	/** UMServiceFactory.getUMSocialService 的描述名 */
	public final String descriptor;
	/** 本进程内经由该服务完成的分享次数 */
	public int shareCount;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
