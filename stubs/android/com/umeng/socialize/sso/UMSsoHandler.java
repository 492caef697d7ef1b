/*
 * Stand-in for the Umeng social SDK's SSO handler base (com.umeng.socialize.sso.UMSsoHandler):
 * a platform's single-sign-on handler, found again by its request code in onActivityResult.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

public abstract class UMSsoHandler {
	private final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * 替身的授权不离开本应用 (见 UMSocialService.doOauthVerify), 不会有平台应用的结果回来,
	 * 这里只记日志.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d("UMSsoHandler", getClass().getSimpleName() + " requestCode:" + requestCode + " resultCode:" + resultCode);
	}
}
