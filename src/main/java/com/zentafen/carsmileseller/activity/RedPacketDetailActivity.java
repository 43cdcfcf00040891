/*
 * Shows the details of one red packet, fetched from the server by the id in the launching intent,
 * under a header bar whose background grows more opaque as the content scrolls up. onCreate checks
 * the id and session token, then builds the views through initView and loadViewForCode and creates
 * the phone selection dialog. It then calls loadDate, whose response callback fills the header,
 * the shop section and the shared phoneList. The dialog, its item listener and onClick all read
 * that same phoneList, which is rebuilt on every load. A receiver registered at the end of
 * onCreate reloads the data when a state-change or publish broadcast arrives, and onDestroy
 * unregisters it.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.dialog.SingleSelectListDialog;
import com.zentafen.carsmileseller.entity.RedPacket;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.util.DensityUtil;
import com.yobn.baselib.util.StringUtils;
import com.yobn.baselib.view.pulltozoom.PullToZoomScrollViewEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**   
 *	功能说明：红包详细
 */
public class RedPacketDetailActivity extends BaseActivity implements View.OnClickListener {

	/** 头部背景色最小alpha值 */
	public static final int ALPHA_START = 100;
	/** 头部背景色最大alpha值  */
	public static final int ALPHA_END = 255;
	
	/** 透明度管理 */
	private ColorDrawable bgDrawable;

	/** 列表父容器 */
	private PullToZoomScrollViewEx scrollView;
	
	/** 标题 */
	private RelativeLayout layNavMain;
	private TextView tvNavBack;
	private TextView tvNavFinish;
	private TextView tvNavShare;
	private Drawable drawableNavBack;
	private Drawable drawableNavFinish;
	private Drawable drawableNavShare;
	
	/** 红包 */
	private ImageView ivUserPic;
	private View tvTop;
	private RelativeLayout layRedPacket;
	private ImageView ivRedUseBG;
	private LinearLayout layAdvert;
	private ImageView ivAdvert;

	private TextView tvName;
	private TextView tvGreet;
	private TextView tvPrice;
	
	/** 店铺详情*/
	private LinearLayout layShopsDetail;
	private TextView tvShopName;
	private TextView tvShopAddress;

	/** 拨打电话 */
	private LinearLayout layCallTel;
	
	/** 缓存 */ 
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	
	/** 单项选择按钮列表 */
	private SingleSelectListDialog singleSelectDialog = null;
	
	/** 电话列表 */
	private List<String> phoneList = new ArrayList<String>();
	
	/** 广播 */
	private MyBroadCast myBroadCast;
	
	/** 数据 */
	private String hbId;
	/**
	 * Stays null until the first successful response, so the settings button does nothing before
	 * data has loaded.
	 */
	private RedPacket redPacket;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取传入信息
		hbId = getIntent().getStringExtra("hongbaoId");
		// A missing or empty id ends the activity before any layout is set, and the return keeps
		// initView from looking up views that were never inflated.
		if(TextUtils.isEmpty(hbId)){
			finish();
			return;
		}
		// 判断登陆状态
		if(LocSession.userToken == null){ finish(); return; }
		// The token is known to be non-null from here on, which loadDate relies on because it
		// sends the token with every request.
		setContentView(R.layout.activity_shop_detail);
		
		initView();
		// These lines must follow initView, because it is initView that assigns layRedPacket,
		// tvTop and ivRedUseBG.
		layRedPacket.setBackgroundColor(this.getResources().getColor(R.color.white));
		tvTop.setBackgroundColor(this.getResources().getColor(R.color.titleBack));
		ivRedUseBG.setImageResource(R.drawable.bg_redpacket);
		
