/*
 * Builds the seller's "mine" tab: a header with shop name, avatar, balance and two income figures,
 * plus a six-cell grid of counts that open order, comment, red-packet and package screens. On
 * every resume, showOrHideView checks the session token. With no token it shows placeholders and
 * zero counts; with one, loadData posts the token and fills the header and grid from the response.
 * Grid cells are maps in mList, shared with MineAdapter and always rebuilt in titles/imgs order,
 * so grid positions 0–5 match the onItemClick switch. A receiver registered on first view creation
 * reruns the same refresh when an order-verified broadcast arrives.
 */
package com.zentafen.carsmileseller.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.activity.AllCommentActivity;
import com.zentafen.carsmileseller.activity.BalanceLogActivity;
import com.zentafen.carsmileseller.activity.GoodsListActivity;
import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.activity.MessageTypeActivity;
import com.zentafen.carsmileseller.activity.MyAccountActivity;
import com.zentafen.carsmileseller.activity.OrderListActivity;
import com.zentafen.carsmileseller.activity.RedPacketLogActivity;
import com.zentafen.carsmileseller.activity.WaitReplyCommentActivity;
import com.zentafen.carsmileseller.adapter.MineAdapter;
import com.zentafen.carsmileseller.common.BaseFragment;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.User;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;
import com.zentafen.carsmileseller.widget.NoScrollGridView;
import com.tencent.android.tpush.XGPushManager;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.PreferencesUtils;
import com.yobn.baselib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的首页
 */
