/*
 * Collects feedback text and a contact phone number and posts them to the ADVISE endpoint. onClick
 * trims both fields and submits only when isValidInput passes. The server's msg is shown either
 * way, but only a successful reply closes the screen with RESULT_OK through goBack. Network or
 * parse failures show the load-failure alert and keep the form open for another try.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.RegexUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends BaseActivity implements
		View.OnClickListener {
	private Button btnSubmit;
	private EditText etPhone, etContent;

	private TextView tvNavBack;
	private HttpCache httpCache = new HttpCache(AppConfig.context);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		initView();
	}

	/**
	 * 初始化视图组件
	 */
	private void initView() {
		// Restyles the shared nav bar with a white background, the titleFont4White title color and
		// a black back arrow, and shows its divider.
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);

		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("意见反馈");
		tvNavBack.setOnClickListener(this);
		tvNavBack.setTextColor(getResources().getColor(
				R.color.titleFont4White));
		Drawable drawable = getResources().getDrawable(R.drawable.iv_back_black);
		if (drawable != null) {
			// setCompoundDrawables draws using the drawable's bounds, so the bounds are set to its
			// minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawable, null, null, null);
		}
		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		etContent = (EditText) findViewById(R.id.etContent);
		etPhone = (EditText) this.findViewById(R.id.etPhone);
		btnSubmit.setOnClickListener(this);
	}

	/**
	 * 按钮事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			// inputLoginName holds the feedback content and inputPwd holds the contact phone, both
			// trimmed.
			String inputLoginName = etContent.getText().toString().trim();
			String inputPwd = etPhone.getText().toString().trim();
			if (isValidInput(inputLoginName, inputPwd)) {
				submitSuggest(inputLoginName, inputPwd);
			}
			break;
		case R.id.tvNavBack:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}

	/*
	 * 跳转回去操作
	 */
	private void goBack() {
		// Called only after a successful submit, so the caller sees RESULT_OK only when the server
		// accepted the feedback.
		setResult(RESULT_OK);
		this.finish();
	}

	private void submitSuggest(String inputLoginName, String inputPwd) {
		Map<String, String> paraMap = new HashMap<String, String>();
		// The posted values are read from the fields again and trimmed the same way as in onClick,
		// rather than taken from the parameters.
		paraMap.put("content", etContent.getText().toString().trim());
		paraMap.put("contact", etPhone.getText().toString().trim());

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.ADVISE, paraMap);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse,
					boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// A missing success or msg key throws JSONException, which shows the
						// load-failure alert instead.
						if (jsonObject.getBoolean("success")) {
							AppConfig.alert(jsonObject.getString("msg"));
							goBack();
						} else {
							AppConfig.alert(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						AppConfig.alert(R.string.app_loading_fail);
					}
				} else {
					AppConfig.alert(R.string.app_loading_fail);
				}
			}
		});
	}

	/**
	 * 输入是否合法
	 */
	private boolean isValidInput(String inputLoginName, String inputPwd) {
		// Checks run in order and stop at the first failure, focusing the field that failed: empty
		// content, then empty phone, then a phone that RegexUtils.isPhone rejects. For example,
		// filled content with a blank phone focuses etPhone and shows the phone-required message.
		boolean isValid = false;
		if (TextUtils.isEmpty(inputLoginName)) {
			etContent.requestFocus();
			AppConfig.alert(getString(R.string.suggestionContentCheck));
		} else if (TextUtils.isEmpty(inputPwd)) {
			etPhone.requestFocus();
			AppConfig.alert(getString(R.string.suggestionPhoneCheck));
		}  else if (!RegexUtils.isPhone(inputPwd)) {
			etPhone.requestFocus();
			AppConfig.alert(getString(R.string.suggestionPhoneErrorCheck));
		} else {
			isValid = true;
		}
		return isValid;
	}
}
