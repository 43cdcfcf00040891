/*
 * Edits one field of the signed-in user's profile, chosen by the "action" extra: "name",
 * "service", "mobile" or "phone". ininView reads curAction once and fills the screen from
 * LocSession.userInfo. onClick takes the matching input, rejects it if empty and calls modifyInfo.
 * modifyInfo posts the field name and value with the token; on success it writes the value into
 * LocSession.userInfo and closes the screen.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNickActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Serves as the back button and shows the title chosen by curAction.
     */
    private TextView tvNavBack;
    private EditText etOldPWD;
    private EditText etContent;
    private TextView tvPWD;
    private Button btnEditPWD;
    /**
     * Read once in ininView and consulted by onClick, modifyInfo and its reply. The extra must be
     * present, because equals is called on it directly. A value outside the four sets no title or
     * label, sends no field_name and updates nothing locally.
     */
    private String curAction;
    private HttpCache httpCache = new HttpCache(AppConfig.context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_nick);
        ininView();
    }

    private void ininView(){
        tvNavBack = (TextView) findViewById(R.id.tvNavBack);
        tvNavBack.setOnClickListener(this);
        tvPWD = (TextView) findViewById(R.id.tvPWD);
        etOldPWD = (EditText) findViewById(R.id.etOldPWD);
        etContent = (EditText) findViewById(R.id.etContent);
        curAction = getIntent().getStringExtra("action");
        // "service" edits in etContent and hides etOldPWD. The other three reuse etOldPWD, and
        // "mobile" and "phone" switch it to the phone keypad.
        if (curAction.equals("name")){
            tvNavBack.setText("修改昵称");
            tvPWD.setText("用户名");
            etOldPWD.setText(LocSession.userInfo.getName());
        } else if (curAction.equals("service")){
            tvNavBack.setText("修改服务内容");
            tvPWD.setText("服务内容");
            etOldPWD.setVisibility(View.GONE);
            etContent.setVisibility(View.VISIBLE);
            etContent.setText(LocSession.userInfo.getService());
        } else if (curAction.equals("mobile")){
            tvNavBack.setText("修改手机号码");
            tvPWD.setText("手机号码");
            etOldPWD.setText(LocSession.userInfo.getMobile());
            etOldPWD.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (curAction.equals("phone")){
            tvNavBack.setText("修改固定电话");
            tvPWD.setText("固定电话");
            etOldPWD.setText(LocSession.userInfo.getPhone());
            etOldPWD.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        btnEditPWD = (Button) findViewById(R.id.btnEditPWD);
        btnEditPWD.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnEditPWD:
                String fieldValue;
                // Input is trimmed, so a value of only spaces arrives empty and is rejected by
                // isValidInput.
                if (curAction.equals("service")) {
                    fieldValue = etContent.getText().toString().trim();
                }else{
                    fieldValue = etOldPWD.getText().toString().trim();
                }
                if (isValidInput(fieldValue)) {
                    modifyInfo(fieldValue);
                }
                break;
            case R.id.tvNavBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }



    /**
     * field_value is the trimmed input, and field_name repeats curAction for the four known
     * actions.
     */
    private void modifyInfo(final String fieldValue){
        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("token", LocSession.userToken);
        paraMap.put("field_value", fieldValue);
        if (curAction.equals("name")){
            paraMap.put("field_name", "name");
        } else if (curAction.equals("service")){
            paraMap.put("field_name", "service");
        } else if (curAction.equals("mobile")){
            paraMap.put("field_name", "mobile");
        } else if (curAction.equals("phone")){
            paraMap.put("field_name", "phone");
        }
        HttpRequest  httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.SHOP_MODIFY_INFO, paraMap);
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
                            LocSession.userQuitAction(ModifyNickActivity.this, jsonObject.getString("msg"));
                        } else if (jsonObject.getBoolean("success")) {
                            AppConfig.alert("修改成功");
                            // LocSession.userInfo is updated only after the server reports
                            // success, so a rejected change leaves the cached profile as it was.
                            if (curAction.equals("name")){
                                LocSession.userInfo.setName(fieldValue);
                            } else if (curAction.equals("service")){
                                LocSession.userInfo.setService(fieldValue);
                            } else if (curAction.equals("mobile")){
                                LocSession.userInfo.setMobile(fieldValue);
                            } else if (curAction.equals("phone")){
                                LocSession.userInfo.setPhone(fieldValue);
                            }
                            onBackPressed();
                        }else {
                            // The server's message is shown and the screen stays open, so the user
                            // can correct the value and send again.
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
     * Returns false only for an empty value; it then focuses etOldPWD and alerts.
     */
    private boolean isValidInput(String fieldValue) {
        boolean verify = true;
        if (TextUtils.isEmpty(fieldValue)) {
            verify = false;
            etOldPWD.requestFocus();
            AppConfig.alert("请输入用户名");
        }
        return verify;
    }
}
