/*
 * Shows the seller's goods in a pull-to-refresh list that loads one page at a time from the
 * server. onCreate binds the views, attaches a GoodsListAdapter to the shared mMsgList and loads
 * the first page. A pull from the top resets pageIndex to 1 and reloads; a pull from the bottom
 * requests pageIndex as it stands. Each response replaces the list on page 1, adds to it on later
 * pages, or shows a status text in the loading overlay. pageIndex moves on only after a page that
 * returned items.
 */
package com.zentafen.carsmileseller.activity;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.GoodsListAdapter;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.Goods;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 套餐列表
 *
 */
public final class GoodsListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The next page to request, starting at 1. It rises only after a page with items, so a failed
	 * or empty load asks for the same page on the next pull.
	 */
	private int pageIndex = 1;
	/**
	 * The same list instance is handed to the adapter, so it is edited in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<Goods> mMsgList = new ArrayList<Goods>();
	private  GoodsListAdapter mAdapter = null;

	private HttpCache httpCache = new HttpCache(AppConfig.context);
	private TextView tvNavBack;
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private PullToRefreshListView mPullRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_red_packet_log);
		
		initView();
		initVariable();
	}

	private void initVariable(){
		ListView mListView = mPullRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
		
		mAdapter = new GoodsListAdapter(this, mMsgList);
		mListView.setAdapter(mAdapter);
		
		loadLogData();
	}
	
	private void initView(){
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("套餐");
		tvNavBack.setOnClickListener(this);
		
		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH allows pulling from either end; onRefresh tells the two apart by the current mode.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				PullToRefreshBase.Mode mode = mPullRefreshListView.getCurrentMode();
				if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
					// Resetting to 1 makes the next successful response with items clear the old
					// rows before adding. If that response comes back empty or fails, the old rows
					// stay.
					pageIndex = 1;
					loadLogData();
				} else if(mode == PullToRefreshBase.Mode.PULL_FROM_END){
					loadLogData();
				}
			}
		});
	}
	
    /**
     * 加载套餐
     */
    private void loadLogData() {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("token", LocSession.userToken);
        paraMap.put("page",pageIndex+"");
        HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.GET_GOODS_LIST, paraMap);
        httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
            @Override
            protected void onPreGet() {
                // The full loading overlay appears only for a first page while nothing is listed
                // yet, so pulls over an existing list rely on the pull header alone.
                if (pageIndex == 1 && mMsgList.size() <= 0) {
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_loading);;
                }
            }

            @Override
            protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
            	mLoadlingProgressBar.setVisibility(View.GONE);
                if (httpResponse != null) {
                    String content = httpResponse.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The pull is completed before returning, so the refresh header does not
                        // stay in its refreshing state.
                        if (jsonObject.getString("code").equals("-1")) {
                            LocSession.userQuitAction(GoodsListActivity.this, jsonObject.getString("msg"));
                            mPullRefreshListView.onRefreshComplete();
                            return;
                        }
                        if (jsonObject.getBoolean("success")) {
                        	LinkedList<Goods> msgs = new LinkedList<Goods>();
                            msgs.addAll(Goods.getInfoList(jsonObject.getJSONArray("result")));
                            // Example: page 1 with 10 items replaces the list and sets pageIndex
                            // to 2. A later bottom pull that gets 10 more adds them and moves to
                            // 3, while one that gets 0 only shows the no-more-data alert.
                            if (msgs.size() > 0) {
                                if (pageIndex == 1) {
                                    mMsgList.clear();
                                }
                                mMsgList.addAll(msgs);
                                mAdapter.notifyDataSetChanged();
                                mLoadlingLinearLayout.setVisibility(View.GONE);
                                pageIndex++;
                            } else {
                            	// An empty first page writes the no-data text into the overlay,
                            	// which onPreGet made visible because the list was empty.
                            	if (pageIndex == 1) {
	                                mLoadingTextView.setText(R.string.app_net_loading_none);
								} else {
									AppConfig.alert(getString(R.string.app_loading_more));
								}
                            }
                        } else {
                        	mLoadingTextView.setText(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                    	mLoadingTextView.setText(R.string.app_loading_fail);
                    }
                } else {
                	mLoadingTextView.setText(R.string.app_loading_fail);
                }
                // Each handled path ends the pull here, whether data arrived or not.
                mPullRefreshListView.onRefreshComplete();
            }
        });
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvNavBack:{
				// The title view doubles as a back button.
				onBackPressed();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
 
}
