/*
 * Splash screen that waits 1.5 seconds and then picks the next screen: FirstInstallActivity when
 * the stored "version" preference is below AppConfig.versionCode, otherwise LoginActivity, or
 * ADActivity with an image URL when one is given. onCreate passes an empty string, so from there
 * it reaches first install or login. getADPic fetches an image URL, stores it under the "ADUrl"
 * preference and routes through ToWitchActivity with it, falling back to an empty string on any
 * failure.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WelComeActivity extends BaseActivity {
	private HttpCache httpCache = new HttpCache(AppConfig.context);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		ToWitchActivity("");
	}

	private void getADPic() {
		HttpRequest httpRequest = new HttpRequest("get_index_slides");
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {

			@Override
			protected void onPreGet() {
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getBoolean("success")) {
							String resultStr = jsonObject.getString("result");
							// The ImageView is never added to a layout; it only gives
							// ImageLoaderUtil a target for the URL, and the tag holds that URL.
							ImageView imageView = new ImageView(WelComeActivity.this);
							imageView.setTag(resultStr);
							// Every other path here ends in ToWitchActivity(""), so the splash
							// always moves on, to login or first install.
							if (!TextUtils.isEmpty(resultStr)) {
								ImageLoaderUtil.getInstance().displayImage(resultStr, imageView, false);
								PreferencesUtils.putString(AppConfig.context, "ADUrl", resultStr);
								ToWitchActivity(resultStr);
							}else {
								ToWitchActivity("");
							}
						} else {
							ToWitchActivity("");
						}
					} catch (JSONException e) {
						ToWitchActivity("");
					}
				}else {
					ToWitchActivity("");
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private void ToWitchActivity(final String result) {
		// A new Handler delivers message 1 after 1500 ms; the preference check runs when the
		// message arrives, not when the method is called.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// A missing "version" reads as 0, so a fresh install, or one whose stored
					// value is below the current code, goes to first install whatever result
					// holds.
					if (PreferencesUtils.getInt(AppConfig.context, "version", 0) < AppConfig.versionCode) {
						startActivity(new Intent(WelComeActivity.this, FirstInstallActivity.class));
						finish();
					} else if (TextUtils.isEmpty(result)) {
						Intent intent = new Intent(WelComeActivity.this,LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(WelComeActivity.this,ADActivity.class);
						intent.putExtra("imageUrl", result);
						startActivity(intent);
						finish();
					}
					break;
				}
			}
		}.sendEmptyMessageDelayed(1, 1500);
	}

	/**
	 * Back does nothing, so the splash cannot be closed before it routes.
	 */
	@Override
	public void onBackPressed() {
	}
}
