/*
 * Stand-in for the Umeng social SDK's Tencent Weibo SSO handler (com.umeng.socialize.sso.TencentWBSsoHandler).
 */
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
	public TencentWBSsoHandler() {
		super(5658);
	}
}
