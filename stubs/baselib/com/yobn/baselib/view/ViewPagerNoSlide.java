// Stand-in for the shop's base library (com.yobn.baselib): a ViewPager that changes page only through setCurrentItem.
package com.yobn.baselib.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能滑动翻页的ViewPager，只能用setCurrentItem切换
 */
public class ViewPagerNoSlide extends ViewPager {

	public ViewPagerNoSlide(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 不拦截，触摸留给页面内容
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 不处理滑动
		return false;
	}
}
