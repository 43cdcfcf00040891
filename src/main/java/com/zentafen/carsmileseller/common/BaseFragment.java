/*
 * Gives fragments the same single reusable progress dialog as the base activity. The dialog is
 * built on the activity stored in onAttach, so showProgressDialog relies on the fragment being
 * attached first. The dialog is dismissed when the fragment is destroyed.
 */
package com.zentafen.carsmileseller.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	private ProgressDialog mPdDialog;
	private boolean isEnableCancel = true;
	private Activity mActivity;

	public boolean isEnableCancel() {
		return isEnableCancel;
	}

	public void setEnableCancel(boolean isEnableCancel) {
		this.isEnableCancel = isEnableCancel;
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored so the dialog can be built on the hosting activity instead of the fragment.
		this.mActivity = activity;
		super.onAttach(activity);
	}

	public void showProgressDialog() {
		showProgressDialog("请稍候...");
	}

	public void showProgressDialog(String msg) {
		try {
			// As in the activity version, the message and cancel flag apply only when the dialog
			// is first built.
			if (mPdDialog == null) {
				mPdDialog = new ProgressDialog(mActivity);
				mPdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mPdDialog.setMessage(" " + msg);
				mPdDialog.setCancelable(this.isEnableCancel);
			}
			mPdDialog.show();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void hideProgressDialog() {
		if (mPdDialog != null) {
			mPdDialog.dismiss();
			// A null reference lets the next show rebuild the dialog.
			mPdDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		hideProgressDialog();
		super.onDestroy();
	}

}
