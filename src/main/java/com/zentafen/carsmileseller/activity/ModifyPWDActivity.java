/*
 * Changes the signed-in user's password. onClick reads the old, new and confirm fields trimmed and
 * passes them to isValidInput. isValidInput applies its rules in a fixed order and stops at the
 * first failure. changePWD then posts all three values with the token: success alerts and closes
 * the screen, and a server rejection shows the server's message.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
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
import com.zentafen.carsmileseller.config.LocSession;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.RegexUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************
 * 类描述：修改密码
 ******************************************/
public class ModifyPWDActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Serves as the back button and carries the title "修改密码".
     */
    private TextView tvNavBack;
    private EditText etOldPWD;
    private EditText etNewPWD;
    private EditText etConfirmPWD;
    private Button btnEditPWD;
    private HttpCache httpCache = new HttpCache(AppConfig.context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        ininView();
    }

    private void ininView(){
        tvNavBack = (TextView) findViewById(R.id.tvNavBack);
        tvNavBack.setText("修改密码");
        tvNavBack.setOnClickListener(this);
        etOldPWD = (EditText) findViewById(R.id.etOldPWD);
        etNewPWD = (EditText) findViewById(R.id.etNewPWD);
        etConfirmPWD = (EditText) findViewById(R.id.etConfirmPWD);
        btnEditPWD = (Button) findViewById(R.id.btnEditPWD);
        btnEditPWD.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnEditPWD:
                // Surrounding spaces are removed before validation and before sending, so " abc "
                // is treated as "abc".
                String oldPWD = etOldPWD.getText().toString().trim();
                String newPWD = etNewPWD.getText().toString().trim();
                String confirmPWD = etConfirmPWD.getText().toString().trim();
                if (isValidInput(oldPWD,newPWD,confirmPWD)) {
                    changePWD(oldPWD, newPWD, confirmPWD);
                }
                break;
            case R.id.tvNavBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void changePWD(String oldPWD, String newPWD, String confirmPWD) {
        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("token", LocSession.userToken);
        // The confirm value is sent as well, although isValidInput has already checked that it
        // matches.
        paraMap.put("original_pwd", oldPWD);
        paraMap.put("new_pwd", newPWD);
        paraMap.put("confirm_pwd", confirmPWD);
        HttpRequest  httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.SHOP_MODIFY_PWD, paraMap);
        httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
            @Override
            protected void onPreGet() { }

            @SuppressLint("UseSparseArrays")
            @Override
            protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
                if (null != httpResponse) {
                    String content = httpResponse.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Code "-1" is checked before success. A missing key throws JSONException
                        // and shows the load-failed alert.
                        if (jsonObject.getString("code").equals("-1")) {
                            LocSession.userQuitAction(ModifyPWDActivity.this, jsonObject.getString("msg"));
                        } else if (jsonObject.getBoolean("success")) {
                            AppConfig.alert("修改成功");
                            // The screen closes only on success; a rejection leaves all fields as
                            // typed.
                            onBackPressed();
                        }else {
                            AppConfig.alert(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        AppConfig.alert(R.string.app_loading_fail);
                    }
                }else {
                    AppConfig.alert(R.string.app_loading_fail);
                }
            }
        });
    }

    /**
     * Each check runs only if every earlier one passed, so only one alert appears at a time. For
     * example, a new password "abc123" is 6 characters and fails the length rule, and the
     * character and confirm checks are never reached.
     */
    private boolean isValidInput(String oldPWD, String newPWD, String confirmPWD) {
        boolean verify = true;
        if (TextUtils.isEmpty(oldPWD)) {
            verify = false;
            etOldPWD.requestFocus();
            AppConfig.alert("请输入原密码");
        } else if (TextUtils.isEmpty(newPWD)) {
            verify = false;
            etNewPWD.requestFocus();
            AppConfig.alert("请输入新密码");
        } else if(newPWD.length() < 8||newPWD.length() > 20){
            verify = false;
            AppConfig.alert("新密码长度必须8-20位");
            etNewPWD.requestFocus();
        } else if(!RegexUtils.isEnglishNum( newPWD ) ){
            verify = false;
            AppConfig.alert("新密码必须是字母或数字");
            etNewPWD.requestFocus();
        } else if (TextUtils.isEmpty(confirmPWD)) {
            verify = false;
            etConfirmPWD.requestFocus();
            AppConfig.alert("请输入确认密码");
        } else if (!newPWD.equals(confirmPWD)) {
            verify = false;
            // On a mismatch both new-password fields are cleared, the old password is kept, and
            // focus returns to the new-password field.
            etNewPWD.setText("");
            etConfirmPWD.setText("");
            etNewPWD.requestFocus();
            AppConfig.alert("新密码与确认密码必须相同");
        }
        return verify;
    }
}
