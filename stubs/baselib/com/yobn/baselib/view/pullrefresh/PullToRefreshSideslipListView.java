// Stand-in for the shop's base library (com.yobn.baselib): a pull-to-refresh list whose rows slide open sideways.
package com.yobn.baselib.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新的侧滑列表
 */
public class PullToRefreshSideslipListView extends PullToRefreshBase<SlideMenuListView> {

	public PullToRefreshSideslipListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SlideMenuListView createRefreshableView(Context context) {
		return new SlideMenuListView(context);
	}
}
