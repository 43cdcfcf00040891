/*
 * Reads a QR code from the live camera preview and looks up the order whose number the code holds.
 * onResume opens the camera and onPause releases it, while the surface callbacks record whether
 * the preview surface exists; the preview starts only once both are ready, whichever arrives
 * second. Each preview frame goes to the QR reader while isDecoding is set. The first successful
 * read stops decoding and posts the text as order_no. A successful reply opens
 * ConfirmConsumeActivity with the parsed Order; any failure shows an alert and turns decoding back
 * on so scanning continues.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.Order;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码页面
 *
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private HttpCache httpCache = new HttpCache(AppConfig.context);

	private Camera camera;
	/**
	 * Preview frame size of the current camera; onPreviewFrame reads the frame buffer using this
	 * width and height.
	 */
	private Camera.Size previewSize;
	private SurfaceHolder surfaceHolder;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume knows whether it can start the
	 * preview at once.
	 */
	private boolean hasSurface = false;
	// Frames are decoded only while this is set; it is cleared once a code reads.
	private boolean isDecoding = true;
	private QRCodeReader reader = new QRCodeReader();

	private TextView txtResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		txtResult = (TextView) findViewById(R.id.txtResult);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is opened again on every resume because onPause releases it; with no id this
		// takes the first back-facing camera.
		camera = Camera.open();
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The frame callback is removed before release so no frame is delivered to a camera
			// that has been let go.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated; returns early when the surface comes
		// before the camera is open, and the later call starts the preview.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// The surface can appear after onResume has already opened the camera, so the preview is
		// started here for that order of events.
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!isDecoding) {
			return;
		}
		// The Y plane of the NV21 frame is read as the luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		// HybridBinarizer turns the grey frame into black and white using local thresholds before
		// the reader searches it for a code.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decode(bitmap);
			// Cleared before the request so later frames are not decoded while the order is looked
			// up; every failure branch in onPostGet sets it again.
			isDecoding = false;
			txtResult.setText(result.getText());
			getOrderDetail(result.getText());
		} catch (ReaderException e) {
			// 本帧未识别到二维码,继续扫描
		} finally {
			// Clears the reader's state after each frame, whether or not a code was found.
			reader.reset();
		}
	}

	/**
	 * 根据订单号获取订单详情
	 */
	private void getOrderDetail(String orderNo) {
		// The request carries the session token and the scanned text as order_no.
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("order_no", orderNo);
		HttpRequest httpRequest = new HttpRequest(Constant.ROMATEURL + Constant.TICKET_DETAIL_BY_ORDERID, paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
				setEnableCancel(false);
				showProgressDialog();
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// A code of "-1" goes to LocSession.userQuitAction with the server's
						// message, and the method returns at once.
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(CaptureActivity.this, jsonObject.getString("msg"));
							return;
						}
						if (jsonObject.getBoolean("success")) {
							Order orderInfo = Order.getInfo(jsonObject.getJSONObject("result"));
							Intent intent = new Intent(CaptureActivity.this, ConfirmConsumeActivity.class);
							intent.putExtra("orderInfo", orderInfo);
							startActivity(intent);
							// finish drops the scanner from the back stack, so back from the
							// confirm screen does not return to the camera.
							finish();
						} else {
							AppConfig.alert(jsonObject.getString("msg"));
							// Decoding resumes after a refused lookup so the user can scan another
							// code.
							isDecoding = true;
						}
					} catch (JSONException e) {
						AppConfig.alert(R.string.app_loading_fail);
						isDecoding = true;
					}
				} else {
					AppConfig.alert(R.string.app_loading_fail);
					isDecoding = true;
				}
				hideProgressDialog();
			}
		});
	}
}
