/*
 * Shows a first-run walkthrough of three pages in a ViewPager, each a WelFragment that gets an
 * image resource id through its arguments. The tab indicator is bound to the pager but hidden, and
 * the back key does nothing on this screen.
 */
package com.zentafen.carsmileseller.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.fragment.WelFragment;
import com.yobn.baselib.view.frametabsH.TabPageIndicator;

/**
 * 第一次进入
 *
 */
public class FirstInstallActivity extends BaseActivity {
	
	/**
	 * Only the length drives paging, so three entries give three pages. The letters serve only as
	 * page titles for the hidden indicator.
	 */
	private static final String[] CONTENT = new String[] { "A", "B", "C" };

	private TabPageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		setContentView(R.layout.activity_firstinstall);
	    FragmentPagerAdapter adapter = new PagesAdapter(getSupportFragmentManager());

	    ViewPager pager = (ViewPager)findViewById(R.id.pager);
	    pager.setAdapter(adapter);

	    indicator = (TabPageIndicator)findViewById(R.id.indicator);
	    indicator.setViewPager(pager);
	    indicator.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {}
	
    class PagesAdapter extends FragmentPagerAdapter {
        public PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        @Override public int getCount() {
            return CONTENT.length;
        }

        @Override public Fragment getItem(int position) {
        	WelFragment welFragment;
        	switch (position) {
			case 0:{
				welFragment = new WelFragment();
		        Bundle data = new Bundle();
		        data.putInt("drawableId", R.drawable.img_one);
		        welFragment.setArguments(data);
		        break;
			}
			case 1:{
				welFragment = new WelFragment();
		        Bundle data = new Bundle();
		        data.putInt("drawableId", R.drawable.img_two);
		        welFragment.setArguments(data);
		        break;
			}
			// Every position from 2 upward gets the third image and the isLast flag; with getCount
			// at 3, that is only the final page.
			default:{
				welFragment = new WelFragment();
		        Bundle data = new Bundle();
		        data.putInt("drawableId", R.drawable.img_third);
		        data.putBoolean("isLast", true);
		        welFragment.setArguments(data);
				break;
			}
			}
        	return welFragment;
        }
    }
}
