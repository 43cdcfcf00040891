/*
 * Shows a full-screen, swipeable gallery of image URLs passed in the intent, with an optional
 * caption per image and an "n/total" counter, and lets the user save the current image to the
 * download folder. The adapter's page-change listener writes the caption and counter and stores
 * the current position as the counter view's tag; the save click reads that tag to pick the URL.
 * Saving creates an empty file named after the last URL segment, then streams the download into it
 * on a worker thread. The result is reported through a Handler, and the file is deleted on
 * failure.
 */
package com.zentafen.carsmileseller.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.touchimage.BasePagerAdapter;
import com.zentafen.carsmileseller.touchimage.GalleryViewPager;
import com.zentafen.carsmileseller.touchimage.UrlPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * @description 购物图片的Activity
 */
public class MallImageActivity extends BaseActivity implements View.OnClickListener {

	private ArrayList<String> imageUrls, imageUrlDescs;
	private TextView tvNavBack, tvIntro, tvIntro2;
	private LinearLayout layDownPic;
	/**
	 * Starting page; stays 0 when the caller gives no "imageIndex".
	 */
	private int imageIndex;

	private GalleryViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageUrls = this.getIntent().getStringArrayListExtra("imageUrls");
		// A missing or empty list closes the activity before any layout is set, so none of the
		// setup below runs.
		if (imageUrls == null) {
			finish();
		} else if (imageUrls.size() <= 0) {
			// 不需要提示信息
			finish();
		} else {
			if (this.getIntent().hasExtra("imageIndex")) {
				imageIndex = this.getIntent().getIntExtra("imageIndex", 0);
			}
			// Defaults to an empty list; the caller's list may be shorter than imageUrls, which
			// the caption code allows for.
			imageUrlDescs = new ArrayList<String>();
			if (this.getIntent().hasExtra("imageUrlDescs")) {
				imageUrlDescs = this.getIntent().getStringArrayListExtra("imageUrlDescs");
			}

			setContentView(R.layout.activity_local_mall_image);
			findViewById(R.id.ilayNav).setBackgroundResource(R.color.transparent);
			tvNavBack = (TextView) findViewById(R.id.tvNavBack);
			tvNavBack.setOnClickListener(this);
			Drawable drawable = getResources().getDrawable(R.drawable.iv_back);
			if (drawable != null) {
				// A compound drawable is drawn only once it has bounds, so they are taken from its
				// minimum width and height.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tvNavBack.setCompoundDrawables(drawable, null, null, null);
			}

			layDownPic = (LinearLayout) findViewById(R.id.layDownPic);
			layDownPic.setOnClickListener(this);

			tvIntro = (TextView) findViewById(R.id.tvIntro);
			tvIntro2 = (TextView) findViewById(R.id.tvIntro2);

			final UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, imageUrls);
			pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
				@Override
				public void onItemChange(int currentPosition) {
					// 图片描述可能缺失
					tvIntro.setText(imageUrlDescs != null && currentPosition < imageUrlDescs.size()
							? imageUrlDescs.get(currentPosition) : "");
					tvIntro2.setText((currentPosition + 1) + "/" + imageUrls.size());
					// The tag is the index that the save click reads back; for example, position 2
					// of 5 shows "3/5" and is tagged 2.
					tvIntro2.setTag(currentPosition);
				}
			});
			mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
			mViewPager.setOffscreenPageLimit(3);
			mViewPager.setAdapter(pagerAdapter);
			mViewPager.setCurrentItem(imageIndex);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvNavBack:
				onBackPressed();
				break;
			case R.id.layDownPic:
				// Reads the page index last stored by the adapter's change listener.
				int index = (Integer) tvIntro2.getTag();
				String downloadUrl = imageUrls.get(index);
				if (!TextUtils.isEmpty(downloadUrl)) {
					// Everything after the last slash becomes the file name, so ".../a/b.jpg"
					// gives "b.jpg"; a URL with no slash yields the whole string, since
					// lastIndexOf returns -1.
					int position = downloadUrl.lastIndexOf("/");
					String fileName = downloadUrl.substring(position + 1);

					File updateDir = null;
					File updateFile = null;
					// Without mounted external storage the click ends with an alert and no folder
					// or file is created.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						updateDir = new File(Constant.downLoadPath);
						updateFile = new File(updateDir.getPath(), fileName);
					} else {
						AppConfig.alert("SD卡不可用");
						break;
					}

					if (!updateDir.exists()) {
						updateDir.mkdirs();
					}
					// An existing file of the same name counts as already saved, so that name is
					// downloaded into the folder at most once.
					if (!updateFile.exists()) {
						try {
							updateFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// 开始下载
						saveImage(downloadUrl, updateFile);
					} else {
						AppConfig.alert("图片已存在");
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 保存图片
	 * @param downloadUrl : 图片链接
	 * @param updateFile : 保存的file对象
	 */
	private void saveImage(final String downloadUrl, final File updateFile) {
		// Created in onClick on the main thread, so handleMessage runs there; what = 1 reports a
		// save and 0 a failure.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						AppConfig.alert("保存失败");
						break;
					case 1:
						AppConfig.alert("保存成功");
						break;
					default:
						break;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream fos = null;
				HttpURLConnection httpConnection = null;
				InputStream is = null;
				boolean isDownSuccess = false;
				try {
					URL url = new URL(downloadUrl);

					httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
					// 10 s to connect and 20 s per read; exceeding either throws and ends as a
					// failure.
					httpConnection.setConnectTimeout(10000);
					httpConnection.setReadTimeout(20000);
					// A 404 is turned into an exception so it takes the same failure path through
					// the catch blocks.
					if (httpConnection.getResponseCode() == 404) {
						throw new Exception("fail!");
					}
					is = httpConnection.getInputStream();

					// Passing false truncates the empty file created before the download and
					// writes into it from the start.
					fos = new FileOutputStream(updateFile, false);
					byte[] buffer = new byte[4096];
					int readsize = 0;
					// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
					while ((readsize = is.read(buffer)) > 0) {
						fos.write(buffer, 0, readsize);
					}

					// Set only after the whole stream is written, so any exception above leaves it
					// false.
					isDownSuccess = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Cleanup runs whether or not the download succeeded; a close failure is only
					// printed and does not change the result.
					try {
						if (httpConnection != null) {
							httpConnection.disconnect();
						}
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (isDownSuccess) {
					// 里面的代码在非UI线程运行
					handler.sendEmptyMessage(1);
				} else {
					// The empty file made before the download would otherwise read as a saved picture.
					updateFile.delete();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
