/*
 * Hosts four main tabs in a pager that cannot be swiped, bound to an icon tab indicator, and
 * checks for a newer APK on start. The update check compares the server versionCode with
 * AppConfig.versionCode. When the server's is higher, a dialog's update button starts
 * UpdateVersionService with the download url. When the server sends update = 1 the dialog has no
 * cancel button and cannot be dismissed any other way. Back needs two presses within two seconds
 * to leave.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.fragment.MineFrame;
import com.zentafen.carsmileseller.fragment.MoreFrame;
import com.zentafen.carsmileseller.fragment.OrderFrame;
import com.zentafen.carsmileseller.fragment.VerifyFrame;
import com.zentafen.carsmileseller.service.UpdateVersionService;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.view.ViewPagerNoSlide;
import com.yobn.baselib.view.frametabsH.IconPagerAdapter;
import com.yobn.baselib.view.frametabsH.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 主Activity
 */
public class MainActivity extends BaseActivity {

	private ViewPagerNoSlide pager;
	/**
	 * Tab titles; their count drives getCount, so this array must match fragmentList and both icon
	 * arrays in length and order.
	 */
	private String[] CONTENT = new String[] { "验证", "订单", "我的", "更多" };
	private static final int[] ICON = new int[] {
			R.drawable.img_one, R.drawable.img_two,
			R.drawable.img_third, R.drawable.img_four };
	private static final int[] ICONSELECT = new int[] {
			R.drawable.img_one_active, R.drawable.img_two_active,
			R.drawable.img_third_active, R.drawable.img_four_active };

	/**
	 * Filled in onCreate in tab order; TabsAdapter.getItem indexes it directly by page position.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();

	private HttpCache httpCache = new HttpCache(AppConfig.context);
	/**
	 * Starts at 0, so the first Back press always shows the prompt rather than exiting.
	 */
	private long quitTime = 0;													// 上次按返回键的时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		fragmentList.add(new VerifyFrame());
		fragmentList.add(new OrderFrame());
		fragmentList.add(new MineFrame());
		fragmentList.add(new MoreFrame());

		FragmentPagerAdapter adapter = new TabsAdapter(getSupportFragmentManager());

		pager = (ViewPagerNoSlide) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// A limit of 3 with 4 pages keeps every tab's fragment alive, so switching tabs does not
		// recreate them.
		pager.setOffscreenPageLimit(3);
		
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		checkNewVersion();
	}

	/**
	 * 检查新版本
	 */
	public void checkNewVersion() {
		// Sent with no parameters. The reply's result object must carry versionCode, update,
		// description and url, or the JSONException branch alerts a load failure.
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.APK_UPDATE);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			@SuppressLint("UseSparseArrays")
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();

					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getBoolean("success")) {
							JSONObject resultObj = jsonObject.getJSONObject("result");
							int serverVersion = resultObj.getInt("versionCode");
							int update = resultObj.getInt("update");
							String description = resultObj.getString("description");
							String url = resultObj.getString("url");
							// 获取版本号
							int localVersion = AppConfig.versionCode;
							// Only a strictly higher server version prompts: server 12 against
							// local 11 shows the dialog, while 11 against 11 does nothing.
							if (serverVersion > localVersion) {
								GetUpdateAlertDialog(description, update, url);
							}
							
						} else {
							AppConfig.alert(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						AppConfig.alert(R.string.app_loading_fail);
					}
				} else {
					AppConfig.alert(R.string.app_loading_fail);
				}
			}

			@Override
			protected void onPreGet() {}
		});
	}

	/**
	 * 弹出是否更新版本的提示框
	 * @param description : 描述
	 * @param update : 是否强制更新
	 * @param url : 下载链接
	 */
	protected void GetUpdateAlertDialog(String description, final int update, final String url) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		String dialogMsg = "发现新版本,建议立即更新使用";
		// An empty description falls back to the default upgrade text.
		if (!TextUtils.isEmpty(description)) {
			dialogMsg = description;
		}
		alertDialog.setTitle("软件升级").setMessage(dialogMsg)
			.setCancelable(false)
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent updateIntent = new Intent(MainActivity.this, UpdateVersionService.class);
					updateIntent.putExtra("url", url);
					startService(updateIntent);
				}
			});
		// With update == 1 only the update button remains, and with setCancelable(false) the
		// dialog can then be left only by starting the download.
		if (update != 1) {
			alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Example: a press at 10000 ms shows the hint and records the time; a press at 11500 (1500
		// ms later) exits, while one at 12500 (2500 ms later) shows the hint again.
		if (System.currentTimeMillis() - quitTime > 2000) {
			AppConfig.alert("再按一次退出");
			quitTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
	}

	class TabsAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the array; since getCount equals CONTENT.length,
			// it is always the position itself.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			// The page count comes from the title array, not from fragmentList.
			return CONTENT.length;
		}

		@Override
		public int getIconResId(int index) {
			return ICON[index % ICON.length];
		}

		@Override
		public int getSelectIconResId(int index) {
			// Selected-state icon, paired with ICON by the same index.
			return ICONSELECT[index % ICONSELECT.length];
		}
	}
}
