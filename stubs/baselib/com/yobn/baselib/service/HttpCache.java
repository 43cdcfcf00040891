// Stand-in for the shop's base library (com.yobn.baselib): posts form fields on a background thread and answers on the main thread.
package com.yobn.baselib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpCache {

	private Handler handler = new Handler(Looper.getMainLooper());

	public HttpCache(Context context) {
	}

	/**
	 * Calls onPreGet at once, then onPostGet(response, false) on the main thread, with null when
	 * the request fails.
	 */
	public void httpPost(final HttpRequest request, final HttpCacheListener listener) {
		listener.onPreGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final HttpResponse response = post(request);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPostGet(response, false);
					}
				});
			}
		}).start();
	}

	private static HttpResponse post(HttpRequest request) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			if (request.getParams() != null) {
				for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
					if (form.length() > 0)
						form.append('&');
					String value = entry.getValue() == null ? "" : entry.getValue();
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			byte[] body = form.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bytes.write(buf, 0, n);
			in.close();
			return new HttpResponse(bytes.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static abstract class HttpCacheListener {

		protected abstract void onPreGet();

		protected abstract void onPostGet(HttpResponse httpResponse, boolean isInCache);
	}
}
