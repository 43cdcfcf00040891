/*
 * Shows a paged, pull-to-refresh list of one type of order fetched from the server, and reports
 * order counts to an optional listener. The view is built once and cached in layout, so a
 * recreated view reuses the same list, adapter and receiver. loadOrderData posts token, type and
 * pageIndex. The first page replaces mMsgList and later pages are appended, with pageIndex
 * advanced after each non-empty page. An order-verified broadcast clears the list and reloads from
 * page 1, and operateOrder cancels or deletes one row, then removes it from the shared list on
 * success.
 */
package com.zentafen.carsmileseller.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.OrderListAdapter;
import com.zentafen.carsmileseller.common.BaseFragment;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.Order;
import com.zentafen.carsmileseller.impl.IOrderOperateListener;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.service.HttpCache.HttpCacheListener;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase.Mode;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase.OnRefreshListener;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部订单
 * 
 */
public class OrderTotalFrame extends BaseFragment implements IOrderOperateListener {
	private Context mContext;
	/**
	 * The loading panel, spinner and tip text; the panel also serves as the empty-list and error
	 * message area.
	 */
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Backed by mMsgList itself, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private OrderListAdapter mAdapter = null;
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	/**
	 * The same instance is handed to the adapter, so it is cleared and filled in place, never
	 * replaced.
	 */
	private List<Order> mMsgList = new ArrayList<Order>();
	/**
	 * The next page to request, starting at 1. It is incremented only after a non-empty page
	 * arrives, so an empty or failed page is asked for again on the next pull from end.
	 */
	private int pageIndex = 1;
	/**
	 * Read from the "type" argument and sent as the type parameter of every list request.
	 */
	private String orderType; // 订单类型，默认 0
	private boolean isEditState = false; // 是否编辑状态
	
	/**
	 * Non-null means setup already ran, which keeps the receiver registration and first load from
	 * repeating when the view is recreated.
	 */
	View layout;
	/**
	 * Registered on mContext in onCreateView and unregistered in onDestroy.
	 */
	private MyBroadCast myBroadCast;
	
	/**
	 * May be null, in which case counts are not reported.
	 */
	private OnOrderDataListener onOrderDataListener;
	
	/**
	 * Receives the three counts read from a page-1 response (all, waiting for payment, waiting for
	 * validation) as the server's strings.
	 */
	public interface OnOrderDataListener{
		void setOrderCount(String allCount,String waitPayCount,String waitValidateCount);
	}
	
