// Stand-in for the shop's base library (com.yobn.baselib): the tab page indicator used for the order and comment tabs.
package com.yobn.baselib.view.frametabsH;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 与TabPageIndicator相同的标签页指示器
 */
public class TabPageIndicatorFavo extends TabPageIndicator {

	public TabPageIndicatorFavo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
