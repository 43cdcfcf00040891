/*
 * Lets a seller choose how many of a customer order's tickets to consume and sends that count to
 * the server. onCreate reads the Order passed in the Intent, then binds and fills the views, and
 * finishes at once if no order was passed. The count lives in curCount, which the minus and add
 * buttons, the text watcher and the submit request all share. Both the buttons and the watcher
 * keep it between 1 and the order's ticket count. The result appears in a dialog that cannot be
 * cancelled; on success a broadcast is sent and the activity returns RESULT_OK.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.zentafen.carsmileseller.entity.Order;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.RegexUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认消费页面
 *
 */
public class ConfirmConsumeActivity extends BaseActivity implements View.OnClickListener{

	private HttpCache httpCache = new HttpCache(AppConfig.context);

    private Order orderInfo;
    private int curCount;
    
    private TextView tvGoodsName;
    private TextView tvPrice;
    private TextView tvTime;
    private TextView tvTicketCount;
    private ImageView ivMinus;
    private EditText etShopNum;
    private ImageView ivAdd;
    private Button btnConfirm,btnCancel;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must put a serializable Order under the key "orderInfo". Without it, finish()
		// is called and no layout is set, so none of the view fields are assigned.
		orderInfo = (Order) getIntent().getSerializableExtra("orderInfo");
		if(orderInfo == null){
			finish();
		}else{
	    	// initView must run after setContentView and before initVariable, which writes to the
	    	// views that initView looks up.
	    	setContentView(R.layout.activity_confirm_consume);
	    	initView();
	    	initVariable();
		}
	}

	private void initVariable(){
		tvGoodsName.setText(orderInfo.getGoods_title());
		tvPrice.setText("￥"+orderInfo.getGoods_price());
		tvTicketCount.setText("顾客订单中有" + orderInfo.getTicket_count() + "张笑券可消费");
		tvTime.setText("上线日期:"+orderInfo.getAdd_time());
		
		// The count starts at one ticket. The setText below also fires the text watcher, which
		// works out curCount and both button states again from "1". The minus button is then
		// disabled once more, since one is the floor.
		curCount = 1;
		etShopNum.setText(curCount+"");
		
		ivMinus.setEnabled(false);
	}
	
    private void initView(){
    	tvGoodsName = (TextView) findViewById(R.id.tvGoodsName);
    	tvPrice = (TextView) findViewById(R.id.tvPrice);
    	tvTime = (TextView) findViewById(R.id.tvTime);
    	tvTicketCount = (TextView) findViewById(R.id.tvTicketCount);
    	ivMinus = (ImageView) findViewById(R.id.ivMinus);
    	ivMinus.setOnClickListener(this);
    	ivAdd = (ImageView) findViewById(R.id.ivAdd);
    	ivAdd.setOnClickListener(this);
    	etShopNum = (EditText) findViewById(R.id.etShopNum);
    	etShopNum.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text that RegexUtils.isNum rejects sets the count to 0, so minus is disabled
				// below.
				if(!RegexUtils.isNum(s.toString().trim())){
					curCount = 0;
				}else{
					// Input above the ticket count is clamped. For example, with 3 tickets, typing
					// 5 becomes "3". The setText re-enters this watcher, which then sees 3, takes
					// the else branch and stops. The typed number is compared as a double, so digits
					// too many for an int are clamped too.
					if(Double.valueOf(s.toString().trim()) > Integer.valueOf(orderInfo.getTicket_count())){
						curCount = Integer.valueOf(orderInfo.getTicket_count());
						etShopNum.setText(curCount+"");
					}else{
						curCount = Integer.valueOf(s.toString().trim());
					}
				}
				// A typed count sets the buttons as they would.
				ivMinus.setEnabled(curCount > 1);
				ivAdd.setEnabled(curCount < Integer.valueOf(orderInfo.getTicket_count()));
				// Keeps the cursor at the end after every change, including the clamping setText
				// above.
				etShopNum.setSelection(etShopNum.length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
    		
    	});
    	btnConfirm = (Button) findViewById(R.id.btnConfirm);
    	btnConfirm.setOnClickListener(this);
    	btnCancel = (Button) findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(this);
    	
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivMinus:
			case R.id.ivAdd:{
				// Works on a copy so both buttons' states are decided before curCount is written.
				// Example: with 3 tickets and a count of 2, add gives 3, which leaves minus
				// enabled and add disabled. Minus at 1 gives 0, which is raised back to 1.
				int nums = curCount;
				if(v.getId() == R.id.ivMinus){
					nums -= 1;
				}else if(v.getId() == R.id.ivAdd){
					nums += 1;
				}
				
				if(nums <= 1){
					nums = 1;
					ivMinus.setEnabled(false);
				}else{
					ivMinus.setEnabled(true);
				}
				
				if(nums >= Integer.valueOf(orderInfo.getTicket_count())){
					ivAdd.setEnabled(false);
				}else{
					ivAdd.setEnabled(true);
				}
				
				curCount = nums;
				// This setText also runs the text watcher, which clamps to the ticket count and
				// sets both buttons again from the new text.
				etShopNum.setText(curCount+"");
				
				break;
			}
			case R.id.btnConfirm:{
				String inputNum = etShopNum.getText().toString().trim();
				// Only an empty field or the exact text "0" is refused here; the value actually
				// sent is curCount, not this string.
				if (TextUtils.isEmpty(inputNum) || inputNum.equals("0")) {
					AppConfig.alert("请输入购买数量");
				} else {
					orderSubmit();
				}
				break;
			}
			case R.id.btnCancel:{
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}
			default:
				break;
		}
	}

       /**
     * 提交确认消费
     */
    private void orderSubmit() {
        Map<String, String> paraMap = new HashMap<String, String>();
        // The request carries the session token, the order number and the chosen count, all as
        // strings.
        paraMap.put("token", LocSession.userToken);
        paraMap.put("order_no", orderInfo.getOrder_no());
        paraMap.put("count", curCount + "");
        HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.TICKET_VALIDATE_MULTIPLE, paraMap);
        httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
            @Override
            protected void onPreGet() {
            	// The progress dialog shown here is hidden again on each branch of onPostGet,
            	// including the early return for code "-1".
            	setEnableCancel(false);
            	showProgressDialog();
            }

            @SuppressLint("UseSparseArrays")
            @Override
            protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
                if (httpResponse != null) {
                    String content = httpResponse.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Code "-1" goes to LocSession.userQuitAction with the server message. The
                        // return skips the result dialog.
                        if (jsonObject.getString("code").equals("-1")) {
                            hideProgressDialog();
                            LocSession.userQuitAction(ConfirmConsumeActivity.this, jsonObject.getString("msg"));
                            return;
                        }
                        // On success, the server's result object supplies the verified ticket
                        // count and the amount, both read as strings for the dialog text. A false
                        // success flag, a body that cannot be parsed or a null response each show
                        // a failure dialog instead.
                        if (jsonObject.getBoolean("success")) {
                        	JSONObject resultObj = jsonObject.getJSONObject("result");
                        	String count = resultObj.getString("count");
                        	String amount = resultObj.getString("amount");
                        	
                        	//广播验证成功
                    		sendBroadcast(new Intent("broadcast_verify_order_success"));
                       	 
                        	verifyResultDialog(true,jsonObject.getString("msg"),count,amount);
                        	
                        } else {
                        	verifyResultDialog(false,jsonObject.getString("msg"),"","");
                        }
                    } catch (JSONException e) {
                    	verifyResultDialog(false,getString(R.string.app_loading_fail),"","");
                    }
                } else {
                	verifyResultDialog(false,getString(R.string.app_loading_fail),"","");
                }
            	hideProgressDialog();
            }
        });
    }
    
    /**
     * 显示验证结果对话框
     */
    protected void verifyResultDialog(final boolean isSuccess,String msg,String count,String amount) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	String dialogMsg;
    	// A success builds a sentence from the server message, the verified count and the amount;
    	// a failure shows the message unchanged.
    	if(isSuccess){
    		dialogMsg = "恭喜你,"+msg+",已验证"+count+"张笑券,共消费"+amount+"元";
    	}else{
    		dialogMsg = msg;
    	}
    	alertDialog.setTitle("验证结果").setMessage(dialogMsg).setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a success closes the activity with RESULT_OK. After a failure the
						// dialog just closes and the seller stays on this screen.
						if(isSuccess){
							setResult(Activity.RESULT_OK);
							finish();
						}
	                    dialog.dismiss();
					}
				});
    	alertDialog.show();
    }
}
