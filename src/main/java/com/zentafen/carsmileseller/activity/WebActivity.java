/*
 * Hosts a WebView that opens the URL passed as the "domainUrl" extra, or Constant.ROMATE_RELE_URL
 * when none is given, and offers a JavaScriptEntity to pages as "dbmall". A TimerTask armed in
 * onPageStarted and cancelled in onPageFinished serves as a load timeout: if it fires first, it
 * posts message 1 to mHandler, which on the main thread swaps the loading panel for the reload
 * panel when the page is incomplete. distoryTask is the single place that disarms the timer, used
 * by page finish, timeout and onDestroy. The reload button loads curUrl again, and back walks the
 * WebView history before leaving.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.entity.JavaScriptEntity;

import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends BaseActivity implements View.OnClickListener{
	private TextView tvNavBack;
	private LinearLayout layLoading,layReLoad;
	private TextView tvLoaded;
	private WebView wvBrowse;
	protected String curUrl;
	protected String domainUrl;
	private Button btnResfrsh;
	/**
	 * Pending timeout task; null means none is armed, which onPageStarted checks before building a
	 * new one.
	 */
	private TimerTask tt;
	// 超时时间 60秒
	private long timeout =60 * 1000;
	private Timer mTimer;
	
	/**
	 * Cancelling the task first sets its isGoOn flag, so a run already due does nothing; then the
	 * Timer is stopped and both fields are nulled so the next onPageStarted arms a fresh timeout.
	 * tt is nulled only when mTimer was non-null.
	 */
	protected void distoryTask() {
		if (null != tt) {
			tt.cancel();
		}
		if (null != mTimer) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			tt = null;
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView)findViewById(R.id.tvNavBack);
		tvNavBack.setOnClickListener(this);
		tvNavBack.setTextColor(getResources().getColor(R.color.titleFont4White));
		Drawable drawable = getResources().getDrawable(R.drawable.iv_back_black);
		if (drawable!=null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawable, null, null, null);
		}
		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);
		layReLoad = (LinearLayout)findViewById(R.id.layReLoad);
		layLoading = (LinearLayout)findViewById(R.id.layLoading);
		btnResfrsh = (Button)findViewById(R.id.btnResfrsh);
		btnResfrsh.setOnClickListener(this);
		tvLoaded = (TextView)findViewById(R.id.tvLoaded);
		wvBrowse = (WebView)findViewById(R.id.wvBrowse);
		wvBrowse.setHorizontalScrollBarEnabled(false); //水平不显示
		wvBrowse.setHorizontalScrollbarOverlay(false); //不使用水平叠加模式
		wvBrowse.setVerticalScrollBarEnabled(false); //垂直不显示
		wvBrowse.setVerticalScrollbarOverlay(false); //不使用垂直叠加模式
		wvBrowse.setScrollbarFadingEnabled(false);
		
		WebSettings setting = wvBrowse.getSettings();
		setting.setSavePassword(false); //不储存密码
		setting.setSupportZoom(true);   //支持缩放
		setting.setBuiltInZoomControls(true); //可以手势缩放
		setting.setDisplayZoomControls(false); //不显示缩放按钮
		setting.setUseWideViewPort(true); //调整到适合webview大小
		setting.setLoadWithOverviewMode(true); //缩放至屏幕的大小
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存
		setting.setAllowFileAccess(false);
		setting.setAppCacheEnabled(true);
		setting.setAllowUniversalAccessFromFileURLs(false);
		
		setting.setJavaScriptEnabled(true);
		wvBrowse.addJavascriptInterface(new JavaScriptEntity(this), "dbmall");
		setting.setDomStorageEnabled(true);
		setting.setDatabaseEnabled(true); 
		setting.setGeolocationEnabled(true);//启用地理定位
		// Private app directory handed to WebView for the geolocation database.
		String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath(); 
		setting.setGeolocationDatabasePath(dir);//设置定位的数据库路径
		wvBrowse.setWebViewClient(new WebViewClient(){
			
			// Set false by onReceivedError and read by onPageFinished to show the reload panel,
			// then reset to true for the next load.
			private boolean success = true;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the backend's own pages open here, where they can reach "dbmall"; others go to the browser.
				if (url.startsWith(Constant.ROMATE_NAME)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No app on the phone opens this link.
					}
				}
				// true in both branches, so the WebView never follows a link by itself; matching
				// URLs are loaded again through view.loadUrl.
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
						// With success false, onPageFinished shows the reload panel instead of
						// leaving the cleared view blank.
						success = false;
						wvBrowse.stopLoading();
						wvBrowse.clearView();
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A second page start while a task is pending reuses it, so the timeout is not
				// restarted by redirects.
				if(tt == null){
					layLoading.setVisibility(View.VISIBLE);
					layReLoad.setVisibility(View.GONE);
					tt = new TimerTask() {
						protected boolean isGoOn = true;
						@Override
						public void run() {
							if(isGoOn){
								Message m = new Message();
								m.what = 1;
								// run executes on the Timer's thread, and views may only be
								// touched on the main thread, so the check is posted to mHandler.
								mHandler.sendMessage(m);
								// onPageFinished may set mTimer to null on the main thread meanwhile, so it is read once.
								Timer timer = mTimer;
								if (timer != null) {
									timer.cancel();
									timer.purge();
								}
							}
						}
						
						@Override
						public boolean cancel() {
							isGoOn = false;
							return super.cancel();
						}
					};
				}
				// An existing mTimer means the task is already scheduled; java.util.Timer throws
				// IllegalStateException if the same TimerTask is scheduled twice.
				if (null == mTimer) {
					mTimer = new Timer();
					mTimer.schedule(tt, timeout);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// The timeout is disarmed before the panels change, so a finished page cannot
				// later be flagged as timed out.
				distoryTask();
				layLoading.setVisibility(View.GONE);
				if(!success){
					layReLoad.setVisibility(View.VISIBLE);
					success = true;
				}
			}
			
		});
		wvBrowse.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100 and is shown as a percentage in the loading panel.
				tvLoaded.setText(newProgress+"%");
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (tvNavBack!=null) {
					if (!TextUtils.isEmpty(title)) {
						// The page title replaces the back button's text; an empty title keeps the
						// previous text.
						tvNavBack.setText(title.trim());
					}
				}
			}
		});
		String mainUrl = getIntent().getStringExtra("domainUrl");
		// A missing or empty extra falls back to Constant.ROMATE_RELE_URL.
		if (TextUtils.isEmpty(mainUrl)) {
			domainUrl = Constant.ROMATE_RELE_URL;
		}else {
			domainUrl = mainUrl;
		}
		curUrl = domainUrl;
		if (!curUrl.startsWith(Constant.ROMATE_NAME)) {
			// A page of another site gets no "dbmall".
			wvBrowse.removeJavascriptInterface("dbmall");
		}
		wvBrowse.loadUrl(curUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnResfrsh:
			// Within this class curUrl is only set in initView to the start page, so the button
			// reloads the start page, not the page shown last.
			if (!TextUtils.isEmpty(curUrl)) {
				wvBrowse.loadUrl(curUrl);
			}else {
				wvBrowse.loadUrl(domainUrl);
			}
			break;
		case R.id.tvNavBack:
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (wvBrowse!=null) {
			// Back first walks the WebView history; only at its first page does the activity
			// close.
			if (wvBrowse.canGoBack()) {
				wvBrowse.goBack();
				return;
			}else {
				super.onBackPressed();
			}
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Disarming here keeps the timer from posting to mHandler after the activity is gone.
		distoryTask();
		super.onDestroy();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Counts as a timeout when the page is below 100% or has no content height; a
				// loaded page with content is left alone.
				if ((wvBrowse != null && wvBrowse.getProgress() < 100) || wvBrowse.getContentHeight()<=0) {
					layLoading.setVisibility(View.GONE);
					layReLoad.setVisibility(View.VISIBLE);
					wvBrowse.stopLoading();
					wvBrowse.clearView();
					distoryTask();
				}
				break;
			}
		}
	};
}
