/*
 * Handles seller sign-in: on start it either resumes a stored credential and jumps to
 * MainActivity, or shows the login form. A login click checks the network and the input, then
 * registers for push only while AppConfig.xgToken is empty, before posting the credentials. A push
 * registration failure still goes on to login. A successful reply stores the token in LocSession
 * and in preferences under the uCredentials key. It then either opens MainActivity or, when
 * started with a "from" extra, returns RESULT_OK to the caller and closes.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.NetWorkUtils;
import com.yobn.baselib.util.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvNavBack;
	private Button btnLogin;
	private EditText etLoginName, etPwd;
	private ImageView ivClearName, ivClearPwd;
	/**
	 * Built from the shared AppConfig.context rather than from this activity.
	 */
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	/**
	 * Set only when the caller passed a "from" extra; login() reads it to choose between finishing
	 * with a result and opening MainActivity.
	 */
	private String fromWhere;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When "from" is present the stored credential is never checked, so the form is always
		// shown.
		if (this.getIntent().hasExtra("from")) {
			fromWhere = this.getIntent().getStringExtra("from");
		} else {
			// 检查是否已经登录
			LocSession.userToken = PreferencesUtils.getString(this, getString(R.string.uCredentials));
			if (!TextUtils.isEmpty(LocSession.userToken)) {
				gotoActivity();
				// Returning before setContentView keeps the login layout from being inflated for a
				// user who already has a credential; gotoActivity has already called finish().
				return;
			}
		}

		setContentView(R.layout.activity_login);

		initView();
	}

	/** 进入页面 */
	private void gotoActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// finish() removes the login screen from the back stack, so Back from MainActivity does
		// not come back here.
		finish();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("登录");
		tvNavBack.setTextColor(getResources().getColor(R.color.titleFont4White));
		// Clearing the compound drawables removes the back arrow, leaving the title as plain text.
		tvNavBack.setCompoundDrawables(null, null, null, null);

		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		etLoginName = (EditText) findViewById(R.id.etLoginName);
		etPwd = (EditText) findViewById(R.id.etPwd);

		btnLogin.setOnClickListener(this);

		ivClearName = (ImageView) findViewById(R.id.ivClearName);
		ivClearPwd = (ImageView) findViewById(R.id.ivClearPwd);

		ivClearName.setOnClickListener(this);
		ivClearPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivClearName:
				etLoginName.setText("");
				break;
			case R.id.ivClearPwd:
				etPwd.setText("");
				break;
			case R.id.btnLogin:
				// When the network type name reads "disconnect", the click stops with an alert
				// before validation, push registration or any request.
				if (NetWorkUtils.getNetworkTypeName(AppConfig.context) == "disconnect") {
					AppConfig.alert(getString(R.string.networkUnconnected));
					return;
				}

				// Both fields are trimmed, so surrounding spaces count neither as a login name nor
				// toward the 6 to 16 character password check.
				final String inputLoginName = etLoginName.getText().toString().trim();
				final String inputPwd = etPwd.getText().toString().trim();

				if (isValidInput(inputLoginName, inputPwd)) {
					initXGPush(inputLoginName, inputPwd);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 初始化信鸽推送
	 * @param inputLoginName : 帐号
	 * @param inputPwd : 密码
	 */
	private void initXGPush(String inputLoginName, String inputPwd) {
		// The progress dialog is made non-cancellable and stays up through push registration and
		// the login request; onPostGet is where it is hidden.
		setEnableCancel(false);
		showProgressDialog();

		// Registration runs only while no token is cached, so later attempts in the same process
		// go straight to login().
		if (TextUtils.isEmpty(AppConfig.xgToken)) {
			// 注册
			XGPushConfig.enableDebug(this, AppConfig.xgIsDebug);
			Context context = getApplicationContext();
			XGPushManager.registerPush(context, new XGIOperateCallback() {
				@Override
				public void onSuccess(Object data, int flag) {
					// The token is cached in AppConfig and sent as push_device_token with this and
					// later logins.
					AppConfig.xgToken = data.toString();
					login(inputLoginName, inputPwd);
				}
				@Override
				public void onFail(Object data, int errCode, String msg) {
					// 失败并不影响正常的登录
					login(inputLoginName, inputPwd);
				}
			});
		} else {
			login(inputLoginName, inputPwd);
		}
	}

	/**
	 * 进行登录
	 * @param inputLoginName : 帐号
	 * @param inputPwd : 密码
	 */
	private void login(String inputLoginName, String inputPwd) {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("user_name", inputLoginName);
		paraMap.put("password", inputPwd);
		paraMap.put("push_device_type", "3"); 					// 设备类型，android = 3
		// Still unset or empty here when push registration failed; the request is sent anyway.
		paraMap.put("push_device_token", AppConfig.xgToken); 	// 设备信鸽token
		paraMap.put("json_str", AppConfig.phoneInfo.toString());
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.USER_LOGIN, paraMap);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			@SuppressLint("UseSparseArrays")
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				hideProgressDialog();

				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();

					try {
						JSONObject jsonObject = new JSONObject(content);
						// On success the "result" field holds the credential string; otherwise
						// "msg" holds the server text that is shown to the user.
						if (jsonObject.getBoolean("success")) {
							LocSession.userToken = jsonObject.getString("result");
							// 保存登录凭证
							PreferencesUtils.putString(LoginActivity.this, getString(R.string.uCredentials), LocSession.userToken);

							// Without "from" this is a normal login and MainActivity opens; with
							// "from" RESULT_OK is handed back to the activity that started this
							// one.
							if (TextUtils.isEmpty(fromWhere)) {
								gotoActivity();
							} else {
								setResult(RESULT_OK);
								finish();
							}
						} else {
							AppConfig.alert(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						// A body that is not JSON, or that lacks success, result or msg, ends here
						// with a generic failure alert.
						AppConfig.alert(R.string.app_loading_fail);
					}
				} else {
					// A null response gets the same alert as a parse failure.
					AppConfig.alert(R.string.app_loading_fail);
				}
			}

			@Override
			protected void onPreGet() {}
		});
	}

	/**
	 * 检查是否合法输入
	 * @param inputLoginName
	 */
	private boolean isValidInput(String inputLoginName, String inputPwd) {
		// Checks stop at the first failing field and focus it. For example, a name of "a" with
		// password "12345" (5 chars) fails on the password and focuses etPwd, while
		// "1234567890123456" (16 chars) passes.
		if (TextUtils.isEmpty(inputLoginName)) {
			etLoginName.requestFocus();
			AppConfig.alert(getString(R.string.loginNameCheck));
			return false;
		} else if (TextUtils.isEmpty(inputPwd) || inputPwd.length() < 6 || inputPwd.length() > 16) {
			etPwd.requestFocus();
			AppConfig.alert(getString(R.string.loginPwdCheck));
			return false;
		}
		return true;
	}
}
