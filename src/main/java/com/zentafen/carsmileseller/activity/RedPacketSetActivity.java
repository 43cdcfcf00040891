/*
 * Edits one red packet passed in the intent under "redPacket": the form is filled from it, the
 * user can attach one advert image, set start and stop times and, for advanced packets, choose
 * age, sex, car price and area, then publish the packet or switch sending on or off. Attaching an
 * image goes from the chooser dialog through onActivityResult and scaleImage to setPicToView. That
 * path writes a JPEG to the cache folder, and updateFile uploads it on a worker thread and reports
 * back through a Handler. All image state lives in mapImgInfo, which the upload handler,
 * refreshUpImgView, the delete button and publishHB share. Chosen ids are kept as the tags of
 * their TextViews, and publishHB reads them back from there.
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
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.dialog.SingleChoicePopWindow;
import com.zentafen.carsmileseller.entity.AreaInfo;
import com.zentafen.carsmileseller.entity.RedPacket;
import com.zentafen.carsmileseller.util.ImageLoaderUtil;
import com.zentafen.carsmileseller.whellpick.dialog.ChangeAddressDialog;
import com.zentafen.carsmileseller.whellpick.dialog.ChangeBirthDialog;
import com.yobn.baselib.entity.HttpRequest;
import com.yobn.baselib.entity.HttpResponse;
import com.yobn.baselib.service.HttpCache;
import com.yobn.baselib.updatefile.UpdateFileUtil;
import com.yobn.baselib.util.BitmapUtils;
import com.yobn.baselib.util.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketSetActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView tvNavBack, tvNavFinish;
	private View mRootView;

	private RedPacket redPacket;

	private TextView tvState, tvType, tvAge, tvSex, tvCarPrice, tvArea,
			tvStartTime, tvStopTime;
	private RelativeLayout layAddPic, layStartTime, layStopTime, layAge, laySex,
			layCarPrice, layArea;
	private ImageView ivLogo, ivDel;
	private LinearLayout layAdvance;
	private EditText etContent;
	private Button btnOperhb;

	/**
	 * One HttpCache serves both server calls, the publish request and the send toggle.
	 */
	private HttpCache httpCache = new HttpCache(AppConfig.context);
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * CONSULT_DOC_CROP is the code startPhotoZoom uses for the system crop screen.
	 */
	private static final int CONSULT_DOC_CAMERA = 1001;
	private static final int CONSULT_DOC_PICTURE = 1000;
	private static final int CONSULT_DOC_CROP = 1002;
	private static final int CONSULT_DOC_UPDATEPIC = 1003;
	private AlertDialog mAlertDialog;
	private int curIndex;
	/**
	 * Timestamp name chosen when an image source is picked; both the camera output and the JPEG
	 * written by setPicToView use Constant.cachePath/<curImgName>.jpg.
	 */
	private String curImgName;

	// 上传照片的地址缓存
	Map<String, String> mapImgInfo = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every later step reads this packet, so the activity depends on the extra.
		redPacket = (RedPacket) getIntent().getSerializableExtra("redPacket");
		if (redPacket == null)
			finish();

		// initView must run before initVariable, which writes into the views it binds;
		// refreshUpImgView then draws the image state that initVariable seeded.
		setContentView(R.layout.activity_red_packet_set);
		initView();
		initVariable();
		refreshUpImgView();
	}

	/**
	 * Seeds mapImgInfo from the packet. An existing advert URL goes into both localUrl and url, so
	 * refreshUpImgView loads it over http and hides the state label as a finished upload; without
	 * one all three keys are empty and the placeholder shows.
	 */
	private void initVariable() {
		if (TextUtils.isEmpty(redPacket.getAdvert_img_url())) {
			mapImgInfo = new HashMap<String, String>();
			mapImgInfo.put("localUrl", "");
			mapImgInfo.put("url", "");
			mapImgInfo.put("thumb_url", "");
		} else {
			mapImgInfo = new HashMap<String, String>();
			mapImgInfo.put("localUrl", redPacket.getAdvert_img_url());
			mapImgInfo.put("url", redPacket.getAdvert_img_url());
			mapImgInfo.put("thumb_url", "");
		}

		tvType.setText(redPacket.getType_title());
		if (!TextUtils.isEmpty(redPacket.getGreetings()))
			etContent.setText(redPacket.getGreetings());

		tvStartTime.setText(redPacket.getSend_time());
		tvStopTime.setText(redPacket.getPause_time());
		// Type "1" hides the targeting rows; any other type shows them and fills text with each
		// option's name and the tag with its id.
		if (redPacket.getType().equals("1"))// 普通红包
		{
			layAdvance.setVisibility(View.GONE);
		} else {
			layAdvance.setVisibility(View.VISIBLE);

			tvAge.setText(redPacket.getAge().get("name"));
			tvAge.setTag(redPacket.getAge().get("id"));

			tvSex.setText(redPacket.getSex().get("name"));
			tvSex.setTag(redPacket.getSex().get("id"));

			tvCarPrice.setText(redPacket.getCar_price().get("name"));
			tvCarPrice.setTag(redPacket.getCar_price().get("id"));

			tvArea.setText(redPacket.getPca().get("name"));
			// The area tag joins the three ids with '-', e.g. p_id 3, c_id 7, a_id 12 gives
			// "3-7-12", which publishHB splits back into province, city and area.
			tvArea.setTag((redPacket.getPca().get("p_id")) + "-"
					+ (redPacket.getPca().get("c_id")) + "-"
					+ (redPacket.getPca().get("a_id")));
		}
	}

	/**
	 * Makes two separate decisions. localUrl picks the image: empty shows the upload placeholder,
	 * an http address goes to the image loader, and anything else is taken as the Base64 bitmap
	 * stored by updateFile and decoded in place. url picks the state label: empty means the upload
	 * is still running, "false" means it failed, and any other value is the server path, so the
	 * label is hidden.
	 */
	@SuppressLint("NewApi")
	private void refreshUpImgView() {
		if (TextUtils.isEmpty(mapImgInfo.get("localUrl"))) {
			ivDel.setVisibility(View.GONE);
			tvState.setVisibility(View.GONE);
			ivLogo.setImageResource(R.drawable.iv_upload);
		} else {
			ivDel.setVisibility(View.VISIBLE);
			tvState.setVisibility(View.VISIBLE);

			if (mapImgInfo.get("localUrl").startsWith("http")) {
				ImageLoaderUtil.getInstance().displayImage(
						mapImgInfo.get("localUrl"), ivLogo, false);
			} else {
				byte[] data = Base64
						.decode(mapImgInfo.get("localUrl"), Base64.DEFAULT);
				ivLogo.setImageBitmap(BitmapFactory.decodeByteArray(data, 0,
						data.length));
			}
		}
		if (TextUtils.isEmpty(mapImgInfo.get("url"))) {
			tvState.setText("正在上传");
		} else {
			if (mapImgInfo.get("url").equals("false")) {
				tvState.setText("请重试");
			} else {
				tvState.setVisibility(View.GONE);
			}
		}
	}

	private void initView() {
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);

		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("红包配置");
		tvNavBack.setOnClickListener(this);
		tvNavBack.setTextColor(getResources().getColor(
				R.color.titleFont4White));
		Drawable drawable = getResources().getDrawable(
				R.drawable.iv_back_black);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawable, null, null, null);
		}

		tvNavFinish = (TextView) findViewById(R.id.tvNavFinish);
		tvNavFinish.setText("发布");
		tvNavFinish.setTextColor(getResources().getColor(
				R.color.titleFont4White));
		tvNavFinish.setVisibility(View.VISIBLE);
		tvNavFinish.setOnClickListener(this);
		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);

		mRootView = findViewById(R.id.rootView);

		tvType = (TextView) findViewById(R.id.tvType);
		etContent = (EditText) findViewById(R.id.etContent);
		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		ivDel = (ImageView) findViewById(R.id.ivDel);
		ivDel.setOnClickListener(this);
		tvState = (TextView) findViewById(R.id.tvState);
		layAddPic = (RelativeLayout) findViewById(R.id.layAddPic);
		layAddPic.setOnClickListener(this);
		layStartTime = (RelativeLayout) findViewById(R.id.layStartTime);
		layStartTime.setOnClickListener(this);
		layStopTime = (RelativeLayout) findViewById(R.id.layStopTime);
		layStopTime.setOnClickListener(this);
		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		tvStopTime = (TextView) findViewById(R.id.tvStopTime);

		layAge = (RelativeLayout) findViewById(R.id.layAge);
		layAge.setOnClickListener(this);
		laySex = (RelativeLayout) findViewById(R.id.laySex);
		laySex.setOnClickListener(this);
		layCarPrice = (RelativeLayout) findViewById(R.id.layCarPrice);
		layCarPrice.setOnClickListener(this);
		layArea = (RelativeLayout) findViewById(R.id.layArea);
		layArea.setOnClickListener(this);
		tvAge = (TextView) findViewById(R.id.tvAge);
		tvSex = (TextView) findViewById(R.id.tvSex);
		tvCarPrice = (TextView) findViewById(R.id.tvCarPrice);
		tvArea = (TextView) findViewById(R.id.tvArea);

		layAdvance = (LinearLayout) findViewById(R.id.layAdvance);
		btnOperhb = (Button) findViewById(R.id.btnOperhb);
		btnOperhb.setOnClickListener(this);

		// The status decides the toggle button: "4" or "5" hide it, "1" or "3" give the start
		// label, "2" the pause label. hbSend uses the same mapping to choose the request and the
		// next state.
		String status = redPacket.getStatus();
		if (status.equals("4") || status.equals("5")) {
			btnOperhb.setVisibility(View.GONE);
		} else {
			btnOperhb.setVisibility(View.VISIBLE);

			if ((status.equals("1") || status.equals("3"))) {
				btnOperhb.setText("开始发放");
			} else if (status.equals("2")) {
				btnOperhb.setText("暂停发放");
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layAddPic:
			// The chooser opens only while no image is attached; to replace an image the user
			// first taps the delete icon. The cache folder is created here because the camera
			// output and the compressed JPEG are both written into it.
			if (TextUtils.isEmpty(mapImgInfo.get("localUrl"))) {
				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					File dir = new File(Constant.cachePath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					showCheckPicDialog();
				} else {
					AppConfig.alert("SD卡不可用");
				}
			}
			break;

		case R.id.ivDel: {
			// Clearing all three keys returns the view to the placeholder. An upload still running
			// for the old image is then ignored by its handler, because localUrl no longer matches
			// its Base64 string.
			if (!TextUtils.isEmpty(mapImgInfo.get("localUrl"))) {
				mapImgInfo.put("localUrl", "");
				mapImgInfo.put("url", "");
				mapImgInfo.put("thumb_url", "");

				refreshUpImgView();
			}
			break;
		}

		case R.id.layStartTime:
		case R.id.layStopTime: {
			String textTimeStr = null;

			if (view.getId() == R.id.layStartTime)
				textTimeStr = tvStartTime.getText().toString();
			else
				textTimeStr = tvStopTime.getText().toString();

			// The picker opens on the current time, or on the time already in the field when it
			// parses as "yyyy-MM-dd HH:mm"; a parse failure keeps the current time.
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			if (!TextUtils.isEmpty(textTimeStr)) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				try {
					Date curDate = simpleDateFormat.parse(textTimeStr);
					c = Calendar.getInstance();
					c.setTime(curDate);
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			final ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(
					this);
			// Calendar.MONTH counts from zero, so one is added before it goes to the picker.
			mChangeBirthDialog.setDate(year, month + 1, day, hour, minute);
			mChangeBirthDialog.setDayType(ChangeBirthDialog.YEAR_TYPE_AFTER);
			mChangeBirthDialog.show();
			mChangeBirthDialog
					.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {
						@Override
						public void onClick(String year, String month,
								String day, String selectHour,
								String selectMinute) {
							// Pads each part to two digits so the built string matches the
							// pattern, e.g. month "3", day "5", hour "9", minute "7" give "-03-05
							// 09:07".
							if (Integer.valueOf(month) < 10)
								month = "0" + month;
							if (Integer.valueOf(day) < 10)
								day = "0" + day;
							if (Integer.valueOf(selectHour) < 10)
								selectHour = "0" + selectHour;
							if (Integer.valueOf(selectMinute) < 10)
								selectMinute = "0" + selectMinute;

							try {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								String dateTimeStr = year + "-" + month + "-"
										+ day + " " + selectHour + ":"
										+ selectMinute;
								Date selectDate = sdf.parse(dateTimeStr);
								// Formatting and reparsing now drops seconds, so a choice inside
								// the current minute is not rejected as being in the past.
								String curDateStr = sdf.format(new Date());
								Date curDate = sdf.parse(curDateStr);

								// A past choice is replaced by the current minute, and dateTimeStr
								// and selectDate are updated so the checks below compare against
								// the corrected time.
								if (selectDate.getTime() < curDate.getTime()) {
									AppConfig.alert("选择的时间不能小于当前系统时间");
									dateTimeStr = curDateStr;
									selectDate = sdf.parse(dateTimeStr);

									if (view.getId() == R.id.layStartTime)
										tvStartTime.setText(dateTimeStr);
									else
										tvStopTime.setText(dateTimeStr);
								}

								// After a new start time, an empty stop field, or a stop time
								// earlier than the new start, is set equal to the start so stop is
								// never before start.
								if (view.getId() == R.id.layStartTime) {
									tvStartTime.setText(dateTimeStr);

									String stopTimeStr = tvStopTime.getText()
											.toString();
									if (TextUtils.isEmpty(stopTimeStr)) {
										tvStopTime.setText(dateTimeStr);
									} else {
										Date stopDate = sdf
												.parse(stopTimeStr);
										if (stopDate.getTime() < selectDate
												.getTime()) {
											AppConfig
													.alert("开始时间不能大于结束时间");
											tvStopTime.setText(dateTimeStr);
										}
									}
								} else {
									// After a new stop time, an empty or later start is pulled to
									// the stop time. Then a start already in the past is reset to
									// the current minute; that check uses the start parsed before
									// any change in this call.
									tvStopTime.setText(dateTimeStr);

									String startDateStr = tvStartTime.getText()
											.toString();
									if (TextUtils.isEmpty(startDateStr)) {
										tvStartTime.setText(dateTimeStr);
									} else {
										Date startDate = sdf
												.parse(startDateStr);
										if (selectDate.getTime() < startDate
												.getTime()) {
											AppConfig
													.alert("结束时间不能小于开始时间");
											tvStartTime.setText(dateTimeStr);
										}

										if (startDate.getTime() < curDate
												.getTime()) {
											AppConfig
													.alert("开始时间不能小于当前系统时间");
											tvStartTime.setText(curDateStr);
										}
									}
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					});
		}
			break;

		// The option lists come from the packet's settings; showSingleChoiceWindow writes the
		// chosen name to the row's text and its id to the tag.
		case R.id.layAge: {
			showSingleChoiceWindow(tvAge, redPacket.getSettings().getAge());
			break;
		}
		case R.id.laySex: {
			showSingleChoiceWindow(tvSex, redPacket.getSettings().getSex());
			break;
		}
		case R.id.layCarPrice: {
			showSingleChoiceWindow(tvCarPrice, redPacket.getSettings()
					.getCar_price());
			break;
		}
		case R.id.layArea: {
			if (redPacket.getSettings().getPca() != null) {
				// Turns the AreaInfo tree into nested maps for the dialog. Each level holds "id",
				// "name" and a key equal to its own name that maps to its child list, e.g. a
				// province named A becomes {"id":…, "name":"A", "A":[city maps]}; areas have no
				// child key.
				List<AreaInfo> areaInfos = redPacket.getSettings().getPca();

				List<Object> provinceList = new ArrayList<Object>();
				for (int i = 0; i < areaInfos.size(); i++) {
					Map<String, Object> provinceMap = new HashMap<String, Object>();
					AreaInfo provicenInfo = areaInfos.get(i);

					List<Object> cityList = new ArrayList<Object>();
					for (int j = 0; j < provicenInfo.getChildren().size(); j++) {
						Map<String, Object> cityMap = new HashMap<String, Object>();
						AreaInfo cityInfo = provicenInfo.getChildren().get(j);

						List<Object> areaList = new ArrayList<Object>();
						for (int k = 0; k < cityInfo.getChildren().size(); k++) {
							Map<String, Object> areaMap = new HashMap<String, Object>();
							AreaInfo areaInfo = cityInfo.getChildren().get(k);
							areaMap.put("id", areaInfo.getId());
							areaMap.put("name", areaInfo.getName());
							areaList.add(areaMap);
						}

						cityMap.put("id", cityInfo.getId());
						cityMap.put("name", cityInfo.getName());
						cityMap.put(cityInfo.getName(), areaList);
						cityList.add(cityMap);
					}

					provinceMap.put("id", provicenInfo.getId());
					provinceMap.put("name", provicenInfo.getName());
					provinceMap.put(provicenInfo.getName(), cityList);
					provinceList.add(provinceMap);
				}
				// The dialog reads this static list, so it must be assigned before the dialog is
				// built; onDestroy clears it.
				ChangeAddressDialog.provinceList = provinceList;
				final ChangeAddressDialog mChangeAddressDialog = new ChangeAddressDialog(
						this);

				// Preselects the current area by splitting its displayed name on spaces; missing
				// city or area parts are passed as empty strings.
				if (!TextUtils.isEmpty(redPacket.getPca().get("name"))) {
					String[] pcaNameList = (redPacket.getPca().get("name"))
							.split(" ");

					if (pcaNameList.length > 2) {
						mChangeAddressDialog.setAddressByName(pcaNameList[0],
								pcaNameList[1], pcaNameList[2]);
					} else if (pcaNameList.length > 1) {
						mChangeAddressDialog.setAddressByName(pcaNameList[0],
								pcaNameList[1], "");
					} else if (pcaNameList.length > 0) {
						mChangeAddressDialog.setAddressByName(pcaNameList[0],
								"", "");
					}
				}

				mChangeAddressDialog.show();
				mChangeAddressDialog
						.setAddresskListener(new ChangeAddressDialog.OnAddressCListener() {
							@Override
							public void onClick(String province, String city,
									String area, String provinceId,
									String cityId, String areaId) {
								// An all-empty result keeps the previous text and tag; otherwise
								// both are rewritten in the "p-c-a" form publishHB expects.
								if (!TextUtils.isEmpty(province)
										|| !TextUtils.isEmpty(city)
										|| !TextUtils.isEmpty(area)) {
									tvArea.setText(province + " " + city + " "
											+ area);
									tvArea.setTag(provinceId + "-" + cityId
											+ "-" + areaId);
								}
							}
						});
			}

			break;
		}
		case R.id.btnOperhb: {
			hbSend();
			break;
		}

		case R.id.tvNavBack: {
			onBackPressed();
			break;
		}
		case R.id.tvNavFinish: {
			publishHB();
			break;
		}
		}
	}

	/**
	 * The camera choice gets a fresh timestamp name and a matching EXTRA_OUTPUT file, so
	 * onActivityResult can find the photo by name. The gallery choice also gets a new name, used
	 * only for the compressed copy that setPicToView writes.
	 */
	private void showCheckPicDialog() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String[] items = new String[] { "相机", "从相册中选取" };
			mAlertDialog = new AlertDialog.Builder(this).setTitle("选择图片来源")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								curImgName = TimeUtils.getCurrentTimeInLong()
										+ "";
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												Constant.cachePath, curImgName
														+ ".jpg")));
								startActivityForResult(intent,
										CONSULT_DOC_CAMERA);
							} else if (which == 1) {
								curImgName = TimeUtils.getCurrentTimeInLong()
										+ "";
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent,
										CONSULT_DOC_PICTURE);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera result is read from the file that was requested. A gallery URI is resolved to
		// a path and split at its last '/' into folder and file name; if it cannot be resolved
		// nothing happens. A crop result carries its bitmap in the extras. Any result other than
		// OK dismisses the chooser.
		if (resultCode == RESULT_OK) {
			if (requestCode == CONSULT_DOC_CAMERA) {
				scaleImage(curImgName + ".jpg", Constant.cachePath);
			} else if (requestCode == CONSULT_DOC_PICTURE) {
				if (data.getData() != null) {
					String filePath = getRealFilePath(this, data.getData());
					if (filePath != null) {
						int index = filePath.lastIndexOf("/");
						String fileDir = filePath.substring(0, index);
						String fileName = filePath.substring(index + 1);
						scaleImage(fileName, fileDir);
					}
				}
			} else if (requestCode == CONSULT_DOC_CROP) {
				try {
					setPicToView(data);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (mAlertDialog != null) {
				mAlertDialog.cancel();
			}
		}
	}

	/**
	 * A null URI gives null. A URI with no scheme or with a file scheme gives its path. A content
	 * URI is queried for the image DATA column of its first row. Any other scheme, an empty cursor
	 * or a missing column gives null.
	 */
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri) {
			return null;
		}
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
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * BitmapUtils loads and compresses the image from the given folder; a null result shows the
	 * failure alert and uploads nothing.
	 */
	public void scaleImage(String fileName, String savePath) {
		BitmapDrawable bitmapDrawable = BitmapUtils
				.getCompressBitmapFromSDcard(this, fileName, savePath);
		try {
			if (bitmapDrawable != null)
				setPicToView(bitmapDrawable.getBitmap());
			else
				AppConfig.alert("选择图片失败");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the bitmap as a JPEG at quality 100 under the current name; for a camera photo this
	 * overwrites the original file with its compressed copy. Write errors are only printed, and
	 * the upload still goes ahead with the file path and a Base64 preview of the bitmap.
	 */
	@SuppressLint("NewApi")
	private void setPicToView(Bitmap photo) throws FileNotFoundException {
		if (photo != null) {
			String url = Constant.cachePath + "/" + curImgName + ".jpg";
			File temp = new File(url);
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
				String base64Str = null;
				if (photo != null)
					base64Str = BitmapUtils.Bitmap2String(photo);
				updateFile(params, upfiles, curIndex, base64Str);
			}
		}
	}

	/**
	 * Starts the system crop screen for a square 300 by 300 image; "return-data" asks for the
	 * bitmap in the result extras, which the crop branch of onActivityResult reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CONSULT_DOC_CROP);
	}

	/**
	 * Same save and upload as the bitmap version, but the bitmap comes from the crop result under
	 * "data". A result without extras does nothing.
	 */
	@SuppressLint("NewApi")
	private void setPicToView(Intent picdata) throws FileNotFoundException {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			String url = Constant.cachePath + "/" + curImgName + ".jpg";
			File temp = new File(url);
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
				String base64Str = null;
				if (photo != null)
					base64Str = BitmapUtils.Bitmap2String(photo);
				updateFile(params, upfiles, curIndex, base64Str);
			}
		}
	}

	/**
	 * Shows the local preview at once. A new image can only be picked while localUrl is empty, so
	 * url is still empty here and the view shows the uploading label until the handler reports
	 * back.
	 */
	@SuppressLint("HandlerLeak")
	private void updateFile(final Map<String, String> params,
			final Map<String, File> upfiles, int index, final String base64Str) {
		if (!TextUtils.isEmpty(base64Str)) {
			mapImgInfo.put("localUrl", base64Str);

			refreshUpImgView();
		}

		// Built on the main thread, where this method runs from onActivityResult, so handleMessage
		// can update views. It receives 1 with the server data, 2 when the server status is not
		// "1", and 3 on an IO or JSON error.
		Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// The picture was deleted or replaced while it was uploading: this result is not for it.
				if (!TextUtils.equals(base64Str, mapImgInfo.get("localUrl"))) {
					return;
				}
				switch (msg.what) {
				case 1: {
					Map<String, String> mapData = (Map<String, String>) msg.obj;

					mapImgInfo.put("localUrl", base64Str);
					mapImgInfo.put("url", mapData.get("path"));
					mapImgInfo.put("thumb_url", mapData.get("thumb"));

					refreshUpImgView();

					break;
				}
				// Both failure codes keep the preview but set url to "false", so the view shows
				// the retry label and publishHB sends an empty img_url.
				case 2:
				case 3: {
					AppConfig.alert("上传失败");

					mapImgInfo.put("localUrl", base64Str);
					mapImgInfo.put("url", "false");
					mapImgInfo.put("thumb_url", "");

					refreshUpImgView();

					break;
				}
				}
			}
		};

		// The worker thread posts the file as a multipart upload and copies msg, name, path, size
		// and thumb from a status "1" reply; exactly one message is sent whatever the outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Message msg = new Message();
				try {
					String content = UpdateFileUtil.post(Constant.ROMATEURL_UPDATEIMG, params, upfiles);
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

	/**
	 * 展示一个'单选' 弹出框。
	 * 
	 * @param tv
	 * @param mSingleDataList
	 */
	public void showSingleChoiceWindow(final TextView tv,
			final List<Map<String, String>> mSingleDataList) {
		final SingleChoicePopWindow mSingleChoicePopWindow = new SingleChoicePopWindow(
				RedPacketSetActivity.this, mRootView, mSingleDataList);
		mSingleChoicePopWindow.setTitle("请选择");
		mSingleChoicePopWindow.setOnOKButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the chosen row's name to the text and its id to the tag, the same places
				// initVariable filled.
				int selItem = mSingleChoicePopWindow.getSelectItem();

				tv.setText(mSingleDataList.get(selItem).get("name"));
				tv.setTag(mSingleDataList.get(selItem).get("id"));
			}
		});

		// Preselects the row whose id equals the view's current tag, falling back to the first row
		// when none match. The tag must already hold a String, which initVariable sets for every
		// packet whose targeting rows are shown.
		int position = 0;
		for (int i = 0; i < mSingleDataList.size(); i++) {
			String id = (String) tv.getTag();
			if (id.equals(mSingleDataList.get(i).get("id"))) {
				position = i;
				break;
			}
		}
		mSingleChoicePopWindow.setSelectItem(position);

		mSingleChoicePopWindow.show(true);
	}

	@SuppressLint("UseSparseArrays")
	private void publishHB() {

		// Type "2" switches the action to hb_send_advanced and adds the targeting fields; every
		// other type uses hb_send_common.
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);

		String requestAction = "hb_send_common";
		paraMap.put("id", redPacket.getId());
		// A pending upload (empty url) or a failed one ("false") both send an empty img_url, so
		// the failure marker never reaches the server.
		if (TextUtils.isEmpty(mapImgInfo.get("url"))
				|| mapImgInfo.get("url").equals("false")) {
			paraMap.put("img_url", "");
		} else {
			paraMap.put("img_url", mapImgInfo.get("url"));
		}
		paraMap.put("greetings", etContent.getText().toString().trim());
		paraMap.put("send_time", tvStartTime.getText().toString());
		paraMap.put("pause_time", tvStopTime.getText().toString());

		if (redPacket.getType().equals("2")) {
			requestAction = "hb_send_advanced";
			paraMap.put("sex", (String) tvSex.getTag());
			paraMap.put("age", (String) tvAge.getTag());
			paraMap.put("car_price", (String) tvCarPrice.getTag());

			// The area tag is split back into its three ids; with fewer than three parts the
			// location fields are left out of the request.
			String adresssIds[] = ((String) tvArea.getTag()).split("-");
			if (adresssIds == null || adresssIds.length < 3) {
			} else {
				paraMap.put("province", adresssIds[0]);
				paraMap.put("city", adresssIds[1]);
				paraMap.put("area", adresssIds[2]);
			}
		}

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + requestAction, paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {

			@Override
			protected void onPreGet() {
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse,
					boolean isInCache) {
				// A "code" of "-1" hands the message to LocSession.userQuitAction. Otherwise
				// "success" either broadcasts the publish event and closes the screen, or shows
				// the server message. A null response or bad JSON shows the generic load-failure
				// text.
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();

					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(RedPacketSetActivity.this,
									jsonObject.getString("msg"));
						} else {
							if (jsonObject.getBoolean("success")) {
								AppConfig.alert(jsonObject.getString("msg"));

								sendBroadcast(new Intent(
										"broadcast_publish_hb_success"));
								onBackPressed();
							} else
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
	 * Statuses "1" and "3" request sending on and "2" requests it off; other statuses also send
	 * false, though "4" and "5" hide the button. The status is captured at request time so the
	 * callback flips from the state that was sent.
	 */
	private void hbSend() {
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("token", LocSession.userToken);
		paraMap.put("id", redPacket.getId());
		final String status = redPacket.getStatus();
		boolean isSend = false;
		if (status.equals("1") || status.equals("3")) {
			isSend = true;
		} else if (status.equals("2")) {
			isSend = false;
		}
		paraMap.put("send", isSend + "");

		HttpRequest httpRequest = new HttpRequest(
				Constant.ROMATEURL + Constant.HB_SEND,
				paraMap);
		httpCache.httpPost(httpRequest, new HttpCache.HttpCacheListener() {

			@Override
			protected void onPreGet() {
			}

			@SuppressLint("UseSparseArrays")
			@Override
			protected void onPostGet(HttpResponse httpResponse,
					boolean isInCache) {
				if (httpResponse != null) {
					String content = httpResponse.getResponseBody();

					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getString("code").equals("-1")) {
							LocSession.userQuitAction(RedPacketSetActivity.this,
									jsonObject.getString("msg"));
						} else {
							if (jsonObject.getBoolean("success")) {
								AppConfig.alert(jsonObject.getString("msg"));

								// On success the local status and label move to the opposite
								// state, "1" or "3" to "2" and "2" to "3", so the next tap sends
								// the reverse request without reloading the packet.
								if ((status.equals("1") || status.equals("3"))) {
									btnOperhb.setText("暂停发放");
									redPacket.setStatus("2");
								} else if (status.equals("2")) {
									btnOperhb.setText("开始发放");
									redPacket.setStatus("3");
								}

								sendBroadcast(new Intent(
										"broadcast_set_hb_state_success"));
							} else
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static area list set for this packet's dialog is cleared so it does not outlive the
		// activity.
		ChangeAddressDialog.provinceList = null;
	}
}
