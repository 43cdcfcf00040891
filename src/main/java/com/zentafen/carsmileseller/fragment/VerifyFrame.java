/*
 * Lets the seller enter a ticket code on an on-screen digit pad, or open the scan screen, and then
 * validates the code with the server. Digits are appended to editText, whose watcher regroups the
 * text with spaces whenever it grows; verifyTicket strips those spaces before posting. On success
 * it broadcasts "broadcast_verify_order_success" so that order lists reload, and shows a result
 * dialog that clears the input on confirm. The view is built once and cached in layout, and a
 * receiver for "broadcast_refresh_userinfo" keeps the title in step with the user's name until
 * onDestroy unregisters it.
 */
package com.zentafen.carsmileseller.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.activity.CaptureActivity;
import com.zentafen.carsmileseller.common.BaseFragment;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.service.HttpCache.HttpCacheListener;
import com.yobn.baselib.util.DensityUtil;
import com.yobn.baselib.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证主页
 * 
 * 
 */
public class VerifyFrame extends BaseFragment implements View.OnClickListener {

	/**
	 * The cached root; non-null means initView and the receiver registration have already run.
	 */
	private View layout;
	private Context mContext;
	private Button btnVerify;
	private ImageView ivClear;
	private MyBroadCast myBroadCast;
	private TextView tvNavBack, tvNavFinish;
	
	/* 数字键盘 */
	private Button btnNum[] = new Button[10];
	private EditText editText = null;
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	/**
	 * The text length after the last watcher pass, used to tell typing (growth) from deleting
	 * (shrinkage).
	 */
	int lastLength = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup runs once; later calls only detach and return the cached view.
		if (layout == null) {
			layout = inflater.inflate(R.layout.frame_verify, container, false);
			mContext = layout.getContext();
			initView();

			// 刷新用户信息广播
			myBroadCast = new MyBroadCast();
			IntentFilter intentFilter = new IntentFilter("broadcast_refresh_userinfo");
			mContext.registerReceiver(myBroadCast, intentFilter);
		}

