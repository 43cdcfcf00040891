/*
 * Holds the login token and user profile in static fields. userQuitAction logs the user out by
 * clearing both fields, saving the empty token, unregistering push, and broadcasting the exit
 * action so every BaseActivity finishes. It then opens the login screen and shows a message.
 */
package com.zentafen.carsmileseller.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.entity.User;
import com.tencent.android.tpush.XGPushManager;
import com.yobn.baselib.util.PreferencesUtils;

public class LocSession {
	public static String userToken;
	public static User userInfo;

	public static void userQuitAction(Context context, String msg) {
		// An empty token, not null, is what gets saved to preferences.
		userToken = "";
		userInfo = null;
		// 提交数据
		PreferencesUtils.putString(context, context.getString(R.string.uCredentials), userToken);
		// 注销信鸽推送
		XGPushManager.unregisterPush(AppConfig.context);
		// Clearing the push token matches the unregister call just before it.
		AppConfig.xgToken = "";
		// Sent before the login screen starts, so only older screens receive it and finish.
		context.sendBroadcast(new Intent(Constant.BROADCAST_ACTIVITY_EXIT_ALL));
		Intent intent = new Intent(context, LoginActivity.class);
		// CLEAR_TOP removes any screens left above an existing login screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		String msgStr = context.getString(R.string.token_invalid);
		// A null or empty msg falls back to the token-invalid text.
		if (!TextUtils.isEmpty(msg)) {
			msgStr = msg;
		}
		AppConfig.alert(msgStr);
	}

}
