// Stand-in for the shop's base library (com.yobn.baselib): a ListView whose rows slide sideways to show a hidden part.
package com.yobn.baselib.view.pullrefresh;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * 侧滑列表：横向滑动一行，把该行滚动到露出右侧隐藏部分(行的负右内边距)；slideBack()收回打开的行
 */
public class SlideMenuListView extends ListView {
	/** 向左滑动露出右侧 */
	public static final int MOD_RIGHT = 2;

	private final int mTouchSlop;
	private int mMode;
	private float mDownX;
	private float mDownY;
	private View mTouchItem;
	private View mOpenItem;
	private int mStartScroll;
	private boolean mSliding;

	public SlideMenuListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void initSlideMode(int mode) {
		mMode = mode;
	}

	/** 收回打开的行 */
	public void slideBack() {
		if (mOpenItem != null) {
			mOpenItem.scrollTo(0, 0);
			mOpenItem = null;
		}
	}

	/** 行右侧隐藏部分的宽度 */
	private static int hiddenWidth(View item) {
		return Math.max(0, -item.getPaddingRight());
	}

	/**
	 * 处理侧滑，返回事件是否被侧滑用掉
	 */
	private boolean handleSlide(MotionEvent ev) {
		if (mMode != MOD_RIGHT) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSliding = false;
			int position = pointToPosition((int) mDownX, (int) mDownY);
			mTouchItem = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (mOpenItem != null && mOpenItem != mTouchItem) {
				slideBack();
			}
			return false;
		}
		case MotionEvent.ACTION_MOVE: {
			float dx = ev.getX() - mDownX;
			if (!mSliding && mTouchItem != null && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& (dx < 0 || mTouchItem.getScrollX() > 0)) {
				mSliding = true;
				mStartScroll = mTouchItem.getScrollX();
				// 取消列表自身的点击和滚动
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			if (mSliding) {
				int x = Math.max(0, Math.min(hiddenWidth(mTouchItem), mStartScroll - (int) dx));
				mTouchItem.scrollTo(x, 0);
			}
			return mSliding;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mSliding) {
				return false;
			}
			mSliding = false;
			int width = hiddenWidth(mTouchItem);
			if (mTouchItem.getScrollX() > width / 2) {
				mTouchItem.scrollTo(width, 0);
				mOpenItem = mTouchItem;
			} else {
				mTouchItem.scrollTo(0, 0);
				if (mOpenItem == mTouchItem) {
					mOpenItem = null;
				}
			}
			return true;
		default:
			return mSliding;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleSlide(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleSlide(ev) || super.onTouchEvent(ev);
	}
}
