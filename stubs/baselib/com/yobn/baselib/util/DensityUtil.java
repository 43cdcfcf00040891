// Stand-in for the shop's base library (com.yobn.baselib): converts dp and sp to pixels.
package com.yobn.baselib.util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

	public static int dip2px(Context context, float dpValue) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
				context.getResources().getDisplayMetrics()));
	}

	public static int sp2px(Context context, float spValue) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
				context.getResources().getDisplayMetrics()));
	}
}
