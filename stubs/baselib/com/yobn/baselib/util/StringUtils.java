// Stand-in for the shop's base library (com.yobn.baselib): small string helpers.
package com.yobn.baselib.util;

public class StringUtils {

	/** Groups the text by four: "123456789" gives "1234 5678 9". */
	public static String insertSpace(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (i > 0 && i % 4 == 0)
				sb.append(' ');
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}

	public static String clearSpace(String str) {
		return str.replace(" ", "");
	}

	/** Drops trailing zeros of a decimal and a dangling dot: "12.50" gives "12.5", "12.00" gives "12". */
	public static String subZeroAndDot(String str) {
		if (str.indexOf('.') > 0) {
			str = str.replaceAll("0+$", "");
			str = str.replaceAll("\\.$", "");
		}
		return str;
	}

	/** Null or "" gives "0"; anything else is returned as it is. */
	public static String emptyStrToZero(String str) {
		return str == null || str.length() == 0 ? "0" : str;
	}
}
