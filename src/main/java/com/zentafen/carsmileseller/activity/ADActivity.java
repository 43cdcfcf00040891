/*
 * Shows the picture whose URL arrives as the "imageUrl" extra, then after 1.5 seconds opens
 * LoginActivity and finishes itself, so back from the login never returns to this page.
 */
package com.zentafen.carsmileseller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;

/**
 * 广告页: shows the "imageUrl" picture for a moment, then goes on to the login.
 */
public class ADActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		ImageView ivAdvert = (ImageView) findViewById(R.id.ivAdvert);
		ImageLoaderUtil.getInstance().displayImage(getIntent().getStringExtra("imageUrl"), ivAdvert, false);

		// The delayed switch runs on the main thread's handler 1500 ms after onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ADActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}, 1500);
	}

	/**
	 * Left empty so the back key does nothing while the picture is shown.
	 */
	@Override
	public void onBackPressed() {
	}
}
