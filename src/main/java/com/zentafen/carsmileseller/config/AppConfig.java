/*
 * Initializes process-wide state when the application starts, then keeps it in static fields that
 * other classes read. onCreate stores the application context first, because the message store and
 * alert read the static context. It then creates the storage folder, installs the crash handler,
 * records version and device details, registers for push, and configures the image loader. Alert
 * throttles toast messages through one shared Toast.
 */
package com.zentafen.carsmileseller.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.zentafen.carsmileseller.dbhelp.MsgDBAdmin;
import com.zentafen.carsmileseller.util.CrashHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;

import org.json.JSONObject;

public class AppConfig extends Application {

	/**
	 * Set at the start of onCreate. alert depends on it, so it must not be called before startup.
	 */
	public static Context context;
	/**
	 * Stays null if external storage is not mounted or the folder cannot be created.
	 */
	public static String sdcardDataDir;
	public static int versionCode;
	public static JSONObject phoneInfo;

	public static String versionName = "";
	private final String CHANNEL_PACKAGE_NAME = "baidu";
	public static boolean xgIsDebug = false;
	public static String xgToken;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		initDb();
		initEnv();
		initLocalVersion();
		initXGPush();
		initImageLoader(getApplicationContext());
	}

	private void initImageLoader(Context applicationContext) {
		 ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		 config.threadPriority(3);
		 config.denyCacheImageMultipleSizesInMemory();
		 config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		 // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
		 config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		 // LIFO loads the most recently requested images first, which suits scrolling lists.
		 config.tasksProcessingOrder(QueueProcessingType.LIFO);
		 // xgIsDebug also switches the image loader's debug logs.
		 if (xgIsDebug) {
			 config.writeDebugLogs();
		 }
		 ImageLoader.getInstance().init(config.build());
	}

	private void initDb() {
		// The local message store keeps the application context, not a screen's.
		MsgDBAdmin.getInstance(context);
	}

	public void initEnv() {
		// 创建保存数据的文件夹
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/carsmileseller/");
			if (!file.exists()) {
				// The path is recorded only if mkdirs succeeds. A failed create leaves
				// sdcardDataDir null.
				if (file.mkdirs()) {
					sdcardDataDir = file.getAbsolutePath();
				}
			} else {
				sdcardDataDir = file.getAbsolutePath();
			}
		}
		// 设置全局捕获异常线程
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init();
	}

	public void initLocalVersion() {
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, versionCode stays 0 and versionName stays empty.
			e.printStackTrace();
		}

		String SystemVersion = android.os.Build.VERSION.RELEASE;// 手机系统版本
		String channelName = CHANNEL_PACKAGE_NAME;// 下载渠道
		String mobile = android.os.Build.MODEL;
		JSONObject jsonItem = new JSONObject();
		try {
			jsonItem.put("name", "seller");
			jsonItem.put("system_version", SystemVersion);
			jsonItem.put("version", versionName);
			jsonItem.put("software_download_channel", channelName);
			jsonItem.put("system_name", "Android");
			jsonItem.put("mobile_model", mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// phoneInfo is assigned even if a put failed, so it may lack some keys.
		phoneInfo = jsonItem;
	}

	private void initXGPush() {
		XGPushConfig.enableDebug(this, xgIsDebug);
		Context context = getApplicationContext();
		XGPushManager.registerPush(context, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				// The token arrives asynchronously. Until success it stays null, and onFail leaves
				// it unchanged.
				xgToken = data.toString();
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
			}
		});

	}

	private static long preShowTime;
	private static Toast toast;

	public synchronized static void alert(String msg) {
		// At most one toast per 2000 ms. Other calls are dropped, not queued. Example: a call at
		// t=0 shows; one at t=1500 is dropped; one at t=2000 shows.
		if (System.currentTimeMillis() - preShowTime >= 2000) {
			if (toast == null) {
				// One Toast is reused and only its text replaced, so toasts never stack.
				toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			} else
				toast.setText(msg);
			toast.show();
			preShowTime = System.currentTimeMillis();
		}
	}

	public synchronized static void alert(int id) {
		// Shares the same timer and Toast as the string version, so the two variants throttle each
		// other.
		if (System.currentTimeMillis() - preShowTime >= 2000) {
			if (toast == null) {
				toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
			} else
				toast.setText(id);
			toast.show();
			preShowTime = System.currentTimeMillis();
		}
	}

}
