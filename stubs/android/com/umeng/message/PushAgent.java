/*
 * Stand-in for the Umeng push SDK's agent (com.umeng.message.PushAgent). enable() registers the
 * device: it makes the device token once and keeps it in SharedPreferences, where
 * UmengRegistrar.getRegistrationId reads it. No push server is reached; a pushed message reaches
 * the app as an Intent sent to its UmengBaseIntentService subclass.
 */
package com.umeng.message;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class PushAgent {
	static final String PREFS = "umeng_message", KEY_TOKEN = "device_token";

	private final Context context;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	public void enable() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getString(KEY_TOKEN, null) == null) {
			// 44 位, 与推送服务的设备号同长
			String token = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, 44);
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
	}
}
