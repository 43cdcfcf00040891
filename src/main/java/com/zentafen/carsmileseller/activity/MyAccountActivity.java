/*
 * Shows the signed-in seller's account screen and routes taps on its rows to editor screens, a
 * head-picture picker or logout. Name, phone and mobile are read from the shared LocSession every
 * time the screen resumes. A head picture comes from the camera or the gallery, is loaded
 * compressed, re-encoded as a JPEG in Constant.cachePath and posted as a multipart upload on a
 * worker thread. A Handler brings the reply back to the main thread, where a second request saves
 * the returned thumbnail address to the shop profile. Logout posts the session token and, on
 * success, clears the session, the stored credentials and the push registration before opening the
 * login screen.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.tencent.android.tpush.XGPushManager;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.updatefile.UpdateFileUtil;
import com.yobn.baselib.util.BitmapUtils;
import com.yobn.baselib.util.PreferencesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every row, the back label and the logout button use this activity as their click listener, so
 * onClick picks the action by view id.
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvNavBack;

	private Button btnLogout;

	private RelativeLayout layUserName, layMobile, layPhone;
	private RelativeLayout layHeadPic;
	private RelativeLayout layService;

	private RelativeLayout layPwd;

	private TextView tvUserName, tvPhone, tvMobile;

	/**
	 * Shared by every request on this screen and built with the application context, not this
	 * activity.
	 */
	private HttpCache httpCache = new HttpCache(AppConfig.context);

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell
	 * gallery, camera and crop results apart.
	 */
	private static final int CONSULT_DOC_PICTURE = 1000;
	private static final int CONSULT_DOC_CAMERA = 1001;
	private static final int CONSULT_DOC_CROP = 1002;
	/**
	 * Kept so onActivityResult can cancel the source chooser when the started activity reports
	 * anything other than RESULT_OK.
	 */
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rest of the screen reads LocSession.userInfo, so finish() is requested when the
		// session holds no user.
		if (LocSession.userInfo == null) {
			finish();
		}
		setContentView(R.layout.activity_my_account);

		initView();
	}

	private void initView() {
		// Restyles the shared navigation bar for a white background with a dark back arrow, dark
		// title text and a visible divider.
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("我的账号");
		tvNavBack.setOnClickListener(this);
		tvNavBack.setTextColor(getResources()
				.getColor(R.color.titleFont4White));
		Drawable drawable = getResources().getDrawable(
				R.drawable.iv_back_black);
		if (drawable != null) {
			// setCompoundDrawables needs explicit bounds, unlike its WithIntrinsicBounds variant,
			// so the drawable is given its minimum size here.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawable, null, null, null);
		}
		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);

		layPwd = (RelativeLayout) findViewById(R.id.layPwd);
		layPwd.setOnClickListener(this);

		layUserName = (RelativeLayout) findViewById(R.id.layUserName);
		layUserName.setOnClickListener(this);
		layPhone = (RelativeLayout) findViewById(R.id.layPhone);
		layPhone.setOnClickListener(this);

		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(this);

		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		layHeadPic = (RelativeLayout) findViewById(R.id.layHeadPic);
		layHeadPic.setOnClickListener(this);

		layService = (RelativeLayout) findViewById(R.id.layService);
		layService.setOnClickListener(this);

		layMobile = (RelativeLayout) findViewById(R.id.layMobile);
		layMobile.setOnClickListener(this);
		tvMobile = (TextView) findViewById(R.id.tvMobile);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The session is read on every resume, so values changed in it while another screen was
		// open show up on return.
		tvUserName.setText(LocSession.userInfo.getName());
		tvPhone.setText(LocSession.userInfo.getPhone());
		tvMobile.setText(LocSession.userInfo.getMobile());
	}

	@Override
	public void onClick(View v) {
		Intent intentModifyName;
		Intent intent;
		// The four text rows share one editor screen, and the extra "action" names the field to
		// edit; for example, tapping layMobile sends action=mobile.
		switch (v.getId()) {
		case R.id.layUserName:
		case R.id.layMobile:
		case R.id.layPhone:
		case R.id.layService:
			intentModifyName = new Intent(this, ModifyNickActivity.class);
			if (v.getId() == R.id.layUserName) {
				intentModifyName.putExtra("action", "name");
			} else if (v.getId() == R.id.layService) {
				intentModifyName.putExtra("action", "service");
			} else if (v.getId() == R.id.layMobile) {
				intentModifyName.putExtra("action", "mobile");
			} else if (v.getId() == R.id.layPhone) {
				intentModifyName.putExtra("action", "phone");
			}
			startActivity(intentModifyName);
			break;
		case R.id.layPwd:
			intent = new Intent(this, ModifyPWDActivity.class);
			startActivity(intent);
			break;
		case R.id.layHeadPic:
			// The camera writes head.jpg into Constant.cachePath, so external storage must be
			// mounted and that folder must exist before the chooser opens.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File cacheFile = new File(Constant.cachePath);

				if (!cacheFile.exists()) {
					cacheFile.mkdirs();
				}
				showCheckPicDialog();
			} else {
				AppConfig.alert("SD卡不可用");
			}
			break;
		case R.id.btnLogout:
			logout();
			break;
		case R.id.tvNavBack:
			this.onBackPressed();
			break;
		}
	}

	/**
	 * 选择图片的方法
	 */
	private void showCheckPicDialog() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			CharSequence[] items = { "相机", "相册" };

			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("选择图片来源")
					.setItems(items, new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int item) {
							// Index 0 is the camera and any other index is the gallery, matching
							// the order of items above.
							if (item == 0) {
								// 相机
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);

								// With EXTRA_OUTPUT set, the camera saves the full picture to
								// cachePath/head.jpg instead of returning a bitmap, which is why
								// the camera result is read back from that file.
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Constant.cachePath,
												"head.jpg")));
								startActivityForResult(intent, CONSULT_DOC_CAMERA);
							} else {
								// 相册
								Intent intent = new Intent(Intent.ACTION_PICK);
								intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent, CONSULT_DOC_PICTURE);
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							System.out.println("cancel");
						}
					}).create();
			mAlertDialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result only cancels the chooser dialog, if one was created;
		// nothing is loaded or uploaded.
		if (resultCode != RESULT_OK) {
			if (mAlertDialog != null) {
				mAlertDialog.cancel();
			}
		} else {
			// Camera result: the picture is already at cachePath/head.jpg, so it is loaded from
			// there.
			if (requestCode == CONSULT_DOC_CAMERA) {
				scaleImage("head.jpg", Constant.cachePath);
			} else if (requestCode == CONSULT_DOC_PICTURE) {
				// Gallery result: the Uri is resolved to a path and split at the last slash; for
				// example, /sdcard/DCIM/a.jpg gives folder /sdcard/DCIM and name a.jpg, which
				// scaleImage joins again.
				if (data.getData() != null) {
					String filePath = getRealFilePath(this, data.getData());
					// 部分来源无法解析出文件路径
					if (filePath == null) {
						AppConfig.alert("选择图片失败");
						return;
					}
					int separatorIndex = filePath.lastIndexOf("/");
					String fileDir = filePath.substring(0, separatorIndex);
					String fileName = filePath.substring(separatorIndex + 1);
					scaleImage(fileName, fileDir);
				}
			} else if (requestCode == CONSULT_DOC_CROP) {
				// Crop result: the cropped bitmap comes in the Intent extras and is handled by the
				// Intent overload of setPicToView.
				try {
					setPicToView(data);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Turns a Uri into a file system path, or null. A Uri with no scheme or the file scheme gives
	 * its path directly. A content Uri is queried for the MediaStore DATA column of its first row.
	 * Any other scheme, an empty cursor or a missing column leaves the result null, which
	 * onActivityResult reports as a failed pick.
	 */
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				// Closed whenever the query returned a cursor, including when it has no rows or no
				// DATA column.
				cursor.close();
			}
		}
		return data;
	}

	public void scaleImage(String name, String folder) {

		File file = new File(folder + File.separator + name);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
		}
		// BitmapUtils loads folder/name as a compressed BitmapDrawable; a null result is shown to
		// the user as a failure instead of being uploaded.
		BitmapDrawable bd = BitmapUtils.getCompressBitmapFromSDcard(this, name,
				folder);
		// 此时返回的bitmap类型为bitmapDrawalbe
		try {
			if (bd != null) {
				setPicToView(bd.getBitmap());
			} else {
				AppConfig.alert("选择图片失败");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Re-encodes the bitmap as a quality-100 JPEG over cachePath/head.jpg, which for a camera
	 * picture is the same file it was read from. It then uploads that file with 150 by 150
	 * thumbnail parameters. The upload map is keyed by file name, so the part is named head.jpg.
	 */
	@SuppressLint("NewApi")
	private void setPicToView(Bitmap photo) throws FileNotFoundException {

		if (photo != null) {
			String pathName = Constant.cachePath + "/head.jpg";

			File temp = new File(pathName);

			try {
				FileOutputStream fout = new FileOutputStream(temp);
				boolean suc = photo.compress(Bitmap.CompressFormat.JPEG, 100,
						fout);
				if (suc) {
					fout.flush();
				}
				fout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (temp != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("thumbWidth", "150");
				params.put("thumbHeight", "150");

				Map<String, File> upfiles = new HashMap<String, File>();
				upfiles.put(temp.getName(), temp);

				updateFile(params, upfiles);
			}
		}
	}

	/**
	 * Asks a crop activity for a square 1:1 cut scaled to 300 by 300 pixels and returned as a
	 * bitmap in the result data; the result arrives under CONSULT_DOC_CROP.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*"); // 已经选择的图片Uri
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例,这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CONSULT_DOC_CROP);
	}

	/**
	 * Takes the cropped bitmap from the "data" extra, writes it as cachePath/headCrop.jpg and
	 * uploads it without thumbnail parameters. When there are no extras, nothing is written or
	 * uploaded.
	 */
	@SuppressLint("NewApi")
	private void setPicToView(Intent picdata) throws FileNotFoundException {
		Bundle extras = picdata.getExtras();

		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");

			String pathName = Constant.cachePath + "/headCrop.jpg";

			File temp = new File(pathName);

			try {
				FileOutputStream fout = new FileOutputStream(temp);
				boolean suc = photo.compress(Bitmap.CompressFormat.JPEG, 100,
						fout);
				if (suc) {
					fout.flush();
				}
				fout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (temp != null) {
				Map<String, String> params = new HashMap<String, String>();

				Map<String, File> upfiles = new HashMap<String, File>();
				upfiles.put(temp.getName(), temp);

				updateFile(params, upfiles);
			}
		}
	}

	/**
	 * Runs the blocking UpdateFileUtil.post call on a new thread and reports back through a
	 * Handler bound to the calling thread's Looper, here the main thread. The worker stores the
	 * outcome in msg.what: 1 with the reply fields in msg.obj when status is "1", 2 for any other
	 * status, and 3 when the request or JSON parsing throws.
	 */
	private void updateFile(final Map<String, String> params,
			final Map<String, File> upfiles) {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					@SuppressWarnings("unchecked")
					Map<String, String> mapData = (Map<String, String>) msg.obj;
					// Only the thumb address is used; it becomes the new img_url of the shop
					// profile.
					changeHeaderPic(mapData.get("thumb"));
					break;
				case 2:
					AppConfig.alert("上传失败");
					break;
				case 3:
					AppConfig.alert("出现异常");
					break;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();

				try {
					String content = UpdateFileUtil.post(
							Constant.ROMATEURL_UPDATEIMG,
							params, upfiles);
					// Each key is read with getString, so a status-1 reply missing any one of them
					// throws JSONException and is reported as code 3.
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.getString("status").equals("1")) {
						msg.what = 1;
						Map<String, String> mapData = new HashMap<String, String>();
						mapData.put("msg", jsonObject.getString("msg"));
						mapData.put("name", jsonObject.getString("name"));
						mapData.put("path", jsonObject.getString("path"));
						mapData.put("size", jsonObject.getString("size"));
						mapData.put("thumb", jsonObject.getString("thumb"));
						
						msg.obj = mapData;
					} else {
						msg.what = 2;
					}
				} catch (IOException | JSONException e) {
					msg.what = 3;
				}

				handler.sendMessage(msg);
			}
		}).start();
	}

	// 上传的方法
	private void updateImg(String base64Str) {
		// Posts a Base64 image string as imgBase64Str and shows the server's msg whether success
		// is true or false. A parse error or a null response shows the generic loading-failure
		// text.
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("imgBase64Str", base64Str);

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.UPLOAD_IMG,
				paraMap);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(content);

						if (jsonObject.getBoolean("success")) {
							AppConfig.alert(jsonObject.getString("msg"));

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
		});
	}

	/**
	 * Saves the uploaded thumbnail address as the shop's img_url field, sending the session token.
	 * The code "-1" check runs before the success check and passes the server message to
	 * LocSession.userQuitAction. Only a success reply copies imgUrl into the local session user.
	 */
	private void changeHeaderPic(final String imgUrl) {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("field_value", imgUrl);
		paraMap.put("field_name", "img_url");// <更新的字段名称><String>

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.SHOP_MODIFY_INFO,
				paraMap);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(content);
						if (jsonObject.getString("code").equals("-1")) {
							LocSession
									.userQuitAction(MyAccountActivity.this,
											jsonObject
													.getString("msg"));
						} else if (jsonObject.getBoolean("success")) {
							AppConfig.alert("修改成功");
							LocSession.userInfo.setImg_url(imgUrl);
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
		});
	}

	// 退出登录
	private void logout() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken); // 用户操作凭证

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.SHOP_LOGOUT, paraMap);

		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {
			@Override
			protected void onPreGet() {
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse, boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(content);
						// A code of "-1" goes to userQuitAction. Any other reply shows the server
						// message, and local sign-in state is wiped only when success is true.
						if (jsonObject.getString("code").equals("-1")) {

							LocSession.userQuitAction(MyAccountActivity.this,
									jsonObject
											.getString("msg"));

						} else {
							AppConfig.alert(jsonObject.getString("msg"));

							if (jsonObject.getBoolean("success")) {
								// Clears the token and user in memory, then writes the now empty
								// token over the stored credentials so the old token is no longer
								// kept there.
								LocSession.userToken = "";
								LocSession.userInfo = null;
								PreferencesUtils
										.putString(
												MyAccountActivity.this,
												getString(R.string.uCredentials),
												LocSession.userToken);
								// The push registration and its cached token are dropped together
								// with the session.
								XGPushManager.unregisterPush(AppConfig.context);
								AppConfig.xgToken = "";
								
								// The exit-all broadcast goes out before LoginActivity starts.
								// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
								// LoginActivity in the task, if there is one.
								sendBroadcast(new Intent(
										"broadcast_activity_exit_all"));
								Intent intent = new Intent(
										MyAccountActivity.this,
										LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					} catch (JSONException e) {
						AppConfig.alert(R.string.app_loading_fail);
					}
				} else {
					AppConfig.alert(R.string.app_loading_fail);
				}
			}
		});

	}

}
