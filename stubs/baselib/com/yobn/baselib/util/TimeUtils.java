// Stand-in for the shop's base library (com.yobn.baselib): the current time.
package com.yobn.baselib.util;

public class TimeUtils {

	public static long getCurrentTimeInLong() {
		return System.currentTimeMillis();
	}
}
