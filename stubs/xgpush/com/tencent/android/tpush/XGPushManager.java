// Stand-in for the push service's client (com.tencent.android.tpush): registers the device with a token of its own, kept until unregistered.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Here tokens are random UUIDs made on the device and registration never fails, unlike the real
 * client, which registers with its servers.
 */
public class XGPushManager {

	private static final String PREFS = "xgpush";
	private static final String KEY_TOKEN = "token";

	/** Answers onSuccess at once with the device's token, made the first time. */
	public static void registerPush(Context context, XGIOperateCallback callback) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		callback.onSuccess(token, 0);
	}

	public static void unregisterPush(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).commit();
	}
}