	/**
	 * Counts are reported only when page 1 returns orders, so the listener must be set before then
	 * to see them.
	 */
	public void setOnOrderDataListener(OnOrderDataListener onOrderDataListener) {
		this.onOrderDataListener = onOrderDataListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments is dereferenced without a null check, so a Bundle is required; a missing or
		// empty "type" falls back to "0".
		if (layout == null) {
			orderType = getArguments().getString("type");
			if (TextUtils.isEmpty(orderType)) {
				orderType = "0";
			}
			layout = inflater.inflate(R.layout.activity_order_list, container, false);
			mContext = layout.getContext();

			mLoadlingLinearLayout = (LinearLayout) layout.findViewById(R.id.app_loading);
			mLoadlingProgressBar = (ProgressBar) layout.findViewById(R.id.app_loading_pbar);
			mLoadingTextView = (TextView) layout.findViewById(R.id.app_loading_tip);
			mPullRefreshListView = (PullToRefreshListView) layout.findViewById(R.id.lvOrder);
			// BOTH allows pull from start and pull from end, which the refresh listener tells
			// apart with getCurrentMode.
			mPullRefreshListView.setMode(Mode.BOTH);
			mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The abbreviated date and time of this refresh, shown as the last-updated
					// label.
					String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Do work to refresh the list here.
					Mode mode = mPullRefreshListView.getCurrentMode();
					// Pull from start restarts at page 1, so the response replaces the rows
					// instead of appending.
					if (mode == Mode.PULL_FROM_START) {
						pageIndex = 1;
						loadOrderData();
					} else if (mode == Mode.PULL_FROM_END) {
						// pageIndex already points one past the last loaded page, so this fetches
						// the next one.
						loadOrderData();
					}
				}
			});
			mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
				}
			});

			ListView mListView = mPullRefreshListView.getRefreshableView();
			// The adapter shares mMsgList rather than holding its own copy.
			mAdapter = new OrderListAdapter(mContext, mMsgList);
			mListView.setAdapter(mAdapter);
			
			// 订单验证成功广播
			myBroadCast = new MyBroadCast();
			IntentFilter intentFilter = new IntentFilter("broadcast_verify_order_success");
			// Registered on the layout's context; this must be balanced by the unregister in
			// onDestroy.
			mContext.registerReceiver(myBroadCast, intentFilter);

			// 获取列表数据
			loadOrderData();
		}

		// A reused cached layout may still be attached to its previous container; detaching it
		// lets the new container add it without a "child already has a parent" error.
		ViewGroup parent = (ViewGroup) layout.getParent();
		if (parent != null) {
			parent.removeView(layout);
		}

		return layout;
	}

	/**
	 * 获取订单列表
	 */
	private void loadOrderData() {
		// Every list request carries token, type and page.
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("type", orderType);
		paraMap.put("page", pageIndex + "");
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.ORDER_LIST, paraMap);
		httpCache.httpPost(httpRequest, new HttpCacheListener() {
			@Override
			protected void onPreGet() {
				// The panel shows only for a first load onto an empty list, so a refresh with rows
				// on screen does not cover them.
				if (pageIndex == 1 && mMsgList.size() <= 0) {
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_loading);
				}
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				// The spinner is hidden in every outcome, while the panel stays to carry any
				// message.
				mLoadlingProgressBar.setVisibility(View.GONE);
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// A code of "-1" is checked before success. This branch ends the refresh
						// indicator itself because its return skips the final onRefreshComplete.
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(mContext, jsonObject.getString("msg"));
							mPullRefreshListView.onRefreshComplete();
							return;
						} else if (jsonObject.getBoolean("success")) {
							JSONObject resultObj = jsonObject.getJSONObject("result");
							List<Order> msgs = new ArrayList<Order>();
							// Orders are parsed into a local list first, so an empty page can be
							// detected without touching the rows on screen.
							msgs.addAll(Order.getInfoList(resultObj.getJSONArray("list")));
							if (msgs.size() > 0) {
								// Example: page 1 returns 10 orders, so the list is cleared, 10
								// are added, counts are reported, the panel is hidden and
								// pageIndex becomes 2. A pull from end then requests page 2 and
								// appends to the list.
								if (pageIndex == 1) {
									mMsgList.clear();
								}
								mMsgList.addAll(msgs);
								if(pageIndex ==1){
									// The counts are read only on page 1; a missing key throws
									// JSONException, which the catch below handles.
									String allCount = resultObj.getString("all_count");
									String waitPayCount = resultObj.getString("wait_pay_count");
									String waitValidateCount = resultObj.getString("wait_validate_count");
									if(onOrderDataListener!=null){
										onOrderDataListener.setOrderCount(allCount,waitPayCount, waitValidateCount);
									}
									mLoadlingLinearLayout.setVisibility(View.GONE);
								}
								mAdapter.notifyDataSetChanged();
								pageIndex++;
							} else {
								// An empty page 1 is a real empty result, while an empty later
								// page means no more orders.
								if (pageIndex == 1) {
									// A reload that finds no order drops the rows shown before.
									mMsgList.clear();
									mAdapter.notifyDataSetChanged();
									mLoadlingLinearLayout.setVisibility(View.VISIBLE);
									mLoadingTextView.setText(R.string.app_net_loading_none);
								} else {
									// The existing rows and pageIndex stay as they are, so a
									// further pull from end asks for the same page again.
									AppConfig.alert(mContext.getString(R.string.app_loading_more));
								}
							}
						} else {
							// success is false, so the server's message is shown in the tip text.
							mLoadingTextView.setText(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						// Covers a body that is not JSON or lacks an expected key.
						mLoadingTextView.setText(R.string.app_loading_fail);
					}
				} else {
					mLoadingTextView.setText(R.string.app_loading_fail);
				}
				// Ends the refresh animation on every path except the code "-1" return, which ends
				// it itself.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * @param action
	 * 			操作类型：取消、删除、退款
	 * @param position
	 */
	@Override
	public void operateOrder(final int action, final int position) {
		// position indexes mMsgList and is reused when the response arrives to remove that row.
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("order_no", mMsgList.get(position).getOrder_no());
		String visiteAction = "";
		// Only cancel and delete reach the server; refund and any other action show an alert and
		// return before a request is built.
		if(action==OrderFrame.ORDER_OP_CANCEL){
			visiteAction = "order_cancel";
		}else if(action==OrderFrame.ORDER_OP_DELETE){
			visiteAction = "order_delete";
		}else if(action==OrderFrame.ORDER_OP_REFUND){
			AppConfig.alert("退款功能正在开发...");
			return;
		}else{
			AppConfig.alert("退款功能正在开发...");
			return;
		}
		// The endpoint is ROMATEURL followed by the action name chosen above.
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + visiteAction,
				paraMap);
		httpCache.httpPost(httpRequest, new HttpCacheListener() {

			@Override
			protected void onPreGet() {
				// A progress dialog covers the request and is hidden first thing in onPostGet.
				showProgressDialog();
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				hideProgressDialog();
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(mContext, jsonObject.getString("msg"));
						} else if (jsonObject.getBoolean("success")) {
							AppConfig.alert(jsonObject.getString("msg"));
							// The row is removed only on success, so a failed call leaves the list
							// unchanged.
							mMsgList.remove(position);
							mAdapter.notifyDataSetChanged();
							// Removing the last row shows the empty message without a spinner.
							if (mMsgList.size() <= 0) {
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
	@Override
	public void onDestroy() {
		// Balances the registerReceiver call in onCreateView.
		if (myBroadCast != null) {
			mContext.unregisterReceiver(myBroadCast);
		}
		super.onDestroy();
	}
	
	/**
	 * 接收订单验证成功广播，刷新列表
	 * 
	 */
	class MyBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resetting pageIndex and clearing the rows before loading leaves the list empty at
			// page 1, so onPreGet shows the loading panel while the fresh page comes back.
			if (intent != null && intent.getAction().equals("broadcast_verify_order_success")) {
				pageIndex = 1;
				mMsgList.clear();
				mAdapter.notifyDataSetChanged();
				loadOrderData();
			}
		}
	}
}
