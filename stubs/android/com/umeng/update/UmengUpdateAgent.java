/*
 * Stand-in for the Umeng update SDK's agent (com.umeng.update.UmengUpdateAgent). There is no
 * update server: the installed version is the newest, so update() answers UpdateStatus.No through
 * the listener (on the main thread, after the call returns), and showUpdateDialog has no newer
 * version to offer.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;
	private static boolean onlyWifi = true;

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void setUpdateOnlyWifi(boolean wifiOnly) {
		onlyWifi = wifiOnly;
	}

	public static void update(Context context) {
		final UmengUpdateListener l = listener;
		Log.i("UmengUpdateAgent", "update check (wifi only: " + onlyWifi + "): no update");
		new Handler(Looper.getMainLooper()).post(() -> {
			if (l != null)
				l.onUpdateReturned(UpdateStatus.No, new UpdateResponse());
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		Log.i("UmengUpdateAgent", "no newer version to show");
	}
}
