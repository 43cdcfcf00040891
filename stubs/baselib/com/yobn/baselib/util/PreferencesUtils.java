// Stand-in for the shop's base library (com.yobn.baselib): reads and writes values in the library's SharedPreferences file.
package com.yobn.baselib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

	private static final String NAME = "baselib_preferences";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** Returns null when the key was never written. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static boolean putString(Context context, String key, String value) {
		return prefs(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static boolean putInt(Context context, String key, int value) {
		return prefs(context).edit().putInt(key, value).commit();
	}
}
