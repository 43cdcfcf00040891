/*
 * Shows one page-by-page list of orders for the order type passed in the "type" extra, and lets
 * the seller cancel or delete single orders. onCreate checks the extra, wires the nav bar and the
 * pull-to-refresh list, then calls loadOrderData. A pull from the start reloads from page 1, and a
 * pull from the end asks for the next page. pageIndex and mMsgList are state shared by every
 * callback. Edit mode is kept as a Boolean tag on tvNavFinish, and the adapter calls back into
 * operateOrder with a row position.
 */
package com.zentafen.carsmileseller.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.OrderListAdapter;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.Order;
import com.zentafen.carsmileseller.impl.IOrderOperateListener;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements View.OnClickListener, IOrderOperateListener {

	/**
	 * Action codes the adapter passes to operateOrder. Only cancel and delete reach the server;
	 * any other code shows a notice and returns.
	 */
	public static int ORDER_OP_CANCEL = 1;
	public static int ORDER_OP_DELETE = 2;
	public static int ORDER_OP_REFUND = 3;
	public static int ORDER_OP_COMMENT = 4;
	//订单列表
	private PullToRefreshListView mPullRefreshListView;
	private OrderListAdapter mAdapter = null;
	/**
	 * The adapter holds this same list, so it is only changed in place, and each change is
	 * followed by notifyDataSetChanged.
	 */
	private LinkedList<Order> mMsgList = new LinkedList<Order>();
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private String orderState;//订单状态
	
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	/**
	 * Page to request next. It starts at 1, is reset to 1 by a pull from the start, and goes up
	 * only after a page that returned rows, so an empty page is asked for again on the next pull
	 * from the end.
	 */
	private int pageIndex = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no type there is nothing to filter by, so the activity closes before any layout or
		// view is bound.
		orderState = this.getIntent().getStringExtra("type");
		if(TextUtils.isEmpty(orderState)){
			this.finish();
			return;
		}
		
		this.setContentView(R.layout.activity_order_list);
		
		findViewById(R.id.ilayNav).setVisibility(View.VISIBLE);
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setOnClickListener(this);
		// Any type other than "2" keeps the first title.
		String orderStateTitle="待付款";
		if(orderState.equals("1")){
		    orderStateTitle="待付款";	
		}else if(orderState.equals("2")){
			orderStateTitle="待验证";
		}
		tvNavBack.setText(orderStateTitle);
		
		tvNavFinish = (TextView) findViewById(R.id.tvNavFinish);
		tvNavFinish.setText("编辑");
		// The tag holds the edit-mode flag that onClick, onBackPressed and changeListEditState
		// cast to Boolean, so it must be set here before any click or back press.
		tvNavFinish.setTag(false);
		tvNavFinish.setVisibility(View.GONE);
		tvNavFinish.setOnClickListener(this);
		
		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lvOrder);
		// BOTH lets one listener serve both reload and load-more; the current mode tells them
		// apart.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				PullToRefreshBase.Mode mode = mPullRefreshListView.getCurrentMode();
				if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
					// 下拉刷新
					pageIndex = 1;
					loadOrderData();
				} else if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
					// 上拉加载更多
					loadOrderData();
				}
			}
		});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});
		
		ListView mListView = mPullRefreshListView.getRefreshableView();
		// The adapter gets this activity as its IOrderOperateListener and the shared list.
		mAdapter = new OrderListAdapter(this, mMsgList);
		mListView.setAdapter(mAdapter);
		// First load runs with pageIndex 1.
		this.loadOrderData();
	}
	
	
	/**
	 * Posts the token, type and page to the order-list endpoint. On success it either replaces the
	 * list (page 1) or appends to it (later pages), and then updates the empty-state panel.
	 */
	private void loadOrderData(){
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("type", orderState);
		paraMap.put("page", "" + pageIndex);
		
		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.ORDER_LIST, paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				// The full loading panel shows only on the first load into an empty list;
				// refreshes over existing rows rely on the pull indicator.
				if (pageIndex == 1 && mMsgList.size()<=0) {
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_loading);
				}
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse,boolean isInCache) {
				mLoadlingProgressBar.setVisibility(View.GONE);
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// A code of "-1" is handed to LocSession.userQuitAction with the server
						// message. The refresh is completed here because the return skips the
						// shared completion at the end.
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(OrderListActivity.this,jsonObject.getString("msg"));
							mPullRefreshListView.onRefreshComplete();
							return;
						} 
						if (jsonObject.getBoolean("success")) {
							JSONObject resultObj = jsonObject.getJSONObject("result");
							LinkedList<Order> msgs = new LinkedList<Order>();
							msgs.addAll(Order.getInfoList(resultObj.getJSONArray("list")));
							// Example: page 1 returns 10 rows, so the list is cleared, 10 rows are
							// added and pageIndex becomes 2. The next pull from the end then
							// requests page 2 and appends to the list.
							if (msgs.size() > 0) {
								if (pageIndex == 1) {
									mMsgList.clear();
								}
								mMsgList.addAll(msgs);
								mAdapter.notifyDataSetChanged();
								
								mLoadlingLinearLayout.setVisibility(View.GONE);
								pageIndex++;
							} else {
								if (pageIndex == 1) {
									// A reload that finds no order drops the rows shown before.
									mMsgList.clear();
									mAdapter.notifyDataSetChanged();
									mLoadlingLinearLayout.setVisibility(View.VISIBLE);
									mLoadingTextView.setText(R.string.app_net_loading_none);
								} else {
									// On a later page, an empty result keeps the rows already
									// shown and leaves pageIndex unchanged.
									AppConfig.alert(getString(R.string.app_loading_more));
								}
							}
						} else {
							// When success is false, the server message goes into the loading
							// text, and the panel's visibility is left as it was.
							mLoadingTextView.setText(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						mLoadingTextView.setText(R.string.app_loading_fail);
					}
				} else {
					mLoadingTextView.setText(R.string.app_loading_fail);
				}
				// Every path that doesn't return early ends the pull indicator here, whether it
				// succeeded or failed.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	private TextView tvNavBack, tvNavFinish;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvNavBack:	
		    this.onBackPressed();
			break;
		case R.id.tvNavFinish:
			// Edit mode can only be toggled while there are rows.
			if (mMsgList.size() > 0) {
				if ((Boolean) tvNavFinish.getTag()) {
					this.changeListEditState(false);
				} else {
					this.changeListEditState(true);
				}
			}	
			break;
		}
	}

	/**
	 * Sets the button text and tag, then flags every order so the adapter can draw them in the
	 * matching state. The adapter is refreshed only when there are rows to redraw.
	 */
	private void changeListEditState(boolean isEidt) {
		if (isEidt) {
			tvNavFinish.setText("完成");
		} else {
			tvNavFinish.setText("编辑");
		}
		tvNavFinish.setTag(isEidt);
		for (int i = 0; i < mMsgList.size(); i++) {
			mMsgList.get(i).setEditState(isEidt);
		}
		if (mMsgList.size() > 0) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves edit mode first; only a back press outside edit mode closes the screen.
		if ((Boolean) tvNavFinish.getTag()) {
			changeListEditState(false);
		} else {
			super.onBackPressed();
		}
	}



	@Override
	public void operateOrder(int action, final int position) {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("order_no", mMsgList.get(position).getOrder_no());
		String visiteAction="";
		if(action==ORDER_OP_CANCEL){
			visiteAction = "order_cancel";
		}else if(action==ORDER_OP_DELETE){
			visiteAction = "order_delete";
		}else if(action==ORDER_OP_REFUND){
			AppConfig.alert("退款功能正在开发...");
			return ;
		}else{
			AppConfig.alert("退款功能正在开发...");
			return;
		}
		// The action name is appended to the base URL as the endpoint.
		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + visiteAction, paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				showProgressDialog();
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse,boolean isInCache) {
				hideProgressDialog();
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(OrderListActivity.this,
									jsonObject.getString("msg"));
							return;
						} 
						if (jsonObject.getBoolean("success")) {
							AppConfig.alert(jsonObject.getString("msg"));
							
							// The row is removed locally instead of reloading the page from the
							// server.
							mMsgList.remove(position);
							mAdapter.notifyDataSetChanged();
							if(mMsgList.size()<=0){
								// Nothing is left to edit.
								changeListEditState(false);
								// The empty-state panel is shown without the spinner, the same way
								// as a first page with no orders.
								mLoadlingLinearLayout.setVisibility(View.VISIBLE);
								mLoadlingProgressBar.setVisibility(View.GONE);
								mLoadingTextView.setText(R.string.app_net_loading_none);
							}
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
}
