// Stand-in for the shop's base library (com.yobn.baselib): input format checks.
package com.yobn.baselib.util;

public class RegexUtils {

	public static boolean isNum(String str) {
		return str.matches("\\d+");
	}

	/** A mobile number (13812345678) or a landline with area code (010-12345678, 07551234567). */
	public static boolean isPhone(String str) {
		return str.matches("1[3-9]\\d{9}") || str.matches("0\\d{2,3}-?\\d{7,8}");
	}

	public static boolean isEnglishNum(String str) {
		return str.matches("[A-Za-z0-9]+");
	}
}
