/*
 * Builds one full-screen welcome image page from its "drawableId" argument, with FIT_XY stretching
 * the image to fill the screen. Only the page marked "isLast" responds to a tap: it saves the
 * current version code, opens the login screen and finishes the hosting activity.
 */
package com.zentafen.carsmileseller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.common.BaseFragment;
import com.zentafen.carsmileseller.config.AppConfig;
import com.yobn.baselib.util.PreferencesUtils;

/**
 * 欢迎界面Frame
 * 
 * 
 */
public class WelFragment extends BaseFragment {
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = inflater.getContext();
		final ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Both arguments are read from getArguments without a null check, so a Bundle is required.
		int drawableId = getArguments().getInt("drawableId", 0);
		imageView.setImageResource(drawableId);
		boolean isLast = getArguments().getBoolean("isLast", false);
		if (isLast) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// AppConfig.versionCode is stored under the "version" key before the page
					// leaves.
					PreferencesUtils.putInt(AppConfig.context, "version", AppConfig.versionCode);
					// Finishing the host after starting login requires the inflater's context to
					// be an Activity for the cast below.
					Intent intent = new Intent(AppConfig.context, LoginActivity.class);
					startActivity(intent);
					((Activity) mContext).finish();
				}
			});
		}
		return imageView;
	}
}
