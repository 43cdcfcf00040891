/*
 * Supplies every screen that extends it with one reusable spinner progress dialog and makes it
 * close itself when the app-wide exit broadcast arrives. onCreate registers a receiver for that
 * action, and onDestroy dismisses any open dialog and then unregisters the receiver, so each
 * registration is paired within one lifecycle. getResources resets the configuration to defaults
 * on every read, so values such as font scale revert to their default.
 */
package com.zentafen.carsmileseller.common;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zentafen.carsmileseller.config.Constant;

public class BaseActivity extends FragmentActivity {

	private ProgressDialog mPdDialog;
	/**
	 * Read only when a dialog is first built, so set it before calling showProgressDialog.
	 */
	private boolean isEnableCancel = true;

	public boolean isEnableCancel() {
		return isEnableCancel;
	}

	public void setEnableCancel(boolean isEnableCancel) {
		this.isEnableCancel = isEnableCancel;
	}

	public void showProgressDialog() {
		showProgressDialog("请稍候...");
	}

	public void showProgressDialog(String msg) {
		try {
			// The dialog is built once and then reused, so its message and cancel flag are fixed
			// at creation. A later call with a different message shows the old text until
			// hideProgressDialog clears the dialog.
			if (mPdDialog == null) {
				mPdDialog = new ProgressDialog(this);
				mPdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mPdDialog.setMessage(" " + msg);
				mPdDialog.setCancelable(this.isEnableCancel);
			}
			mPdDialog.show();
		} catch (Exception e) {
			// Any failure while building or showing the dialog is printed, not thrown, so callers
			// continue with no dialog.
			System.out.println(e);
		}
	}

	public void hideProgressDialog() {
		if (mPdDialog != null) {
			mPdDialog.dismiss();
			// Clearing the reference makes the next show build a fresh dialog with the current
			// message and cancel flag.
			mPdDialog = null;
		}
	}

	private MyBroadCastReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		receiver = new MyBroadCastReceiver();
		// 实例化过滤器并设置要过滤的广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.BROADCAST_ACTIVITY_EXIT_ALL);
		// 注册广播
		registerReceiver(receiver, filter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals(Constant.BROADCAST_ACTIVITY_EXIT_ALL)) {
				// Every live subclass instance receives the same broadcast, so all open screens
				// finish together.
				finish();
			}
		}
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		if (receiver != null) {
			// Unregistering here matches the registration in onCreate.
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

}
