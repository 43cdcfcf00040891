// Stand-in for the shop's base library (com.yobn.baselib): icons of the tab page indicator's tabs.
package com.yobn.baselib.view.frametabsH;

/**
 * 由PagerAdapter实现，给每个标签提供图标和选中时的图标
 */
public interface IconPagerAdapter {
	int getIconResId(int index);

	int getSelectIconResId(int index);
}