		ViewGroup parent = (ViewGroup) layout.getParent();
		if (parent != null) {
			parent.removeView(layout);
		}
		return layout;
	}

	private void initView(){
		// The navigation bar is reused as a title bar: the back item loses its icon and shows the
		// title, and the finish item becomes the scan button.
		layout.findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView) layout.findViewById(R.id.tvNavBack);
		tvNavBack.setCompoundDrawables(null, null, null, null);
		tvNavBack.setTextColor(getResources().getColor(R.color.titleFont4White));
		tvNavBack.setSingleLine();
		tvNavBack.setText("验证");
		
		tvNavFinish = (TextView) layout.findViewById(R.id.tvNavFinish);
		Drawable drawableNavFinish = getResources().getDrawable(R.drawable.iconfont_scan);
		if (drawableNavFinish != null) {
			// The 24dp square bounds are needed because setCompoundDrawables draws nothing for a
			// drawable without bounds.
			drawableNavFinish.setBounds(0, 0, DensityUtil.dip2px(mContext, 24), DensityUtil.dip2px(mContext, 24));
			tvNavFinish.setCompoundDrawables(null, null, drawableNavFinish, null);
		}
		tvNavFinish.setVisibility(View.VISIBLE);
		tvNavFinish.setOnClickListener(this);
		layout.findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);
		
		// Slot i holds the button for digit i; every slot must be filled before the listener loop
		// below, which dereferences each one.
		btnNum[0] = (Button)layout.findViewById(R.id.num0);
		btnNum[1] = (Button)layout.findViewById(R.id.num1);
		btnNum[2] = (Button)layout.findViewById(R.id.num2);
		btnNum[3] = (Button)layout.findViewById(R.id.num3);
		btnNum[4] = (Button)layout.findViewById(R.id.num4);
		btnNum[5] = (Button)layout.findViewById(R.id.num5);
		btnNum[6] = (Button)layout.findViewById(R.id.num6);
		btnNum[7] = (Button)layout.findViewById(R.id.num7);
		btnNum[8] = (Button)layout.findViewById(R.id.num8);
		btnNum[9] = (Button)layout.findViewById(R.id.num9);
		
    	// One shared listener for all ten keys appends the tapped key's label text.
    	NumberAction na = new NumberAction();
    	
    	for(Button bc:btnNum) bc.setOnClickListener(na);
    	
        editText = (EditText)layout.findViewById(R.id.result);
        editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Reformatting happens only when the text grew. Calling setText inside
				// afterTextChanged re-enters this watcher, but lastLength is updated first, so the
				// nested call sees no growth and takes the else branch, which stops the recursion.
				// A deletion only records the new length, so the spacing is rebuilt on the next
				// growth.
				String etValues=s.toString();
				if(lastLength<etValues.length()){
					etValues=StringUtils.insertSpace(StringUtils.clearSpace(etValues));
					lastLength=etValues.length();
					editText.setText(etValues);
					// setText moves the cursor, so it is put back at the end where the keys
					// append.
					editText.setSelection(etValues.length());
				}else{
					lastLength=etValues.length();
					return;
				}
			}
		});
        
		btnVerify = (Button) layout.findViewById(R.id.btnVerify);
		btnVerify.setOnClickListener(this);
		
		// A short click deletes one character, and a long click clears the whole input.
		ivClear = (ImageView) layout.findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		ivClear.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				editText.setText("");
				return true;
			}
		});
	}
	

	private class NumberAction implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Each view with this listener is a Button whose label is a single digit.
			Button btn = (Button) view;
			String input = btn.getText().toString();
			editText.setText(editText.getText().toString() + input);
		}
	}
	


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivClear:
			String curEditStr = editText.getText().toString();
			if (!TextUtils.isEmpty(curEditStr)) {
				// Drops the last character, and trim also removes a separator space this leaves
				// exposed at the end. Because the text shrank, the watcher only records the
				// length.
				String editStr = curEditStr.substring(0, curEditStr.length() - 1);
				editText.setText(editStr.trim());
			}
			break;
		case R.id.btnVerify:
			verifyTicket();
			break;
		case R.id.tvNavFinish:
			// Opens the scan screen; no result is read back here.
			Intent intentCapture = new Intent(mContext,CaptureActivity.class);
			startActivity(intentCapture);
			break;
		}
	}
	
	/**
	 * 验证兑换券
	 */
	private void verifyTicket() {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		// Spaces are stripped so that the server receives the bare code.
		paraMap.put("ticket", StringUtils.clearSpace(editText.getText().toString()));
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.TICKET_VALIDATE_SINGLE, paraMap);
		httpCache.httpPost(httpRequest, new HttpCacheListener() {

			@Override
			protected void onPreGet() {
				// The progress dialog cannot be cancelled while the request runs.
				setEnableCancel(false);
				showProgressDialog("正在验证");
			}

			@Override
			@SuppressLint("UseSparseArrays")
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// This branch hides the dialog itself because its return skips the final
						// hideProgressDialog.
						if (jsonObject.getString("code").equals("-1")) {
							hideProgressDialog();
							LocSession.userQuitAction(mContext, jsonObject.getString("msg"));
							return;
						} else if (jsonObject.getBoolean("success")) {
							JSONObject resultObj = jsonObject.getJSONObject("result");
							// count and amount fill the success message; a missing key throws
							// JSONException and shows the failure dialog instead.
							String count = resultObj.getString("count");
							String amount = resultObj.getString("amount");
							// OrderTotalFrame listens for this action and reloads its list from
							// page 1.
							mContext.sendBroadcast(new Intent("broadcast_verify_order_success"));
							verifyResultDialog(true,jsonObject.getString("msg"),count,amount);
						}else{
							verifyResultDialog(false,jsonObject.getString("msg"),"","");
						}
					} catch (JSONException e) {
						verifyResultDialog(false,mContext.getString(R.string.app_loading_fail),"","");
					}
				} else {
					verifyResultDialog(false,mContext.getString(R.string.app_loading_fail),"","");
				}
				// Hides the progress dialog after the result dialog has been shown, on every path
				// but the code "-1" return.
				hideProgressDialog();
			}
		});
	}
	
	/**
	 * 验证结果弹窗
	 * @param msg
	 * @param count
	 * @param amount
	 */
	protected void verifyResultDialog(final boolean isSuccess, String msg, String count, String amount) {
		// On success the message combines the server text with count and amount; on failure it
		// shows the text alone.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		String dialogMsg = "";
		if(isSuccess){
			dialogMsg = "恭喜你,"+msg+",已验证"+count+"张笑券,共消费"+amount+"元";
		}else{
			dialogMsg = msg;
		}
		// The dialog is not cancelable, so only the confirm button closes it. The input is cleared
		// only on success, so a rejected code stays on screen to correct.
		alertDialog.setTitle("验证结果").setMessage(dialogMsg).setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isSuccess){
					editText.setText("");
				}
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * 接受更新用户基本信息广播
	 * 
	 */
	class MyBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The title shows the user's name when one is present, and otherwise the default title
			// text.
			if (intent != null && intent.getAction().equals("broadcast_refresh_userinfo")) {
				if(LocSession.userInfo!=null&&!TextUtils.isEmpty(LocSession.userInfo.getName())){
					tvNavBack.setText(LocSession.userInfo.getName());
				}else{
					tvNavBack.setText("验证");
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Balances the registerReceiver call in onCreateView.
		if (myBroadCast != null) {
			mContext.unregisterReceiver(myBroadCast);
		}
		super.onDestroy();
	}

}
