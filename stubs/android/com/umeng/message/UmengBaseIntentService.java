/*
 * Stand-in for the Umeng push SDK's message service base (com.umeng.message.UmengBaseIntentService):
 * an IntentService; every Intent started on it is a pushed message and goes to onMessage on the
 * service's worker thread. The message text, if any, is the "body" extra.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UmengBaseIntentService extends IntentService {
	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
			onMessage(this, intent);
	}

	protected void onMessage(Context context, Intent intent) {
		Log.i("UmengBaseIntentService", "message: " + intent.getStringExtra("body"));
	}
}
