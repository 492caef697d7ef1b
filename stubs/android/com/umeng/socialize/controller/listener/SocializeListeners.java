/*
 * Stand-in for the Umeng social SDK's listener holder
 * (com.umeng.socialize.controller.listener.SocializeListeners): the share, sign-in and
 * user-info callbacks the app implements.
 */
package com.umeng.socialize.controller.listener;

import java.util.Map;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {

	/** 分享回调 */
	public interface SnsPostListener {
		void onStart();

		/** eCode: 200 成功 */
		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

	/** 授权回调, onComplete 的 Bundle 带 "uid" */
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	/** 平台用户信息回调, status 200 成功 */
	public interface UMDataListener {
		void onStart();

		void onComplete(int status, Map<String, Object> info);
	}
}