public class MineFrame extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Cached root view; it is inflated only on the first onCreateView, so the views, adapter and
	 * receiver are set up once per fragment instance.
	 */
	private View layout;
	private Context mContext;
	private TextView tvNavBack;
	private RelativeLayout laySet;

	private TextView tvBalance;
	private TextView tvUserName; // 店铺名
	private ImageView ivUserPic;
	private TextView tvFavor;
	private TextView tvComment;

	private LinearLayout layUserMore;
	private NoScrollGridView gvMine;
	/**
	 * Backing list shared with MineAdapter; after any refresh it holds exactly six maps keyed
	 * "count", "title" and "imgUrl", and notifyDataSetChanged must follow each rebuild.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private MineAdapter mAdapter;
	private String mUserUpdatedImg = null;
	private MyBroadCast myBroadCast;
	private FrameLayout layMsgCount;
	private TextView tvMsgCount;
	private RelativeLayout layRight;
	private LinearLayout layFavor, layBalance, layComment;
	/**
	 * Built at field initialisation with AppConfig.context, so it does not depend on the fragment
	 * being attached.
	 */
	private HttpCache httpCache = new HttpCache(AppConfig.context);

	/**
	 * Parallel to imgs: index i gives the title and icon of grid cell i, and onItemClick's case
	 * numbers assume this same order.
	 */
	String[] titles = new String[] { "待付款订单", "待验证订单", "评价总数", "待回复评价", "发放红包",
			"套餐管理" };

	/**
	 * Drawable resource ids; they are stored in the cell maps as decimal strings under "imgUrl".
	 */
	int imgs[] = new int[] { R.drawable.img_order_state_wait_pay,
			R.drawable.img_order_state_wait_verify,
			R.drawable.img_comment_count, R.drawable.img_order_state_wait_reply,
			R.drawable.img_red_packet_count, R.drawable.img_goods_list };

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume means a login or logout done in another screen shows up on
		// return.
		this.showOrHideView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Later calls skip this block and hand back the same view, keeping listeners and the
		// registered receiver.
		if (layout == null) {
			layout = inflater.inflate(R.layout.frame_mine, container, false);
			mContext = layout.getContext();
			tvNavBack = (TextView) layout.findViewById(R.id.tvNavBack);
			tvNavBack.setText("我的");
			// 消息按钮
			layRight = (RelativeLayout) layout.findViewById(R.id.layRight);
			layRight.setOnClickListener(this);

			// 设置按钮
			laySet = (RelativeLayout) layout.findViewById(R.id.laySet);
			laySet.setOnClickListener(this);
			layMsgCount = (FrameLayout) layout.findViewById(R.id.layMsgCount);
			tvMsgCount = (TextView) layout.findViewById(R.id.tvMsgCount);
			layUserMore = (LinearLayout) layout.findViewById(R.id.layUserMore);
			layUserMore.setOnClickListener(this);
			tvBalance = (TextView) layout.findViewById(R.id.tvBalance);
			layFavor = (LinearLayout) layout.findViewById(R.id.layFavor);
			layFavor.setOnClickListener(this);
			tvFavor = (TextView) layout.findViewById(R.id.tvFavor);
			layBalance = (LinearLayout) layout.findViewById(R.id.layBalance);
			layBalance.setOnClickListener(this);
			tvUserName = (TextView) layout.findViewById(R.id.tvUserName);
			ivUserPic = (ImageView) layout.findViewById(R.id.ivUserPic);
			ivUserPic.setOnClickListener(this);
			layComment = (LinearLayout) layout.findViewById(R.id.layComment);
			layComment.setOnClickListener(this);
			tvComment = (TextView) layout.findViewById(R.id.tvComment);

			gvMine = (NoScrollGridView) layout.findViewById(R.id.gvMine);
			gvMine.setOnItemClickListener(this);

			mAdapter = new MineAdapter(mContext, mList);
			gvMine.setAdapter(mAdapter);

			myBroadCast = new MyBroadCast();
			// Registered with the inflated view's context; onDestroy unregisters it from that same
			// mContext.
			IntentFilter intentFilter = new IntentFilter(
					"broadcast_verify_order_success");
			// 注册广播
			mContext.registerReceiver(myBroadCast, intentFilter);
		}

		// A view can have only one parent, so the cached layout is detached from its previous
		// container; otherwise adding it again would throw IllegalStateException.
		ViewGroup parent = (ViewGroup) layout.getParent();
		if (parent != null) {
			parent.removeView(layout);
		}

		return layout;
	}

	private void showOrHideView() {
		// A null or empty token counts as logged out. Any other token always goes to the server,
		// and the server decides whether it is still valid.
		if (TextUtils.isEmpty(LocSession.userToken)) {
			tvUserName.setText("你还没有登录~");
			tvBalance.setText("");
			tvBalance.setVisibility(View.GONE);
			tvComment.setVisibility(View.GONE);
			tvFavor.setVisibility(View.GONE);
			ivUserPic.setImageResource(R.drawable.img_user_pic_default);

			mList.clear();
			// Fills all six cells with count "0"; for example, i = 4 gives title titles[4] and
			// imgUrl set to the text of imgs[4].
			for (int i = 0; i < 6; i++) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("count", "0");
				item.put("title", titles[i]);
				item.put("imgUrl", imgs[i] + "");
				mList.add(item);
			}
			mAdapter.notifyDataSetChanged();

			// The logged-out state is broadcast too, so receivers of this action refresh as well.
			mContext.sendBroadcast(new Intent(
					"broadcast_refresh_userinfo"));
		} else {
			this.loadData();
		}
	}

	private void loadData() {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.SHOP_CENTER, paraMap);
		// onPreGet and onPostGet update views directly, so the response is assumed to arrive while
		// this fragment's views exist.
		this.httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				tvBalance.setText("正在加载...");
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse,
					boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();

					try {
						JSONObject jsonObject = new JSONObject(content);

						// "code" is read before "success". If the key is missing, getString throws
						// JSONException and the catch shows the load-failure alert.
						if (jsonObject.getString("code").equals("-1")) {
							// token过期
							LocSession.userQuitAction(mContext,
									jsonObject.getString("msg"));
						} else if (jsonObject.getBoolean("success")) {

							User userInfo = User.getInfo(jsonObject
									.getJSONObject("result"));
							// onClick checks this session field, not the token, to decide whether
							// to send the user to login.
							LocSession.userInfo = userInfo;

							tvUserName.setText(userInfo.getName());
							tvBalance.setText(StringUtils
									.subZeroAndDot(userInfo.getAmount()));
							tvComment.setText(StringUtils.subZeroAndDot(userInfo.getTotal_income()));
							tvFavor.setText(StringUtils.subZeroAndDot(userInfo.getToday_income()));
							tvBalance.setVisibility(View.VISIBLE);
							tvComment.setVisibility(View.VISIBLE);
							tvFavor.setVisibility(View.VISIBLE);

							// The list is rebuilt in titles order. Cells 2 and 5 always get count
							// "0" here, and the others take their counts from the user info.
							mList.clear();

							Map<String, String> item = new HashMap<String, String>();
							item.put("count", userInfo.getWait_pay_count());
							item.put("title", titles[0]);
							item.put("imgUrl", imgs[0] + "");
							mList.add(item);

							Map<String, String> item1 = new HashMap<String, String>();
							item1.put("count", userInfo.getWait_validate_count());
							item1.put("title", titles[1]);
							item1.put("imgUrl", imgs[1] + "");
							mList.add(item1);

							Map<String, String> item2 = new HashMap<String, String>();
							item2.put("count", "0");
							item2.put("title", titles[2]);
							item2.put("imgUrl", imgs[2] + "");
							mList.add(item2);

							Map<String, String> item3 = new HashMap<String, String>();
							item3.put("count", userInfo.getWait_reply_count());
							item3.put("title", titles[3]);
							item3.put("imgUrl", imgs[3] + "");
							mList.add(item3);

							Map<String, String> item4 = new HashMap<String, String>();
							item4.put("count", userInfo.getHb_count());
							item4.put("title", titles[4]);
							item4.put("imgUrl", imgs[4] + "");
							mList.add(item4);

							Map<String, String> item5 = new HashMap<String, String>();
							item5.put("count", "0");
							item5.put("title", titles[5]);
							item5.put("imgUrl", imgs[5] + "");
							mList.add(item5);

							mAdapter.notifyDataSetChanged();

							// The badge is hidden when the value passed through emptyStrToZero
							// equals "0"; otherwise the raw unread count is shown.
							if (StringUtils.emptyStrToZero(
									userInfo.getUnread_msg_count()).equals("0")) {
								layMsgCount.setVisibility(View.GONE);
							} else {
								layMsgCount.setVisibility(View.VISIBLE);
								tvMsgCount.setText(userInfo
										.getUnread_msg_count());
							}

							// 如果有图片
							if (!TextUtils.isEmpty(userInfo.getImg_url())) {
								ImageLoaderUtil.getInstance().displayImage(
										userInfo.getImg_url(), ivUserPic, true);
							} else {
								// 无图片
								ivUserPic.setImageDrawable(mContext.getResources()
										.getDrawable(
												R.drawable.img_user_pic_default));
							}

							// 用户信息已更新，发广播通知
							mContext.sendBroadcast(new Intent(
									"broadcast_refresh_userinfo"));

						} else {
							AppConfig.alert(jsonObject.getString("msg"));

							// The token is cleared before calling showOrHideView, so that call
							// takes the logged-out branch instead of starting another request.
							LocSession.userToken = "";
							LocSession.userInfo = null;
							// 保存用户凭证
							PreferencesUtils.putString(mContext,
									mContext.getString(R.string.uCredentials),
									LocSession.userToken);

							// 销毁当前的推送服务
							XGPushManager.unregisterPush(AppConfig.context);
							AppConfig.xgToken = "";
							showOrHideView();
						}
					} catch (JSONException e) {
						// Malformed JSON or a missing key ends here, and the header keeps whatever
						// loadData or onPreGet last wrote.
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
		// Any header tap goes to login, tagged with "from" = "mine", until user info has loaded;
		// only after that does the tapped view id choose a screen.
		if (LocSession.userInfo == null) {
			Intent intentLogin = new Intent(mContext, LoginActivity.class);
			intentLogin.putExtra("from", "mine");
			startActivity(intentLogin);
		} else {
			switch (v.getId()) {
			case R.id.layRight: // 消息
				Intent intentMessage = new Intent(mContext,
						MessageTypeActivity.class);
				startActivity(intentMessage);
				break;
			case R.id.laySet: // 账号设置
				Intent intentAccount = new Intent(mContext,
						MyAccountActivity.class);
				startActivity(intentAccount);
				break;
			case R.id.layFavor: // 今日收益
				Intent intentIncomeTodayLog = new Intent(mContext,
						BalanceLogActivity.class);
				// The three header panels all open BalanceLogActivity and differ only by the
				// "action" extra: ACTION_SMILE here, ACTION_BALANCE and ACTION_POINT below.
				intentIncomeTodayLog.putExtra("action",
						BalanceLogActivity.ACTION_SMILE);
				startActivity(intentIncomeTodayLog);
				break;
			case R.id.layBalance: // 可用余额
				Intent intentBalanceLog = new Intent(mContext,
						BalanceLogActivity.class);
				intentBalanceLog.putExtra("action",
						BalanceLogActivity.ACTION_BALANCE);
				startActivity(intentBalanceLog);
				break;
			case R.id.layComment: // 累计收益
				Intent intentIncomTotalLog = new Intent(mContext,
						BalanceLogActivity.class);
				intentIncomTotalLog.putExtra("action",
						BalanceLogActivity.ACTION_POINT);
				startActivity(intentIncomTotalLog);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Unlike onClick, grid taps do not check the login state.
		switch (position) {
		case 0: // 待付款订单
		case 1: // 待验证订单
			Intent intentOrderList = new Intent(mContext, OrderListActivity.class);
			// Position 0 sends order type "1" and position 1 sends "2"; the default "1" is always
			// overwritten by one of the two branches.
			String orderState = "1";
			if (position == 0) {
				orderState = "1";
			} else if (position == 1) {
				orderState = "2";
			}
			intentOrderList.putExtra("type", orderState);
			startActivity(intentOrderList);
			break;
		case 2: // 评价总数
			Intent intentAllComment = new Intent(mContext,
					AllCommentActivity.class);
			// The comment list is opened with a fixed "curId" of "1" and the shop action.
			intentAllComment.putExtra("curId", "1");
			intentAllComment.putExtra("action", AllCommentActivity.ACTION_SHOP);
			startActivity(intentAllComment);
			break;
		case 3: // 待回复评价
			Intent intentWaitReply = new Intent(mContext,
					WaitReplyCommentActivity.class);
			startActivity(intentWaitReply);
			break;
		case 4: // 发放红包
			Intent intentRedPacket = new Intent(mContext,
					RedPacketLogActivity.class);
			startActivity(intentRedPacket);
			break;
		case 5: // 套餐管理
			Intent intentGoods = new Intent(mContext, GoodsListActivity.class);
			startActivity(intentGoods);
			break;
		}
	}

	/*
	 * 订单验证成功后刷新界面的广播
	 */
	class MyBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is ignored; only the order-verified action reruns the full refresh.
			if (null == intent)
				return;
			if (intent.getAction().equals("broadcast_verify_order_success")) {
				showOrHideView();
			}
		}

	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered only if onCreateView created it, and it uses the same
		// context it was registered with.
		if (myBroadCast != null)
			mContext.unregisterReceiver(myBroadCast);
		super.onDestroy();
	}

}
