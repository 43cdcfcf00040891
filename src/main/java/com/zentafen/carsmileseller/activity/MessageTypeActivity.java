/*
 * Shows the signed-in user's messages in a swipe-menu list, and lets them open, mark read and
 * delete those messages on the server. onCreate wires the views and the adapter, then calls
 * loadMsgData once to fill mMsgList. mMsgList is the one list shared by the adapter and every
 * handler, and each later change edits it in place and then calls notifyDataSetChanged. Tapping a
 * row posts a read flag for an unread message and opens a screen chosen by the message type. The
 * adapter's del callback and the clear button both go through delMessage. Every request sends
 * LocSession.userToken, and a reply with code "-1" goes to LocSession.userQuitAction before any
 * other branch is checked.
 */
package com.zentafen.carsmileseller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.adapter.MessageTypeAdapter;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.Message;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.view.pullrefresh.PullToRefreshBase;
import com.yobn.baselib.view.pullrefresh.PullToRefreshSideslipListView;
import com.yobn.baselib.view.pullrefresh.SlideMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************
 * 类描述：消息类型
 ******************************************/
public class MessageTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,MessageTypeAdapter.TopListener {
    /**
     * Serves as both the back button and the screen title, which shows the "msgType" extra.
     */
    private TextView tvNavBack;
    /**
     * Relabelled "清除" below and used as the clear-all button.
     */
    private TextView tvNavFinish;

    /**
     * This layout, the tip text and the progress bar form a status panel over the list. It is
     * hidden only when a load returns messages; otherwise it stays visible with a text.
     */
    private LinearLayout mLoadlingLinearLayout;              //加载信息提示
    private TextView mLoadingTextView;                       //加载信息提示
    private ProgressBar mLoadlingProgressBar;                //加载进度

