/*
 * Shows the "more" tab: about, feedback, dial-the-contact and clear-cache rows. The view is
 * inflated once and reused. initView styles the nav bar and reads the cache size once. The cache
 * label's text doubles as the flag onClick checks to decide whether there is anything to clear.
 */
package com.zentafen.carsmileseller.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.activity.AboutUsActivity;
import com.zentafen.carsmileseller.activity.SuggestionActivity;
import com.zentafen.carsmileseller.common.BaseFragment;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.LocSession;
import com.yobn.baselib.util.DataCleanManagerUtil;

/**
 * 我的更多界面
 */
public class MoreFrame extends BaseFragment implements View.OnClickListener {
	private Context mContext;
	private TextView tvNavBack;
	private LinearLayout layAboutUs,layCheckUpdate;
	private LinearLayout layJoin;
	private LinearLayout laySuggest;
	private TextView tvCacheSize;
	/**
	 * Cached root view, inflated only on the first onCreateView call and detached from its old
	 * parent before each reuse.
	 */
	View layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (layout == null) {
			layout = inflater.inflate(R.layout.frame_more, container, false);
			mContext = layout.getContext();
			this.initView();
		}

		ViewGroup parent = (ViewGroup) layout.getParent();
		if (parent != null) {
			parent.removeView(layout);
		}

		return layout;
	}

	private void initView() {
		layout.findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView) layout.findViewById(R.id.tvNavBack);
		// Removes any compound drawables from the nav text, since this is a top-level tab.
		tvNavBack.setCompoundDrawables(null, null, null, null);
		tvNavBack.setText("更多");
		tvNavBack.setTextColor(getResources().getColor(R.color.titleFont4White));
		layout.findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);
		
		layCheckUpdate = (LinearLayout) layout.findViewById(R.id.layCheckUpdate);
		layCheckUpdate.setOnClickListener(this);
		
		laySuggest = (LinearLayout) layout.findViewById(R.id.laySuggest);
		laySuggest.setOnClickListener(this);
		
		layAboutUs = (LinearLayout) layout.findViewById(R.id.layAboutUs);
		layAboutUs.setOnClickListener(this);

		layJoin = (LinearLayout) layout.findViewById(R.id.layJoin);
		layJoin.setOnClickListener(this);

		tvCacheSize = (TextView) layout.findViewById(R.id.tvCacheSize);
		// The size is read once, at creation. The label stays empty when the result is empty or
		// "0k", and any exception is only printed, which also leaves it empty.
		try {
			String cacheSizeStr = DataCleanManagerUtil
					.getTotalCacheSize(mContext);
			if (!TextUtils.isEmpty(cacheSizeStr)
					&& !cacheSizeStr.equals("0k")) {
				tvCacheSize.setText(cacheSizeStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layAboutUs: // 关于我们
			Intent intent = new Intent(mContext, AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.layJoin: // 联系我们
			// Dialing needs both loaded user info and a non-empty contact mobile. ACTION_DIAL
			// opens the dialer with "tel:" plus the number filled in, without placing the call.
			if (LocSession.userInfo != null) {
				String telPhone = LocSession.userInfo.getContact_mobile();
				if (!TextUtils.isEmpty(telPhone)) {
					Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + telPhone));
					startActivity(dialIntent);
				} else {
					AppConfig.alert("您还没有设置联系电话");
				}
			} else {
				AppConfig.alert("您还没有登录");
			}
			break;

		case R.id.laySuggest: // 意见建议
			Intent intentSuggestion = new Intent(mContext,
					SuggestionActivity.class);
			startActivity(intentSuggestion);
			break;
		case R.id.layCheckUpdate: // 清除缓存
			// An empty label means there is nothing to clear. After clearing, the label is
			// blanked, so a second tap reports no cache until the view is rebuilt and the size is
			// read again.
			if(TextUtils.isEmpty(tvCacheSize.getText().toString())){
				AppConfig.alert("没有缓存,不需要清除");
			}else{
				AppConfig.alert("缓存清除成功");
				DataCleanManagerUtil.clearAllCache(mContext);
				tvCacheSize.setText("");
			}
			break;

		default:
			break;
		}
	}

}
