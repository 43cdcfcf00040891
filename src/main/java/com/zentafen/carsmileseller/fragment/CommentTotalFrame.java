/*
 * Shows one filtered list of the seller's comments, with pull-to-refresh at both ends, and lets
 * the seller reply to a comment. Each instance reads its filter from the "type" argument, maps it
 * to the server's level value and posts paged comment_list requests through HttpCache, keeping
 * pageIndex as the next page to ask for. A first-page result replaces the list and reports the
 * three comment totals to OnCommentDataListener; later pages append. After a successful reply,
 * every CommentTotalFrame held by the activity's fragment manager resets to page 1 and reloads.
 */
package com.zentafen.carsmileseller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.CommentAdapter;
import com.zentafen.carsmileseller.common.BaseFragment;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentTotalFrame extends BaseFragment
{
	
	/**
	 * The filter type is sent as level: TYPE_ALL sends "0", TYPE_BAD sends "1" and TYPE_UNREAD
	 * sends "6".
	 */
	public static final int TYPE_ALL=1;
	public static final int TYPE_BAD=2;
	public static final int TYPE_UNREAD=3;
	
	private Context mContext;
	
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView = null;
	/**
	 * This is the same list object the adapter was built with, so it is only cleared and filled in
	 * place, each time followed by notifyDataSetChanged.
	 */
	private LinkedList<Comment> mGoodsList = new LinkedList<Comment>();
	private CommentAdapter mAdapter;
	
	private HttpCache httpCache = new HttpCache(AppConfig.context);

	/**记录当前页号*/
	private int pageIndex = 1;
	/**
	 * Read once from the arguments when the view is first built.
	 */
	private int curType;
	/**
	 * 用于刷新各状态中评论的数目
	 */
	private OnCommentDataListener onCommentDataListener;

	public void setOnCommentDataListener(OnCommentDataListener onCommentDataListener) {
		this.onCommentDataListener = onCommentDataListener;
	}

	public static interface OnCommentDataListener{
		void setCommentCount(String all_count,String wait_reply_count,String bad_count);
	}
	/**
	 * The inflated view is kept across onCreateView calls, so the views, adapter and list are
	 * built, and the first load runs, only once per fragment instance.
	 */
	View layout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		if (layout == null)
		{
			layout = inflater.inflate(R.layout.frame_favo_goods, container, false);
			mContext = layout.getContext();
			
			// Needs arguments with an int under "type"; any value other than 1, 2 or 3 leaves
			// level out of the request.
			curType=getArguments().getInt("type");
			mLoadlingLinearLayout = (LinearLayout) layout.findViewById(R.id.app_loading);
			mLoadlingProgressBar = (ProgressBar) layout.findViewById(R.id.app_loading_pbar);
			mLoadingTextView = (TextView) layout.findViewById(R.id.app_loading_tip);

			mPullRefreshListView = (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);
			// BOTH enables pull-from-start, which restarts at page 1, and pull-from-end, which
			// asks for the page held in pageIndex.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
			{
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView)
				{
					String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// 更新刷新的时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					// Do work to refresh the list here.
					PullToRefreshBase.Mode mode = mPullRefreshListView.getCurrentMode();
					if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
						pageIndex=1;
						loadCommentData();
					} else if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
						loadCommentData();
					}

				}
			});
			mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
			{
				@Override
				public void onLastItemVisible()
				{
				}
			});

			mListView = mPullRefreshListView.getRefreshableView();
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

				}
			});
			mAdapter = new CommentAdapter(mContext, mGoodsList, CommentTotalFrame.this);
			mListView.setAdapter(mAdapter);

			//获取当前加载的评论列表
            loadCommentData();
		}
		// A kept view may still belong to the container it was added to before; it is detached
		// because Android refuses to add a view that already has a parent.
		ViewGroup parent = (ViewGroup) layout.getParent();
		if (parent != null) {
			parent.removeView(layout);
		}
		return layout;
	}
	
	/**
	 * 功能： 获取评论列表
	 */
	private void loadCommentData() {
		Map<String, String> paraMap = new HashMap<String, String>();
		String requestAction = "comment_list";
		paraMap.put("token", LocSession.userToken);

		if(curType==TYPE_ALL){
			paraMap.put("level", "0");
		}else
		if(curType==TYPE_BAD){
			paraMap.put("level", "1");
		}else
		if(curType==TYPE_UNREAD){
			paraMap.put("level", "6");
		}
		// Page numbers start at 1; after page 1 loads, pageIndex is 2, so the next bottom pull
		// requests page 2.
		paraMap.put("page", pageIndex + "");
		
		
		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + requestAction, paraMap);
		
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {

            @Override
            protected void onPreGet() {
                // The loading panel appears only for a first-page load into an empty list, so
                // pulling an already filled list does not cover it.
                if (pageIndex == 1 && mGoodsList.size() <= 0) {
                    mLoadlingLinearLayout.setVisibility(View.VISIBLE);
                    mLoadlingProgressBar.setVisibility(View.VISIBLE);
                    mLoadingTextView
                            .setText(R.string.app_loading);
                }

            }

            @Override
            protected void onPostGet(HttpResponse response,
                                     boolean requestFromCache) {

                // The spinner is hidden for every outcome, leaving only the panel's text.
                mLoadlingProgressBar.setVisibility(View.GONE);

                // 如果请求到了服务器的数据
                if (response != null) {
                    String content = response.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(content);

                        // A code of -1 is handled before success: LocSession.userQuitAction gets
                        // the server message and the method returns, so the list is left as it
                        // was.
                        if(jsonObject.getString("code").equals("-1")){
                            LocSession.userQuitAction(mContext,jsonObject.getString("msg"));
                            mPullRefreshListView.onRefreshComplete();
                            return;
                        }
                        if (jsonObject.getBoolean("success")) {

                            JSONObject resultObj = jsonObject.getJSONObject("result");
                            LinkedList<Comment> resultGoods = new LinkedList<Comment>();

                            JSONArray orderList = resultObj.getJSONArray("list");
                            resultGoods.addAll(Comment.getInfoList(orderList));
                            // An empty page 1 empties the list; an empty later page leaves it
                            // untouched. Neither advances pageIndex, so the next bottom pull asks
                            // for the same page again.
                            if (resultGoods.size() > 0) {// 当新获取的数据有值时，才添加到原集合中
                                if (pageIndex == 1) {// 如果当前时第一页的数据，那么原集合需要清空
                                    mGoodsList.clear();
                                }
                                mGoodsList.addAll(resultGoods);
                                if (pageIndex == 1) {//设置各状态中评论的数目
                                    // Totals are read only from a non-empty first page; a later
                                    // page or an empty result sends no totals to the listener.
                                    String all_count = resultObj.getString("all_count");
                                    String wait_reply_count = resultObj.getString("wait_reply_count");
                                    String bad_count = resultObj.getString("bad_count");
                                    if (onCommentDataListener != null){
                                        onCommentDataListener.setCommentCount(all_count, wait_reply_count, bad_count);
                                    }
                                }


                                mAdapter.notifyDataSetChanged();

                                mLoadlingLinearLayout.setVisibility(View.GONE);
                                // Advances only after rows were added; for example, if pages 1 and
                                // 2 each return rows, pageIndex becomes 3.
                                pageIndex++;
                            } else {// 没有更多的数据
                                if (pageIndex == 1) {
                                    mGoodsList.clear();
                                    mAdapter.notifyDataSetChanged();
                                    mLoadlingLinearLayout.setVisibility(View.VISIBLE);
                                    mLoadingTextView
                                            .setText(R.string.app_net_loading_none);
                                } else {
                                    AppConfig.alert(mContext.getString(R.string.app_loading_more));
                                }

                            }

                        } else {
                            // When success is false, the server message replaces the loading text.
                            mLoadingTextView.setText(jsonObject
                                    .getString("msg"));
                        }
                    } catch (JSONException e) {
                        mLoadingTextView.setText(R.string.app_loading_fail);
                    }
                } else {
                    mLoadingTextView.setText(R.string.app_loading_fail);
                }

                // Ends the pull animation on every path except the code -1 return, which ends it
                // itself.
                mPullRefreshListView.onRefreshComplete();
            }

        });
	}
    /*************回复评论****************/

	public void replyComment(int position,String replyContent){
		// position indexes mGoodsList as it is now, so it must point at a current row.
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("id", mGoodsList.get(position).getId());
		paraMap.put("reply", replyContent);
		
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.COMMENT_REPLY,paraMap);
		httpCache.httpPost
		(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				// Called before the progress dialog shows; the dialog is hidden again at the start
				// of onPostGet whatever the outcome.
				setEnableCancel(false);
				showProgressDialog();
			}

			@Override
			protected void onPostGet(HttpResponse response,
					boolean requestFromCache) {
				hideProgressDialog();
				if (response != null) {
					String content = response.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
					
						if(jsonObject.getString("code").equals("-1")){
							LocSession.userQuitAction(mContext,jsonObject.getString("msg"));
						}else
						if (jsonObject.getBoolean("success")) {
							AppConfig.alert(jsonObject.getString("msg"));
							//重新刷新数据
							List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
							for(int i=0;i<fragmentList.size();i++){
								Fragment fragmentItem=fragmentList.get(i);
								if(fragmentItem instanceof CommentTotalFrame){
									((CommentTotalFrame)fragmentItem).refreshData();
								}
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

	/**刷新数据*/
	private void refreshData(){
		// The list is cleared first and the adapter told, so the page 1 result replaces it, an
		// empty page leaves no row, and onPreGet shows the loading panel.
		pageIndex=1;
		mGoodsList.clear();
		mAdapter.notifyDataSetChanged();
		loadCommentData();
	}
}
