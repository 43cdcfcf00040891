/*
 * Builds one full-size ImageView per URL and loads the picture into it through the shared image
 * loader, without rounding.
 */
package com.zentafen.carsmileseller.touchimage;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentafen.carsmileseller.util.ImageLoaderUtil;

import java.util.List;

/**
 * Shows the picture of each URL on its own page.
 */
public class UrlPagerAdapter extends BasePagerAdapter {

	public UrlPagerAdapter(Context context, List<String> urls) {
		super(context, urls);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new view is created for each page because destroyItem removes the old one from the
		// container.
		ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoaderUtil.getInstance().displayImage(mResources.get(position), imageView, false);
		// The view itself is returned as the page key, matching the identity check in
		// isViewFromObject.
		container.addView(imageView, 0);
		return imageView;
	}
}
