/*
 * Reads and writes boolean, string and int flags in the app's private "semihealth_sys" preferences
 * file; every call opens that file by name, so all six methods share one store keyed by the
 * caller's key.
 */
package com.jalsavel.semihealth.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统标记的本地存储（SharedPreferences）
 */
public class SharedPrefsSysUtil {

	private static final String PREFS_NAME = "semihealth_sys";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getValue(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static String getValue(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static int getValue(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void putValue(Context context, String key, boolean value) {
		// commit writes synchronously before returning, so the next getValue for the same key
		// already sees the new value.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void putValue(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void putValue(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}
}
