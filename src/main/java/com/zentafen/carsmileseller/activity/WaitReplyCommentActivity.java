/*
 * Shows a paged list of comments fetched with level "6" in a pull-to-refresh list and lets a
 * caller post a reply to one row. onCreate wires the list, adapter and refresh listener, then
 * calls loadCommentData for the first page. pageIndex is the shared paging state: a pull from the
 * top resets it to 1, and each page that brings rows appends them and advances it, so a pull from
 * the end asks for the next page. mGoodsList is the adapter's backing list, so it is only changed
 * in place and each change is followed by notifyDataSetChanged. replyComment posts a reply for one
 * row and updates that row's Comment when the server accepts it.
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
import com.zentafen.carsmileseller.adapter.CommentAdapter;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.Comment;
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

public class WaitReplyCommentActivity extends BaseActivity implements View.OnClickListener{
	private TextView tvNavBack;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView = null;
	/**
	 * Backing list passed to CommentAdapter in onCreate; it is never replaced, only cleared and
	 * refilled, so the adapter always sees the same object.
	 */
	private LinkedList<Comment> mGoodsList = new LinkedList<>();
	private CommentAdapter mAdapter;
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	/**
	 * Next page to request, starting at 1; after two pages with rows it is 3, so the next pull
	 * from the end asks for page 3.
	 */
	private int pageIndex = 1;
	/**
	 * Optional; while it is null the counts read from page 1 are dropped.
	 */
	private OnCommentDataListener onCommentDataListener;
	private LinearLayout mLoadlingLinearLayout;;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	
	public void setOnCommentDataListener(OnCommentDataListener onCommentDataListener){
		this.onCommentDataListener = onCommentDataListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_favo_goods);
		findViewById(R.id.ilayNav).setVisibility(View.VISIBLE);
		tvNavBack = (TextView)findViewById(R.id.tvNavBack);
		tvNavBack.setOnClickListener(this);
		tvNavBack.setText("待回复评价");
		
		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH allows pulling from either end; the refresh callback tells the two apart by the
		// current mode.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								WaitReplyCommentActivity.this, System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						PullToRefreshBase.Mode mode = mPullRefreshListView.getCurrentMode();
						// A pull from the start reloads page 1, but the old rows stay on screen
						// until the answer arrives and replaces them.
						if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
							pageIndex = 1;
							loadCommentData();
						} else if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
							// A pull from the end leaves pageIndex alone, because it already
							// points at the next page not yet fetched.
							loadCommentData();
						}
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				AppConfig.alert(""+position);
			}
		});
		mAdapter = new CommentAdapter(this, mGoodsList, null);
		mListView.setAdapter(mAdapter);
		// First load with pageIndex 1 and an empty list, which is the case that shows the full
		// loading panel.
		loadCommentData();
	}
	
	/**
	 * Posts token, level and pageIndex, then handles the answer in the listener; the callback
	 * reads pageIndex as it is when the answer arrives, not as it was sent.
	 */
	private void loadCommentData() {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("level", "6");
		paraMap.put("page", pageIndex + "");
		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.COMMENT_LIST_SHOP,
				paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {

			@Override
			protected void onPreGet() {
				// Only a first-page load into an empty list shows the full panel; refreshes and
				// next pages keep the current rows visible.
				if (pageIndex == 1 && mGoodsList.size() <= 0) {
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_loading);
				}
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				// The spinner is hidden on every answer, while the panel itself stays as it was
				// unless a branch below changes it.
				mLoadlingProgressBar.setVisibility(View.GONE);
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// A code of "-1" hands the server message to LocSession.userQuitAction and
						// ends the refresh at once, skipping the success check.
						if(jsonObject.getString("code").equals("-1")){
							LocSession.userQuitAction(WaitReplyCommentActivity.this,jsonObject.getString("msg"));
							mPullRefreshListView.onRefreshComplete();
							return;
						}
						if (jsonObject.getBoolean("success")) {
							JSONObject resultObj = jsonObject
									.getJSONObject("result");
							LinkedList<Comment> recards = new LinkedList<>();
							recards.addAll(Comment.getInfoList(resultObj
									.getJSONArray("list")));
							// An empty list means different things by page: on page 1 there are no
							// comments at all, on a later page the end was reached.
							if (recards.size() > 0) {
								// Clearing only after new rows are in hand keeps the old list on
								// screen for the whole reload.
								if (pageIndex == 1)
									mGoodsList.clear();
								mGoodsList.addAll(recards);
								if (pageIndex==1) {
									// Counts are read only with page 1; a missing key throws
									// JSONException, which is caught below and shows the failure
									// text even though the rows were already added.
									String allCount = resultObj.getString("all_count");
									String waitReplyCount = resultObj.getString("wait_reply_count");
									String badCount = resultObj.getString("bad_count");
									if (onCommentDataListener!=null) {
										onCommentDataListener.setCommentCount(allCount,waitReplyCount,badCount);
									}
								}
								mAdapter.notifyDataSetChanged();
								mLoadlingLinearLayout.setVisibility(View.GONE);
								// Advanced only after a page with rows, so an empty later page is
								// asked for again with the same number next time.
								pageIndex++;
							} else {
								if (pageIndex == 1) {
									// Nothing is left to reply to: the rows shown before go.
									mGoodsList.clear();
									mAdapter.notifyDataSetChanged();
									mLoadlingLinearLayout.setVisibility(View.VISIBLE);
									mLoadingTextView.setText(R.string.app_net_loading_none);
								} else {
									// Later empty page: only a toast appears, the rows stay and
									// pageIndex does not change.
									AppConfig
											.alert(getString(R.string.app_loading_more));
								}
							}
						} else {
							// success false: the server message is shown in the loading text
							// instead of rows.
							mLoadingTextView.setText(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						mLoadingTextView.setText(R.string.app_loading_fail);
					}
				} else {
					mLoadingTextView.setText(R.string.app_loading_fail);
				}
				// Reached on every path except the "-1" return, which calls it itself, so the pull
				// indicator stops after every answer.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * position indexes mGoodsList and must be in range, or get throws IndexOutOfBoundsException.
	 * Sends the Comment's id with the reply text; on success only that Comment's reply is set
	 * locally and the list is not reloaded.
	 */
	public void replyComment(final int position,final String replyContent){
		// Held by reference: a reload may change the list before the answer comes.
		final Comment comment = mGoodsList.get(position);
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("id", comment.getId());
		paraMap.put("reply", replyContent);
		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.COMMENT_REPLY,
				paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {

			@Override
			protected void onPreGet() {
				setEnableCancel(false);
				showProgressDialog();
			}

			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				// Hidden first, so the dialog closes on success, server error, bad JSON and no
				// response alike.
				hideProgressDialog();
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						if(jsonObject.getString("code").equals("-1")){
							LocSession.userQuitAction(WaitReplyCommentActivity.this,jsonObject.getString("msg"));
						}else if (jsonObject.getBoolean("success")) {
							AppConfig.alert(jsonObject.getString("msg"));
							// Changes the same object the adapter's list holds, so
							// notifyDataSetChanged is enough to show the reply.
							comment.setReply(replyContent);
							mAdapter.notifyDataSetChanged();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvNavBack:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Receives the total, waiting-for-reply and bad counts as the strings the server sent, once
	 * for each page-1 load that brings rows.
	 */
	public interface OnCommentDataListener{
		void setCommentCount(String allCount,String waitReplyCount,String badCount);
	}
}
