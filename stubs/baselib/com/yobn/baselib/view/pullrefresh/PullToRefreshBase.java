// Stand-in for the shop's base library (com.yobn.baselib): a layout that refreshes its list on a pull from the top or the bottom.
package com.yobn.baselib.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的容器。可刷新的列表带一行头部(下拉提示和最后更新时间)，
 * 所以列表项的位置从1开始。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements AbsListView.OnScrollListener {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** 头部的下拉提示 */
	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			mLastUpdatedLabel = label;
			updateHeader();
		}
	}

	private static final String HINT_PULL = "下拉刷新";
	private static final String HINT_REFRESHING = "正在加载...";

	private final T mRefreshableView;
	private final TextView mHeaderView;
	private final LoadingLayoutProxy mLoadingLayoutProxy = new LoadingLayoutProxy();
	private final int mTouchSlop;
	private final int mRefreshDistance;

	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private CharSequence mLastUpdatedLabel;
	private boolean mRefreshing;
	private boolean mLastItemVisible;

	private float mDownY;
	private boolean mPulling;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = (int) (50 * context.getResources().getDisplayMetrics().density);

		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		int padding = mRefreshDistance / 4;
		mHeaderView.setPadding(padding, padding, padding, padding);
		updateHeader();
		ListView listView = (ListView) mRefreshableView;
		listView.addHeaderView(mHeaderView, null, false);
		listView.setOnScrollListener(this);
	}

	/** 创建可刷新的列表 */
	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		mCurrentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
	}

	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy() {
		return mLoadingLayoutProxy;
	}

	/** 刷新结束，恢复头部提示 */
	public final void onRefreshComplete() {
		mRefreshing = false;
		updateHeader();
	}

	private void updateHeader() {
		String text = mRefreshing ? HINT_REFRESHING : HINT_PULL;
		if (mLastUpdatedLabel != null) {
			text += "\n" + mLastUpdatedLabel;
		}
		mHeaderView.setText(text);
	}

	private boolean isReadyForPullStart() {
		AbsListView list = (AbsListView) mRefreshableView;
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean isReadyForPullEnd() {
		AbsListView list = (AbsListView) mRefreshableView;
		int count = list.getChildCount();
		if (count == 0) {
			return true;
		}
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	/**
	 * 移动超过触摸阈值时判断是否开始拉动，返回是否正在拉动
	 */
	private boolean checkPullStart(MotionEvent ev) {
		if (mPulling || mRefreshing || mMode == Mode.DISABLED) {
			return mPulling;
		}
		float dy = ev.getY() - mDownY;
		if (dy > mTouchSlop && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && isReadyForPullStart()) {
			mCurrentMode = Mode.PULL_FROM_START;
			mPulling = true;
		} else if (dy < -mTouchSlop && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH) && isReadyForPullEnd()) {
			mCurrentMode = Mode.PULL_FROM_END;
			mPulling = true;
		}
		return mPulling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			return checkPullStart(ev);
		default:
			return mPulling;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			return mMode != Mode.DISABLED;
		case MotionEvent.ACTION_MOVE:
			if (checkPullStart(ev)) {
				// 内容跟随手指移动一半距离
				float dy = ev.getY() - mDownY;
				scrollTo(0, (int) (mCurrentMode == Mode.PULL_FROM_START ? -Math.max(dy, 0) : -Math.min(dy, 0)) / 2);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollTo(0, 0);
			if (mPulling) {
				mPulling = false;
				float dy = ev.getY() - mDownY;
				boolean far = mCurrentMode == Mode.PULL_FROM_START ? dy > mRefreshDistance : -dy > mRefreshDistance;
				if (far && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					mRefreshing = true;
					updateHeader();
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh(this);
					}
				}
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean lastVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
		if (lastVisible && !mLastItemVisible && mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		mLastItemVisible = lastVisible;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
