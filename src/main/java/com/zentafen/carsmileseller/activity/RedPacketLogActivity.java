/*
 * Shows the seller's red packet list, fetched from the HB_LIST endpoint with the session token,
 * and opens RedPacketDetailActivity for a tapped row. onCreate builds the views, binds the adapter
 * to mMsgList and starts the first load. It then registers MyBroadCast so that either red-packet
 * broadcast clears the list and reloads from page one. loadLogData's listener drives the loading
 * panel: it shows the panel before a first-page fetch into an empty list, hides it once rows
 * arrive, and otherwise leaves it up with a tip for empty, failed or rejected replies.
 */
package com.zentafen.carsmileseller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.RedPacketLogAdapter;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.RedPacket;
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

public final class RedPacketLogActivity extends BaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Page counter that starts at 1 and grows by one only after a successful reply that carries
	 * rows; setting it back to 1 makes the next non-empty reply replace the list instead of
	 * appending to it.
	 */
	private int pageIndex = 1;
	/**
	 * The adapter is given this same list instance in initVariable, so each change here is
	 * followed by notifyDataSetChanged.
	 */
	private LinkedList<RedPacket> mMsgList = new LinkedList<RedPacket>();
	private RedPacketLogAdapter mAdapter = null;

	private TextView tvNavBack;
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private PullToRefreshListView mPullRefreshListView;
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	private MyBroadCast myBroadCast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_red_packet_log);
		initView();
		// initVariable must run after initView because it reads mPullRefreshListView, which
		// initView looks up.
		initVariable();

		myBroadCast = new MyBroadCast();
		IntentFilter intentFilter = new IntentFilter(
				"broadcast_set_hb_state_success");
		intentFilter.addAction("broadcast_publish_hb_success");
		registerReceiver(myBroadCast, intentFilter);
	}

	// 初始化变量
	private void initVariable() {
		ListView mListView = mPullRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
		mAdapter = new RedPacketLogAdapter(this, mMsgList);
		mListView.setAdapter(mAdapter);
		loadLogData();
	}

	/*
	 * 获取红包数据
	 */
	private void loadLogData() {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.HB_LIST, paraMap);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				// The panel is raised only when nothing is on screen, so a reload over existing
				// rows does not cover them.
				if (pageIndex == 1 && mMsgList.size() <= 0) {
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_loading);
				}
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse,
					boolean isInCache) {
				// The progress bar is hidden for every outcome, but the panel stays up unless rows
				// arrive, which keeps the tip text visible.
				mLoadlingProgressBar.setVisibility(View.GONE);
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();

					try {
						JSONObject jsonObject = new JSONObject(content);

						// A missing code or success key makes getString or getBoolean throw
						// JSONException, which the catch below turns into the load-failure tip. On
						// code "-1" the session quit action runs and the method returns before
						// onRefreshComplete.
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(RedPacketLogActivity.this,
									jsonObject.getString("msg"));
							return;
						}
						if (jsonObject.getBoolean("success")) {
							LinkedList<RedPacket> msgs = new LinkedList<RedPacket>();
							msgs.addAll(RedPacket.getInfoList(jsonObject
									.getJSONArray("result")));
							if (msgs.size() > 0) {
								// Old rows are dropped only once a first-page reply actually has
								// rows, so an empty or failed reply keeps the previous list on
								// screen.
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
				// Ends any pull indicator whether the reply succeeded, failed or came back empty.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	// 初始化视图组件
	private void initView() {
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("红包总数");
		tvNavBack.setOnClickListener(this);

		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Mode DISABLED turns off both pull directions, so the listener below only takes effect if
		// the mode is changed.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(RedPacketLogActivity.this,
				RedPacketDetailActivity.class);
		// The list position runs one ahead of mMsgList, so position 1 maps to index 0; the detail
		// screen receives the id under the hongbaoId key.
		intent.putExtra("hongbaoId", mMsgList.get(position - 1).getId());
		startActivity(intent);
	}

	/**
	 * 注销广播
	 * */
	@Override
	protected void onDestroy() {
		if (myBroadCast != null) {
			// Unregistered before super.onDestroy so that no further broadcast reaches this
			// activity once it is gone.
			unregisterReceiver(myBroadCast);
		}
		super.onDestroy();
	}

	/**
	 * 广播接收
	 */
	class MyBroadCast extends BroadcastReceiver {
		/**
		 * Reacts only to the two actions named in the IntentFilter built in onCreate and ignores
		 * any other action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			if (intent.getAction().equals(
					"broadcast_set_hb_state_success")
					|| intent.getAction().equals(
							"broadcast_publish_hb_success")) {
				// 重新加载数据
				pageIndex = 1;
				// Clearing first, with the adapter told, makes onPreGet see an empty first page and
				// show the loading panel again.
				mMsgList.clear();
				mAdapter.notifyDataSetChanged();
				loadLogData();
			}
		}
	}
}