    private PullToRefreshSideslipListView mPullRefreshListView;
    private SlideMenuListView mListView;
    private MessageTypeAdapter mAdapter = null;
    /**
     * The code only changes this list in place (clear, addAll, remove) and then notifies the
     * adapter that received it in onCreate.
     */
    private List<Message> mMsgList = new ArrayList<>();
    /**
     * One HttpCache instance posts the load, read and delete requests alike.
     */
    private HttpCache httpCache = new HttpCache(AppConfig.context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_type);
        //返回按钮
        tvNavBack = (TextView) findViewById(R.id.tvNavBack);
        tvNavBack.setOnClickListener(this);
        String msgType = getIntent().getStringExtra("msgType");
        // A missing or empty extra falls back to the title "消息".
        if (TextUtils.isEmpty(msgType)) { msgType = "消息"; }
        tvNavBack.setText(msgType);
        //完成按钮
        tvNavFinish = (TextView) findViewById(R.id.tvNavFinish);
        tvNavFinish.setText("清除");
        tvNavFinish.setVisibility(View.VISIBLE);
        tvNavFinish.setOnClickListener(this);
        //初始化列表数据
        mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
        mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
        mLoadingTextView = (TextView)findViewById(R.id.app_loading_tip);
        mPullRefreshListView = (PullToRefreshSideslipListView) findViewById(R.id.pull_refresh_list_sideslip);
        // Pull gestures are disabled, so the list is loaded only by the single loadMsgData call at
        // the end of onCreate. The refresh listener below only sets the last-updated label.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SlideMenuListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SlideMenuListView> refreshView) {
                // Formats the current time with date and time shown, abbreviated, for the refresh
                // header label.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            }
        });
        // Add an end-of-list listener
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);
        // 滑动模式：右侧滑动
        mListView.initSlideMode(SlideMenuListView.MOD_RIGHT);
        mAdapter = new MessageTypeAdapter(this, mMsgList);
        // Row deletes from the adapter's swipe menu come back through del(position) on this
        // activity.
        mAdapter.setTopListener(this);
        mListView.setAdapter(mAdapter);
        //初始化数据
        loadMsgData();
    }

    /**
     * Posts the token to the message endpoint and replaces mMsgList with the result. The status
     * panel reports loading, empty, server error or failure.
     */
    private void loadMsgData() {
        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("token", LocSession.userToken);
        HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.GET_MESSAGE, paraMap);
        httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
            @Override
            protected void onPreGet() {
                // Before the request, the panel is shown with a spinner and the loading text.
                mLoadlingLinearLayout.setVisibility(View.VISIBLE);
                mLoadlingProgressBar.setVisibility(View.VISIBLE);
                mLoadingTextView.setText(R.string.app_loading);
            }

            @Override
            protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
                // The spinner is hidden on every reply, but the panel stays so the outcome text
                // can be read.
                mLoadlingProgressBar.setVisibility(View.GONE);
                if (null != httpResponse) {
                    String content = httpResponse.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // If "code" is missing, getString throws JSONException and the panel shows
                        // the load-failed text.
                        if (jsonObject.getString("code").equals("-1")) {
                            LocSession.userQuitAction(MessageTypeActivity.this, jsonObject.getString("msg"));
                        } else if (jsonObject.getBoolean("success")) {
                            // The list is cleared only on success, so an error reply keeps
                            // whatever was shown before. For example, 3 results hide the panel,
                            // while 0 results leave it showing the none text.
                            mMsgList.clear();
                            List<Message> resultMsg = Message.getInfoList(jsonObject.getJSONArray("result"));
                            mMsgList.addAll(resultMsg);
                            mAdapter.notifyDataSetChanged();
                            if (mMsgList.size()>0){
                                mLoadlingLinearLayout.setVisibility(View.GONE);
                            }else{
                                mLoadingTextView.setText(R.string.app_net_loading_none);
                            }
                        } else {
                            // The server's own "msg" text is shown in the panel.
                            mLoadingTextView.setText(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        mLoadingTextView.setText(R.string.app_loading_fail);
                    }
                } else {
                    mLoadingTextView.setText(R.string.app_loading_fail);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //如果是未读,则去设置已读
        if (mMsgList.get(position-1).getIs_read().equals("false")){
            // The read request runs on its own; navigation below does not wait for its reply.
            setMessageRead(position-1);
        }
        //1=余额明细、2=红包详情、100=网页链接
        Intent intent  = null;
        String type = mMsgList.get(position-1).getType();
        String value = mMsgList.get(position-1).getValue();
        // Type "1" opens the balance log and ignores value. Type "2" passes value as "hongbaoId",
        // and "100" passes it as "domainUrl". Types "3", "101" and any other leave intent null, so
        // the tap only marks the message read.
        if (type.equals("1")){
            intent = new Intent(getApplicationContext(), BalanceLogActivity.class);
            intent.putExtra("action", BalanceLogActivity.ACTION_BALANCE);
        } else if(type.equals("2")) {
            //跳转红包
            intent = new Intent(getApplicationContext(), RedPacketDetailActivity.class);
            intent.putExtra("hongbaoId", value);
        } else if(type.equals("3")) {

        } else if(type.equals("100")) {
            intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.putExtra("domainUrl", value);
        } else if(type.equals("101")) {

        }
        if (intent != null) {
            startActivity(intent);
        }
    }
    /**
     * 设置消息已读
     */
    private void setMessageRead(final int position){
        // The message object is held, so the reply updates this message even if the list changes
        // meanwhile. On failure only an alert is shown and the message stays unread, so a later
        // tap posts the read request again.
        final Message message = mMsgList.get(position);
        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("token", LocSession.userToken);
        paraMap.put("id", message.getId());
        HttpRequest  httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.SET_MESSAGE_READ, paraMap);
        httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
            @Override
            protected void onPreGet() { }

            @Override
            protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
                if (null != httpResponse) {
                    String content = httpResponse.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (jsonObject.getString("code").equals("-1")) {
                            LocSession.userQuitAction(MessageTypeActivity.this, jsonObject.getString("msg"));
                        } else if (jsonObject.getBoolean("success")) {
                            //更新本地数据
                            message.setIs_read("true");
                            // A successful read changes only the local flag and redraws the list;
                            // no reload is made.
                            mAdapter.notifyDataSetChanged();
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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvNavBack:
                //返回
                onBackPressed();
                break;
            case R.id.tvNavFinish:
                //清理掉所有信息
                if (mMsgList.size()>0){
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("确定要一键删除所有消息吗?你还可以侧滑单条消息进行单个删除呦!")
                            .setPositiveButton("取消", null )
                            .setNegativeButton("清除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Position -1 is never used as an index, because isClearMsg
                                    // makes delMessage skip the list lookup.
                                    delMessage(-1,true);
                                }
                            }).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void del(int position) {
        // Called by the adapter for a single swiped row; position is an mMsgList index here, not
        // list-view position.
        delMessage(position,false);
    }

    /**
     * 删除消息
     * @param position
     * @param isClearMsg
     */
    private void delMessage(final int position, final boolean isClearMsg){
        // Held by reference: another delete may shift the positions before this reply comes.
        final Message message = isClearMsg ? null : mMsgList.get(position);
        // The request sends id "0" when clearing all, otherwise the chosen message's id.
        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("token", LocSession.userToken);
        if (isClearMsg){
            paraMap.put("id", "0");
        }else {
            paraMap.put("id", message.getId());
        }
        HttpRequest  httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.MESSAGE_DELETE, paraMap);
        httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
            @Override
            protected void onPreGet() { }

            @Override
            protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
                if (null != httpResponse) {
                    String content = httpResponse.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (jsonObject.getString("code").equals("-1")) {
                            LocSession.userQuitAction(MessageTypeActivity.this, jsonObject.getString("msg"));
                        } else if (jsonObject.getBoolean("success")) {
                            //更新本地数据
                            if (isClearMsg){
                                // Clearing empties the local list. A single delete removes by
                                // object rather than by index, so earlier removals that shift
                                // positions do not remove the wrong message.
                                mMsgList.clear();
                            }else {
                                mMsgList.remove(message);
                            }
                            mAdapter.notifyDataSetChanged();
                            // When the list becomes empty, the panel returns with no spinner and
                            // the none text, matching the state after an empty load.
                            if (mMsgList.size()<=0){
                                mLoadlingLinearLayout.setVisibility(View.VISIBLE);
                                mLoadlingProgressBar.setVisibility(View.GONE);
                                mLoadingTextView.setText(R.string.app_net_loading_none);
                            }
                        }
                    } catch (JSONException e) {
                        // A failed or unparsable reply only alerts, and the local list is left
                        // unchanged.
                        AppConfig.alert(R.string.app_loading_fail);
                    }
                } else {
                    AppConfig.alert(R.string.app_loading_fail);
                }
            }
        });
    }
}
