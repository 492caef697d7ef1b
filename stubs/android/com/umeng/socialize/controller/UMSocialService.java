/*
 * Stand-in for the Umeng social SDK's share and third-party sign-in service
 * (com.umeng.socialize.controller.UMSocialService). Nothing is sent anywhere:
 * - share: keeps the content the app sets per platform; directShare/postShare (and a pick in the
 *   openShare panel) log that platform's content and call the SnsPostListener back with onStart,
 *   then onComplete(platform, 200, entity), or 40000 when no content was set for the platform.
 * - sign-in: doOauthVerify gives each platform a local account (a uid made once and kept in
 *   SharedPreferences) and answers onComplete with a Bundle holding "uid" (and "userName" and the
 *   Sina icon key); getPlatformInfo answers 200 with that account's user data map (QQ/Sina keys
 *   screen_name, profile_image_url; WeChat keys nickname, headimgurl), or 40000 and null before
 *   the platform was verified. SMS and e-mail cannot sign in: onError.
 * Callbacks arrive on the main thread after the call returns, as the SDK's do.
 */
package com.umeng.socialize.controller;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
	private static final String TAG = "UMSocialService";
	/** 回调状态码 */
	public static final int ST_OK = 200, ST_ERROR = 40000;

	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private final SocializeEntity entity;
	private final Handler main = new Handler(Looper.getMainLooper());

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	/** 按内容所属平台保存, 同一平台后设的覆盖先设的 */
	public void setShareMedia(BaseShareContent content) {
		contents.put(content.getTargetPlatform(), content);
	}

	public void directShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		share(platform, listener);
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		share(platform, listener);
	}

	/** 分享面板: 按 setPlatformOrder 的顺序列出平台, 选中即分享 */
	public void openShare(Activity activity, boolean isDirectShare) {
		final List<SHARE_MEDIA> order = config.getPlatformOrder();
		String[] names = new String[order.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = order.get(i).label();
		new AlertDialog.Builder(activity).setItems(names, (dialog, which) -> share(order.get(which), null)).show();
	}

	private void share(final SHARE_MEDIA platform, final SnsPostListener listener) {
		final BaseShareContent content = contents.get(platform);
		main.post(() -> {
			if (listener != null)
				listener.onStart();
			int code = ST_ERROR;
			if (content != null) {
				entity.shareCount++;
				code = ST_OK;
				Log.i(TAG, "share " + content);
			} else {
				Log.w(TAG, "share " + platform + ": no content set");
			}
			if (listener != null)
				listener.onComplete(platform, code, entity);
		});
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final UMAuthListener listener) {
		final SharedPreferences prefs = accounts(context);
		main.post(() -> {
			listener.onStart(platform);
			if (platform == SHARE_MEDIA.SMS || platform == SHARE_MEDIA.EMAIL) {
				listener.onError(new SocializeException(platform + " 不支持授权"), platform);
				return;
			}
			String uid = prefs.getString(platform.name(), null);
			if (uid == null) {
				uid = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(platform.name(), uid).commit();
			}
			Bundle value = new Bundle();
			value.putString("uid", uid);
			value.putString("userName", screenName(platform, uid));
			value.putString("com.sina.weibo.intent.extra.USER_ICON", "");
			listener.onComplete(value, platform);
		});
	}

	public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final UMDataListener listener) {
		final SharedPreferences prefs = accounts(context);
		main.post(() -> {
			listener.onStart();
			String uid = prefs.getString(platform.name(), null);
			if (uid == null) {
				listener.onComplete(ST_ERROR, null);
				return;
			}
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("uid", uid);
			info.put("screen_name", screenName(platform, uid));
			info.put("nickname", screenName(platform, uid));
			info.put("profile_image_url", "");
			info.put("headimgurl", "");
			listener.onComplete(ST_OK, info);
		});
	}

	private static SharedPreferences accounts(Context context) {
		return context.getSharedPreferences("umeng_socialize_accounts", Context.MODE_PRIVATE);
	}

	private static String screenName(SHARE_MEDIA platform, String uid) {
		return platform.label() + "用户" + uid.substring(0, 6);
	}
}
