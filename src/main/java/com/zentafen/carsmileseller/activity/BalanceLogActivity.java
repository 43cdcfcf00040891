/*
 * Shows a paged, pull-to-refresh list of account records for one of three kinds. The "action"
 * intent extra picks the kind, the title and the type parameter sent to the server. initView must
 * run before initVariable, because the adapter is attached to the list view found there and the
 * first load touches the loading views. loadBalanceLogData posts the token and pageIndex through
 * HttpCache, turns each result item into a map of remark, addTime, value and amount, and appends
 * it to mMsgList, which BalanceLogAdapter displays. The refresh listener resets pageIndex on
 * pull-down and leaves it as is on pull-up.
 */
package com.zentafen.carsmileseller.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.BalanceLogAdapter;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户余额记录
 */
public final class BalanceLogActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Next page to request, starting at 1; it advances only after a page returns at least one
	 * record, so an empty or failed load asks for the same page again next time.
	 */
	private int pageIndex = 1;
	private TextView tvNavBack;

	public static int ACTION_BALANCE = 1;
	public static int ACTION_POINT = 2;
	public static int ACTION_SMILE = 3;
	// 页面加载、加载失败的布局
	private TextView mLoadingTextView;
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	// 下拉刷新组件、消息列表
	private PullToRefreshListView mPullRefreshListView;
	private LinkedList<Map<String, String>> mMsgList = new LinkedList<Map<String, String>>();
	private BalanceLogAdapter mAdapter = null;
	
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	private int curAction = ACTION_BALANCE; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra falls back to ACTION_BALANCE; any other value outside 1 to 3 leaves the
		// title unset and sends no type parameter.
		curAction = getIntent().getIntExtra("action", ACTION_BALANCE);
		setContentView(R.layout.activity_balance_log);
		initView();
		initVariable();
	}

	// 初始化数据变量
	private void initVariable() {
		ListView mListView = mPullRefreshListView.getRefreshableView();
		mAdapter = new BalanceLogAdapter(this, mMsgList, curAction);
		mListView.setAdapter(mAdapter);
		loadBalanceLogData();
	}

	/**
	 * 加载会员账户余额记录
	 */
	private void loadBalanceLogData() {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("page", "" + pageIndex);
		// The type parameter mirrors the action value, so ACTION_POINT (2) sends type=2.
		if (curAction == ACTION_BALANCE) {
			paraMap.put("type", "1");
		} else if (curAction == ACTION_POINT) {
			paraMap.put("type", "2");
		} else if (curAction == ACTION_SMILE) {
			paraMap.put("type", "3");
		}
		final HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.SHOP_LOGS, paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				// The full-screen loading panel appears only for a first-page load into an empty
				// list, so pull-down refreshes and load-more requests keep the current rows on
				// screen.
				if (pageIndex == 1 && mMsgList.size() <= 0) {
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_loading);
				}
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse,
					boolean isInCache) {
				// The spinner is hidden on every response, but the panel around it stays until a
				// page with records arrives, so its text can then show the empty, error or server
				// message.
				mLoadlingProgressBar.setVisibility(View.GONE);
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// Code "-1" passes the message to LocSession.userQuitAction, closes the pull
						// indicator and returns, skipping the rest of this handler.
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(BalanceLogActivity.this,
									jsonObject.getString("msg"));
							mPullRefreshListView.onRefreshComplete();
							return;
						} else {
							if (jsonObject.getBoolean("success")) {
								LinkedList<Map<String, String>> msgs = new LinkedList<Map<String, String>>();
								JSONArray resultArray = jsonObject
										.getJSONArray("result");
								for (int i = 0; i < resultArray.length(); i++) {
									JSONObject jsonItem = resultArray
											.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("remark", jsonItem.getString("remark"));
									map.put("addTime", jsonItem.getString("add_time"));
									map.put("value", jsonItem.getString("value"));
									map.put("amount", jsonItem.getString("amount"));
									msgs.add(map);
								}
								// Old rows are cleared only once page 1 has returned new records,
								// so a pull-down that yields nothing leaves the previous list in
								// place.
								if (msgs.size() > 0) {
									if (pageIndex == 1) {
										mMsgList.clear();
									}
									mMsgList.addAll(msgs);
									mAdapter.notifyDataSetChanged();
									mLoadlingLinearLayout.setVisibility(View.GONE);
									pageIndex++;
								} else {
									// An empty first page writes the no-data text into the loading
									// panel, while an empty later page only passes
									// app_loading_more to AppConfig.alert and keeps pageIndex
									// unchanged.
									if (pageIndex == 1) {
										mLoadingTextView.setText(R.string.app_net_loading_none);
									} else {
										AppConfig.alert(getString(R.string.app_loading_more));
									}
								}
							} else {
								mLoadingTextView.setText(jsonObject
										.getString("msg"));
							}
						}
					} catch (JSONException e) {
						// A missing field or a body that is not JSON ends up here, even after some
						// items were parsed, and in that case none of that page is added.
						mLoadingTextView.setText(R.string.app_loading_fail);
					}
				} else {
					mLoadingTextView.setText(R.string.app_loading_fail);
				}
				// Every path except code -1, which has already done so, ends the pull gesture here
				// so the indicator does not keep spinning.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	private void initView() {
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		if (curAction == ACTION_BALANCE) {
			tvNavBack.setText("账户余额记录");
		} else if (curAction == ACTION_POINT) {
			tvNavBack.setText("总收入");
		} else if (curAction == ACTION_SMILE) {
			tvNavBack.setText("今日收入");
		}
		tvNavBack.setOnClickListener(this);
		tvNavBack.setTextColor(getResources().getColor(R.color.titleFont4White));
		Drawable drawableLeft = this.getResources().getDrawable(R.drawable.iv_back_black);
		if (drawableLeft != null) {
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
					drawableLeft.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawableLeft, null, null, null);
		}
		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);

		// 页面加载、加载失败的布局
		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);
		// 初始化带列表滚动条的view
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// 下拉刷新事件监听
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// BOTH enables pull-down and pull-up, and the listener tells them apart with
		// getCurrentMode.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label shows the current date and time in abbreviated form as the
						// last-updated text of the pull header.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// 更新lable
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// 下拉刷新
						PullToRefreshBase.Mode mode = mPullRefreshListView.getCurrentMode();
						if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
							// Resetting to 1 makes the next successful load replace the list
							// instead of appending to it.
							pageIndex = 1;
							loadBalanceLogData();
						} else if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
							// 上拉加载更多
							loadBalanceLogData();
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tvNavBack:
			onBackPressed();
			break;
		}
	}

}