		// The dialog is given phoneList while the list is still empty; the list is filled and
		// pushed into the dialog by the response handler in loadDate.
		singleSelectDialog = new SingleSelectListDialog(this,R.style.progress_dialog, phoneList, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 判断是否点击了取消
				if (position != phoneList.size() - 1) {
					// Only entries before the last one dial, since the last entry is the appended
					// cancel item; with both numbers present the list is [mobile, phone, cancel],
					// so positions 0 and 1 dial and 2 does nothing.
					String telPhone = phoneList.get(position);
					if (!TextUtils.isEmpty(telPhone)) {
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still has to place the call.
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telPhone));
						startActivity(dialIntent);
					}
				}
			}
		});
		
		// The first load starts before the receiver exists; later loads come only from
		// MyBroadCast.
		loadDate();
		// 注册广播
		myBroadCast = new MyBroadCast();
		// Both actions lead to the same reload in MyBroadCast.onReceive.
		IntentFilter intentFilter = new IntentFilter("broadcast_set_hb_state_success");
		intentFilter.addAction("broadcast_publish_hb_success");
		registerReceiver(myBroadCast, intentFilter);
	}

	/**
	 * 功能说明：加载数据
	 */
	private void loadDate(){
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("id", hbId);
		// Posts the token and red packet id; the same request is repeated on every reload.
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.HB_DETAIL, paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {

			@Override
			@SuppressLint("UseSparseArrays")
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				// 加载完毕
				if (httpResponse != null) {
					// 成功获取
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// 判断登录状态
						if (jsonObject.getString("code").equals("-1")) {
							// A code of "-1" is handled before the success flag is read, by
							// passing the server message to LocSession.userQuitAction.
							LocSession.userQuitAction(RedPacketDetailActivity.this, jsonObject.getString("msg"));
						} else if (jsonObject.getBoolean("success")) {
							// 对结果进行处理
							redPacket = RedPacket.getInfo(jsonObject.getJSONObject("result"));
							// Without an image url a bundled default picture is shown, so a reused
							// view never keeps an old image.
							if(!TextUtils.isEmpty(redPacket.getImg_url())){
								ImageLoaderUtil.getInstance().displayImage(redPacket.getImg_url(), ivUserPic, true);
							}else{
								ivUserPic.setImageDrawable(RedPacketDetailActivity.this.getResources().getDrawable(R.drawable.img_user_pic_default));
							}
							// The advert container is hidden entirely when no advert url is
							// present.
							if(!TextUtils.isEmpty(redPacket.getAdvert_img_url())){
								layAdvert.setVisibility(View.VISIBLE);
								ImageLoaderUtil.getInstance().displayImage(redPacket.getAdvert_img_url(), ivAdvert, false);
							}else{
								layAdvert.setVisibility(View.GONE);
							}
							tvName.setText(redPacket.getName());
							tvGreet.setText(redPacket.getGreetings());
							// The claimed count is total minus left; with total "10" and left "3"
							// the text reads 已领7/10个, and the total is printed from the raw
							// string.
							int leftCount = Integer.valueOf(StringUtils.emptyStrToZero(redPacket.getLeft_count()));
							int totalCount = Integer.valueOf(StringUtils.emptyStrToZero(redPacket.getTotal_count()));
							tvPrice.setText("已领" + (totalCount - leftCount) + "/" + redPacket.getTotal_count() + "个");
							
							// The shop name line reuses the red packet's name field, the same
							// value shown in tvName.
							tvShopName.setText(redPacket.getName());
							tvShopAddress.setText(redPacket.getAddress());
							// 电话列表
							phoneList.clear();
							// The list is cleared first, so a reload does not append the same
							// numbers twice.
							if(!TextUtils.isEmpty(redPacket.getMobile())){
								phoneList.add(redPacket.getMobile());
							}
							if(!TextUtils.isEmpty(redPacket.getPhone())){
								phoneList.add(redPacket.getPhone());
							}
							// The cancel entry is added only when at least one number exists, so
							// with no numbers the list stays empty and onClick never opens the
							// dialog.
							if(phoneList.size() > 0){
								phoneList.add("取消");
							}
							// The dialog receives the rebuilt list after every load.
							singleSelectDialog.refreshData(phoneList);
						} else {
							// 返回有错误，提示用户
							AppConfig.alert(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						// 数据错误，提示用户
						AppConfig.alert(R.string.app_loading_fail);
					}
				} else {
					// 加载失败，提示用户
					AppConfig.alert(R.string.app_loading_fail);
				}
			}

			@Override
			protected void onPreGet() {

			}
		});
	}
	
	/**
	 * 功能说明：设置主页头部 描   述：绑定控件和事件
	 */
	private void initView() {
		layNavMain = (RelativeLayout) findViewById(R.id.layNavMain);
		// This transparent background is replaced a few lines later by bgDrawable.
		layNavMain.setBackgroundResource(R.color.transparent);		
		
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		drawableNavBack = getResources().getDrawable(R.drawable.iv_back);
		if (drawableNavBack != null) {
			drawableNavBack.setBounds(0, 0, drawableNavBack.getMinimumWidth(), drawableNavBack.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawableNavBack, null, null, null);
		}
		tvNavBack.setText("红包详情");
		tvNavBack.setOnClickListener(this);
		
		tvNavFinish = (TextView) findViewById(R.id.tvNavFinish);
		drawableNavFinish = getResources().getDrawable(R.drawable.iconfont_set_white);
		if (drawableNavFinish != null) {
			// Both nav icons are drawn as a 24dp square regardless of the drawable's own size.
			drawableNavFinish.setBounds(0, 0, DensityUtil.dip2px(this, 24.0f), DensityUtil.dip2px(this, 24.0f));
			tvNavFinish.setCompoundDrawables(null, null, drawableNavFinish, null);
		}
		tvNavFinish.setVisibility(View.VISIBLE);
		tvNavFinish.setOnClickListener(this);
		
		tvNavShare = (TextView) findViewById(R.id.tvNavShare);
		drawableNavShare = getResources().getDrawable(R.drawable.iconfont_hg_receive_log);
		if (drawableNavShare != null) {
			drawableNavShare.setBounds(0, 0, DensityUtil.dip2px(this, 24.0f), DensityUtil.dip2px(this, 24.0f));
			tvNavShare.setCompoundDrawables(null, null, drawableNavShare, null);
		}
		tvNavShare.setVisibility(View.VISIBLE);
		tvNavShare.setOnClickListener(this);
		
		// 设置透明度
		bgDrawable = new ColorDrawable(getResources().getColor(R.color.titleBack));
		// The header starts at alpha 100 out of 255, so it is partly see-through before any
		// scroll.
		bgDrawable.setAlpha(ALPHA_START);
		layNavMain.setBackgroundDrawable(bgDrawable);
		
		// Must run before scrollView is used below and before the findViewById calls at the end,
		// because it assigns scrollView and attaches the header and content layouts that hold
		// those views.
		loadViewForCode();
		
		// 获取屏幕高度
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Captured as final so the global layout listener below can compare it with the scroll
		// view's height.
		final int mScreenHeight = displayMetrics.heightPixels;
		
		// Parallax and zoom are switched off, so the scroll view only scrolls and reports
		// positions to the title listener.
		scrollView.setParallax(false);
		scrollView.setHideHeader(false);
		scrollView.setZoomEnabled(false);
		 // 标题样式变化
        scrollView.setOnChangeTitleListener(new PullToZoomScrollViewEx.OnChangeTitleListener() {
            /**
             * 滚动样式的变化
             * @param distance            滚动滑动主键点和顶部的距离
             * @param scrollY            伸缩的距离
             * @param isHideHeader        主英的header标题栏是否显示了
             * @param parentY            header和mRootContainer的距离
             * @param mHeaderContainer    header和mRootContainer */
            @Override
            public void onScroll(int distance, float scrollY, boolean isHideHeader, int parentY, FrameLayout mHeaderContainer) {
            	// 获得HeaderView	
                RelativeLayout layRedPacket = (RelativeLayout)mHeaderContainer.findViewById(R.id.layRedPacket);
                // 获取头部总距离(view的下标到页面顶部的距离：距离底部高度 - view高度)
                int distanceBottom = layRedPacket.getBottom() - layRedPacket.getHeight(); 
                // 视图距离：距离底部高度 - view高度 - 距离顶部高度
                int trueDistance = distanceBottom - layNavMain.getBottom();
                // 滑动距离y ：距离底部高度 - view高度 - 距离顶部高度-滑动距离y
                float scrollHeight = distanceBottom - parentY- layNavMain.getBottom();
                // scrollHeight is how far the red packet layout still sits below the nav bar; it
                // equals trueDistance when parentY is 0 and shrinks as the content scrolls up.
                if(scrollHeight > 0){
                	// With no scroll the header stays at the minimum alpha; otherwise alpha rises
                	// linearly, e.g. trueDistance 400 and scrollHeight 100 give 155*300/400 = 116
                	// in integer arithmetic, so 216 is set.
                	if(scrollHeight >= trueDistance){
                		setActionBarAlpha(ALPHA_START);
                	}else{
                		// 获取alpha值
                		int alpha = (ALPHA_END - ALPHA_START) * ((trueDistance - (int)scrollHeight))/trueDistance;
                		setActionBarAlpha(ALPHA_START + alpha);
                	}
                }else if(scrollHeight < 0){
                	// Once the layout has passed under the nav bar the header is fully opaque and
                	// its background becomes the plain color resource; a scrollHeight of exactly 0
                	// leaves the header unchanged.
                	setActionBarAlpha(ALPHA_END);
                	layNavMain.setBackgroundResource(R.color.titleBack);
                }
            }

			private void setViewAttr(boolean isChangeTitle) {
				if (isChangeTitle) {
					drawableNavBack = getResources().getDrawable(R.drawable.ic_launcher);
				} else {
					drawableNavBack = getResources().getDrawable(R.drawable.iv_back);
				}
				if (drawableNavBack != null) {
					drawableNavBack.setBounds(0, 0, drawableNavBack.getMinimumWidth(), drawableNavBack.getMinimumHeight());
					tvNavBack.setCompoundDrawables(drawableNavBack, null, null, null);
				}
			}
            
            // 设置透明度
            public void setActionBarAlpha(int alpha) {
            	// The one shared bgDrawable is changed and set again, so every call overwrites the
            	// alpha chosen by the previous scroll event.
            	bgDrawable.setAlpha(alpha);
            	layNavMain.setBackgroundDrawable(bgDrawable);
            }
        });

        scrollView.setOnScrollRefresh(new PullToZoomScrollViewEx.OnScrollRefresh() {
            @Override
            public void OnPullToRefresh() {
                AppConfig.alert("刷新");
            }
        });
        
        // 根据手机高度设置图片高度
        ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
		// Waits for layout so that the scroll view's real height is known before sizing the advert
		// image.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// 获取根部占用高度
				int rootViewHight = scrollView.getHeight();
				// 判断屏幕是否还有剩余高度
				if (mScreenHeight - rootViewHight > 0) {
					// 获取广告图片
					ImageView ivImage = (ImageView) scrollView.getRootView().findViewById(R.id.ivAdvert);
					// Gives the advert image the screen height left over, minus 68 pixels; e.g. a
					// screen of 1920 and a scroll view of 1500 give 352.
					int setHeight = mScreenHeight - rootViewHight-68;
					
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, setHeight);
					ivImage.setLayoutParams(layoutParams);
				}
				// Removed after the first call, so the advert height is set only once per
				// activity.
				scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		
		// These lookups succeed only because loadViewForCode has already attached the header and
		// content layouts to the window.
		ivUserPic = (ImageView)findViewById(R.id.ivUserPic);
		tvTop = findViewById(R.id.tvTop);
		layRedPacket = (RelativeLayout)findViewById(R.id.layRedPacket);
		ivRedUseBG = (ImageView)findViewById(R.id.ivRedUseBG);
		layAdvert = (LinearLayout)findViewById(R.id.layAdvert);
		ivAdvert = (ImageView)findViewById(R.id.ivAdvert);
		tvName = (TextView)findViewById(R.id.tvName);
		tvGreet = (TextView)findViewById(R.id.tvGreet);
		tvPrice = (TextView)findViewById(R.id.tvPrice);
		
		tvShopName = (TextView)findViewById(R.id.tvShopName);
		tvShopAddress = (TextView)findViewById(R.id.tvShopAddress);
		layShopsDetail = (LinearLayout)findViewById(R.id.layShopsDetail);		
		layShopsDetail.setOnClickListener(this);
		
		layCallTel = (LinearLayout) findViewById(R.id.layCallTel);
		layCallTel.setOnClickListener(this);
	}
	
	/**
	 * 功能说明：纯代码构造 描   述：
	 */
	private void loadViewForCode() {
		// The header and the zoom area are two separate inflations of the same layout, so they do
		// not share view instances.
		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
		// 头部
		View headView = LayoutInflater.from(RedPacketDetailActivity.this).inflate(R.layout.activity_redpacket_detail_header_zoom, null, false);
		// 缩放区域
		View zoomView = LayoutInflater.from(RedPacketDetailActivity.this).inflate(R.layout.activity_redpacket_detail_header_zoom, null, false);
		// 内容
		View contentView = LayoutInflater.from(RedPacketDetailActivity.this).inflate(R.layout.activity_redpacket_detail_content, null, false);
		// set
		scrollView.setHeaderView(headView);
		scrollView.setZoomView(zoomView);
		scrollView.setScrollContentView(contentView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layCallTel:// 拨打电话
			// 判断集合长度
			if (phoneList.size() > 0) {
				// dialog展示
				if (singleSelectDialog.isShowing()) {
					// The same button opens the phone list dialog and closes it again if it is
					// already showing.
					singleSelectDialog.dismiss();
				} else {
					singleSelectDialog.show();
				}
				// 获取数据
				String telPhone = (String) layCallTel.getTag();
				if (!TextUtils.isEmpty(telPhone)) {
					// 直接拨打电话
					Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telPhone));
					startActivity(dialIntent);
				}
			}
			break;
		case R.id.tvNavBack:
			onBackPressed();
			break;
		case R.id.tvNavFinish:
			// The current id is written into the loaded red packet before it is passed to the
			// settings screen as an extra.
			if(redPacket != null){
				Intent intentRedPacketSet = new Intent(RedPacketDetailActivity.this,RedPacketSetActivity.class);
				redPacket.setId(hbId);
				intentRedPacketSet.putExtra("redPacket", redPacket);
				startActivity(intentRedPacketSet);
			}
			break;
		case R.id.tvNavShare:
			// The receive log screen gets only the id and loads its own data.
			Intent intentRedPacketReceive = new Intent(RedPacketDetailActivity.this, RedPacketReceiveLogActivity.class);
			intentRedPacketReceive.putExtra("id", hbId);
			startActivity(intentRedPacketReceive);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// 注销广播
		if (myBroadCast != null) {
			// myBroadCast is still null when onCreate finished early, so this check avoids
			// unregistering a receiver that was never registered.
			unregisterReceiver(myBroadCast);
		}
		super.onDestroy();
	}
	
	/**
	 * 广播接收器
	 */
	class MyBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Either action reloads the details, so changes made on the settings or publish
				// screens show up here.
				if(intent.getAction().equals("broadcast_set_hb_state_success") || intent.getAction().equals("broadcast_publish_hb_success")){
					loadDate();
				}
			}
		}
		
	}
}
