// Stand-in for the shop's base library (com.yobn.baselib): the kind of network the device is on.
package com.yobn.baselib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

	/** "disconnect" without a connected network, else its type name such as "WIFI" or "MOBILE". */
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "disconnect";
		return info.getTypeName();
	}
}
