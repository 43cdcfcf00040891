/*
 * Base pager over a list of picture sources that reports each change of the shown page to an
 * optional listener. Subclasses only build the page view; the page count, view matching and page
 * removal are handled here.
 */
package com.zentafen.carsmileseller.touchimage;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a list of picture sources and reports which page is shown.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	protected final Context mContext;
	protected final List<String> mResources;
	/**
	 * Starts at -1, so the first setPrimaryItem call, at position 0, is reported as a change.
	 */
	private int mCurrentPosition = -1;
	private OnItemChangeListener mOnItemChangeListener;

	public BasePagerAdapter(Context context, List<String> resources) {
		this.mContext = context;
		this.mResources = resources;
	}

	/**
	 * Called with the position of the page shown, the first one included.
	 */
	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		mOnItemChangeListener = listener;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// ViewPager calls setPrimaryItem repeatedly for the same page, so only a real change
		// reaches the listener.
		if (mCurrentPosition == position)
			return;
		mCurrentPosition = position;
		if (mOnItemChangeListener != null)
			mOnItemChangeListener.onItemChange(position);
	}

	@Override
	public int getCount() {
		return mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are their own keys: instantiateItem must return the view it added.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page's view when the pager drops it, which keeps only nearby pages in the
		// container.
		container.removeView((View) object);
	}
}
