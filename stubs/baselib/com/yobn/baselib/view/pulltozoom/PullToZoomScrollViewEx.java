// Stand-in for the shop's base library (com.yobn.baselib): a ScrollView with a header, a zoom view that stretches on a pull down, and content.
package com.yobn.baselib.view.pulltozoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 可下拉缩放的ScrollView：依次放头部容器(头部视图，其后是缩放视图)和内容视图。
 * 缩放视图只在可缩放时显示；在顶部下拉时拉伸缩放视图并通知OnScrollRefresh。
 */
public class PullToZoomScrollViewEx extends ScrollView {

	public interface OnChangeTitleListener {
		/**
		 * @param distance 滚动的距离
		 * @param scrollY 缩放视图被拉伸的距离
		 * @param isHideHeader 头部是否隐藏
		 * @param parentY 头部容器顶部到可见区域顶部的距离
		 * @param headerContainer 头部容器
		 */
		void onScroll(int distance, float scrollY, boolean isHideHeader, int parentY, FrameLayout headerContainer);
	}

	public interface OnScrollRefresh {
		void OnPullToRefresh();
	}

	private final LinearLayout mRootContainer;
	private final FrameLayout mHeaderContainer;
	private View mHeaderView;
	private View mZoomView;
	private View mContentView;
	private int mZoomHeight;

	private boolean mParallax = true;
	private boolean mHideHeader;
	private boolean mZoomEnabled = true;
	private OnChangeTitleListener mOnChangeTitleListener;
	private OnScrollRefresh mOnScrollRefresh;

	private final int mTouchSlop;
	private final int mRefreshDistance;
	private float mDownY;
	private boolean mPulling;
	private float mStretch;

	public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = (int) (50 * context.getResources().getDisplayMetrics().density);
		mRootContainer = new LinearLayout(context);
		mRootContainer.setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer = new FrameLayout(context);
		mRootContainer.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mRootContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setHeaderView(View headerView) {
		if (mHeaderView != null) {
			mHeaderContainer.removeView(mHeaderView);
		}
		mHeaderView = headerView;
		// 头部放在最前，findViewById先找到头部的控件；并画在缩放视图之上
		headerView.setTranslationZ(1);
		mHeaderContainer.addView(headerView, 0);
		headerView.setVisibility(mHideHeader ? GONE : VISIBLE);
	}

	public void setZoomView(View zoomView) {
		if (mZoomView != null) {
			mHeaderContainer.removeView(mZoomView);
		}
		mZoomView = zoomView;
		mHeaderContainer.addView(zoomView);
		zoomView.setVisibility(mZoomEnabled ? VISIBLE : GONE);
	}

	public void setScrollContentView(View contentView) {
		if (mContentView != null) {
			mRootContainer.removeView(mContentView);
		}
		mContentView = contentView;
		mRootContainer.addView(contentView);
	}

	public void setParallax(boolean parallax) {
		mParallax = parallax;
		if (!parallax) {
			mHeaderContainer.setTranslationY(0);
		}
	}

	public void setHideHeader(boolean hideHeader) {
		mHideHeader = hideHeader;
		if (mHeaderView != null) {
			mHeaderView.setVisibility(hideHeader ? GONE : VISIBLE);
		}
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		mZoomEnabled = zoomEnabled;
		if (mZoomView != null) {
			mZoomView.setVisibility(zoomEnabled ? VISIBLE : GONE);
		}
	}

	public void setOnChangeTitleListener(OnChangeTitleListener listener) {
		mOnChangeTitleListener = listener;
	}

	public void setOnScrollRefresh(OnScrollRefresh listener) {
		mOnScrollRefresh = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mParallax) {
			// 头部以一半速度滚动
			mHeaderContainer.setTranslationY(Math.min(t, mHeaderContainer.getHeight()) / 2f);
		}
		if (mOnChangeTitleListener != null) {
			mOnChangeTitleListener.onScroll(t, mStretch, mHideHeader, t - mHeaderContainer.getTop(), mHeaderContainer);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mPulling
				&& getScrollY() == 0 && ev.getY() - mDownY > mTouchSlop) {
			mPulling = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && getScrollY() == 0 && ev.getY() - mDownY > mTouchSlop) {
				mPulling = true;
			}
			if (mPulling) {
				stretchZoom(Math.max(0, ev.getY() - mDownY) / 2);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				stretchZoom(0);
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - mDownY > mRefreshDistance
						&& mOnScrollRefresh != null) {
					mOnScrollRefresh.OnPullToRefresh();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** 拉伸缩放视图 */
	private void stretchZoom(float stretch) {
		mStretch = stretch;
		if (!mZoomEnabled || mZoomView == null) {
			return;
		}
		if (mZoomHeight == 0) {
			mZoomHeight = mZoomView.getHeight();
		}
		ViewGroup.LayoutParams params = mZoomView.getLayoutParams();
		params.height = stretch > 0 ? mZoomHeight + (int) stretch : ViewGroup.LayoutParams.WRAP_CONTENT;
		mZoomView.setLayoutParams(params);
	}
}
