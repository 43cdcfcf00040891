/*
 * Shows the about screen: a white navigation bar whose back label doubles as the title, a line
 * with the app name and version, and two clickable rows. initView points every clickable view at
 * this activity, and onClick routes by view id to go back, open WebActivity or hand a fixed phone
 * number to the dialer.
 */
package com.zentafen.carsmileseller.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{

	private TextView tvNavBack, tvAppinfo;
	private LinearLayout layAboutUs, layJoin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
		initView();
		
	}

	private void initView(){
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("关于我们");
		tvNavBack.setOnClickListener(this);
		tvNavBack.setTextColor(getResources().getColor(R.color.titleFont4White));
		// setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
		// to its minimum size before the arrow is attached on the left.
		Drawable drawableLeft = this.getResources().getDrawable(R.drawable.iv_back_black);
		if (drawableLeft != null) {
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
					drawableLeft.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawableLeft, null, null, null);
		}
		
		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);
		
		layAboutUs = (LinearLayout) findViewById(R.id.layAboutUs);
		layAboutUs.setOnClickListener(this);
		layJoin = (LinearLayout) findViewById(R.id.layJoin);
		layJoin.setOnClickListener(this);
		
		tvAppinfo = (TextView) findViewById(R.id.tvAppinfo);
		// The version text is the app name, a literal "V" and AppConfig.versionName, so a
		// versionName of 2.1 appears as the name followed by V2.1.
		tvAppinfo.setText(getString(R.string.app_name) + "V" + AppConfig.versionName);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tvNavBack:
			onBackPressed();
			break;
		case R.id.layAboutUs:
			intent = new Intent(this, WebActivity.class);
			startActivity(intent);
			break;
		case R.id.layJoin:
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			intent = new Intent(Intent.ACTION_DIAL,  
					Uri.parse("tel:000000000000"));  
			startActivity(intent);  
			break;
		default:
			break;
		}
	}
}
