/*
 * Keeps two sets of display options, a plain one and a circle-cropped one, and sends every request
 * to the shared image loader with one of them. Both options show the default user picture when the
 * URL is empty or loading fails. ImageLoader must be initialised before the first displayImage
 * call.
 */
package com.zentafen.carsmileseller.util;

import android.widget.ImageView;

import com.zentafen.carsmileseller.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Shows pictures through the image loader AppConfig initialises, cached in memory and on disk.
 */
public class ImageLoaderUtil {

	private static ImageLoaderUtil instance;

	private DisplayImageOptions options;
	private DisplayImageOptions roundOptions;

	private ImageLoaderUtil() {
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_user_pic_default)
				.showImageOnFail(R.drawable.img_user_pic_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// cloneFrom copies the placeholders and cache flags, so the only difference between the
		// two sets is the circle displayer.
		roundOptions = new DisplayImageOptions.Builder()
				.cloneFrom(options)
				.displayer(new CircleBitmapDisplayer())
				.build();
	}

	/**
	 * Synchronized lazy creation, so both option sets are built once and shared.
	 */
	public static synchronized ImageLoaderUtil getInstance() {
		if (instance == null) {
			instance = new ImageLoaderUtil();
		}
		return instance;
	}

	/**
	 * @param round : true shows the picture as a circle (shop and user pictures)
	 */
	public void displayImage(String url, ImageView view, boolean round) {
		// Loading runs in the background and fills the view when done; an empty or null URL shows
		// the default picture at once.
		ImageLoader.getInstance().displayImage(url, view, round ? roundOptions : options);
	}
}
