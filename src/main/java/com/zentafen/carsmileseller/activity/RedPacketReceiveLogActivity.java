/*
 * Lists who grabbed one red packet, whose id arrives as the "id" extra, and pages through the
 * HB_GRABS endpoint by posting token, id and page. initView enables pulling from both ends:
 * pulling from the start resets pageIndex to 1 and reloads, and pulling from the end asks for the
 * next page. loadLogData turns each result object into a string map. On a non-empty reply it
 * replaces the list for page 1 or appends otherwise, then advances pageIndex.
 */
package com.zentafen.carsmileseller.activity;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.RedPacketReceiveAdapter;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.JSONUtils;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RedPacketReceiveLogActivity extends BaseActivity
		implements View.OnClickListener {
	/**
	 * Page sent with the next request, advanced only after a reply that carries rows. For example,
	 * after two non-empty pages it is 3, so a pull from the end posts page=3; an empty reply
	 * leaves it at 3 and shows the loading-more alert.
	 */
	private int pageIndex = 1;
	private LinkedList<Map<String, String>> mMsgList = new LinkedList<Map<String, String>>();
	private RedPacketReceiveAdapter mAdapter = null;
	/**
	 * Red packet id read once in onCreate and posted with every page request; getStringExtra
	 * leaves it null when the extra is absent.
	 */
	private String hbId;

	private TextView tvNavBack;
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private PullToRefreshListView mPullRefreshListView;
	private HttpCache httpCache = new HttpCache(AppConfig.context);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hbId = getIntent().getStringExtra("id");

		setContentView(R.layout.activity_red_packet_log);
		initView();
		initVariable();
	}

	// 初始化变量
	private void initVariable() {
		ListView mListView = mPullRefreshListView.getRefreshableView();
		mAdapter = new RedPacketReceiveAdapter(this, mMsgList);
		mListView.setAdapter(mAdapter);
		loadLogData();
	}

	/*
	 * 获取抢红包记录数据
	 */
	private void loadLogData() {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("id", hbId);
		// Read when the request is built, so a refresh from the start has to reset pageIndex
		// before calling this method, as onRefresh does.
		paraMap.put("page", pageIndex + "");

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.HB_GRABS, paraMap);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				// Only an empty first page brings up the loading panel; later pages load
				// underneath the existing rows.
				if (pageIndex == 1 && mMsgList.size() <= 0) {
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_loading);
				}
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse,
					boolean isInCache) {
				mLoadlingProgressBar.setVisibility(View.GONE);
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();

					try {
						JSONObject jsonObject = new JSONObject(content);

						// A code of "-1" logs the user out with the server message, closes the pull
						// indicator and skips the rest.
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(
									RedPacketReceiveLogActivity.this,
									jsonObject.getString("msg"));
							mPullRefreshListView.onRefreshComplete();
							return;
						}
						if (jsonObject.getBoolean("success")) {
							LinkedList<Map<String, String>> msgs = new LinkedList<Map<String, String>>();
							// Each element of result becomes its own string-keyed map for
							// RedPacketReceiveAdapter; an element that is not an object throws
							// JSONException and the catch shows the load-failure tip.
							for (int i = 0; i < jsonObject
									.getJSONArray("result").length(); i++) {
								JSONObject jsonObjectItem = jsonObject
										.getJSONArray("result").getJSONObject(i);
								Map<String, String> itemMap = JSONUtils
										.parseKeyAndValueToMap(jsonObjectItem);
								msgs.add(itemMap);
							}

							if (msgs.size() > 0) {
								// Page 1 replaces the list only once it has rows, so a reset whose
								// reply is empty or fails keeps the old rows.
								if (pageIndex == 1) {
									mMsgList.clear();
								}
								mMsgList.addAll(msgs);
								mAdapter.notifyDataSetChanged();
								mLoadlingLinearLayout.setVisibility(View.GONE);
								pageIndex++;
							} else if (pageIndex == 1) {
								mLoadingTextView
										.setText(R.string.app_net_loading_none);
							} else {
								AppConfig
										.alert(getString(R.string.app_loading_more));
							}
						} else {
							mLoadingTextView.setText(jsonObject
									.getString("msg"));
						}
					} catch (JSONException e) {
						mLoadingTextView.setText(R.string.app_loading_fail);
					}
				} else {
					mLoadingTextView.setText(R.string.app_loading_fail);
				}
				// Stops the pull indicator for both directions on every path except the logout
				// return above.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	// 初始化视图组件
	private void initView() {
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("抢红包记录");
		tvNavBack.setOnClickListener(this);

		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH lets the user pull from the start to refresh and from the end to load more, and
		// getCurrentMode in onRefresh tells the two apart.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		/**
		 * 下拉刷新、上拉加载更多
		 */
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						PullToRefreshBase.Mode mode = mPullRefreshListView.getCurrentMode();
						if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
							pageIndex = 1;
							loadLogData();
						} else if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
							loadLogData();
						}
					}
				});
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvNavBack:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
}
