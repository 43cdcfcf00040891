/*
 * Downloads the new package named by the "url" extra on a worker thread, then on the main thread
 * asks the system to install it or shows a failure alert, and stops itself either way. The file
 * name is taken from the last path segment of the URL, and any earlier file with the same name is
 * overwritten.
 */
package com.zentafen.carsmileseller.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new package named by the "url" extra into Constant.downLoadPath, then asks the
 * system to install it.
 */
public class UpdateVersionService extends Service {

	/**
	 * Bound to the main looper so the result, the install start and the alert run on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY the system does not restart the service with a null intent, so the
		// extra is read from the intent that started it.
		final String downloadUrl = intent.getStringExtra("url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks this worker thread until the download finishes or fails.
				final File file = download(downloadUrl);
				// 回到主线程
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (file != null) {
							install(file);
						} else {
							AppConfig.alert("下载失败");
						}
						// Called after either outcome so the service does not outlive its one
						// download.
						stopSelf();
					}
				});
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * @return the downloaded file, or null when the download failed
	 */
	private File download(String downloadUrl) {
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File updateDir = new File(Constant.downLoadPath);
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			// Takes everything after the last slash; for example, ".../files/app-2.apk" gives
			// "app-2.apk".
			String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
			File updateFile = new File(updateDir, fileName);

			httpConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// Any status other than 200 counts as a failure and writes no file.
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = httpConnection.getInputStream();
			// Opened with append set to false, so a file left from an earlier attempt is replaced.
			fos = new FileOutputStream(updateFile, false);
			byte[] buffer = new byte[4096];
			int readsize;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
			}
			return updateFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both streams are closed on every path, including early returns, before the
			// connection is dropped.
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
	}

	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Needed because the activity is started from a service context, which has no task of its
		// own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
