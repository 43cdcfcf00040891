// Stand-in for the shop's base library (com.yobn.baselib): measures and clears the app's cache folders.
package com.yobn.baselib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DataCleanManagerUtil {

	/** Size of the internal and (when mounted) external cache folders, e.g. "0k", "12.5KB", "3.2MB". */
	public static String getTotalCacheSize(Context context) {
		long size = folderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			size += folderSize(context.getExternalCacheDir());
		return formatSize(size);
	}

	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			deleteContents(context.getExternalCacheDir());
	}

	private static long folderSize(File file) {
		if (file == null || !file.exists())
			return 0;
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += folderSize(child);
		return size;
	}

	private static void deleteContents(File dir) {
		if (dir == null)
			return;
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				deleteContents(child);
			child.delete();
		}
	}

	private static String formatSize(long size) {
		double kb = size / 1024.0;
		if (kb < 1)
			return "0k";
		double mb = kb / 1024;
		if (mb < 1)
			return scale(kb) + "KB";
		double gb = mb / 1024;
		if (gb < 1)
			return scale(mb) + "MB";
		return scale(gb) + "GB";
	}

	private static String scale(double value) {
		return new BigDecimal(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
	}
}
