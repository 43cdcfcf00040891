/*
 * Hosts the order tab: a ViewPager of three OrderTotalFrame pages with a tab indicator, each page
 * given a "type" argument of "0", "1" or "2" for all, awaiting payment and awaiting verification.
 * Each page reports counts through OnOrderDataListener.setOrderCount, which rewrites the tab
 * titles and redraws the indicator. The view and pages are built once and reused on later
 * onCreateView calls.
 */
package com.zentafen.carsmileseller.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseFragment;
import com.yobn.baselib.view.frametabsH.TabPageIndicatorFavo;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单首页
 */
public class OrderFrame extends BaseFragment implements OrderTotalFrame.OnOrderDataListener {
	private View layout;
	private TextView tvNavBack;

	private TabPageIndicatorFavo indicator;
	private ViewPager pager;
	private FragmentPagerAdapter adapter;
	/**
	 * Tab titles, rewritten by setOrderCount; index i matches fragmentList index i and type
	 * argument i.
	 */
	private String[] CONTENT = new String[] { "全部", "待付款", "待验证" };
	/**
	 * The three pages in tab order; TabsAdapter hands out these same instances.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (layout == null) {
			layout = inflater.inflate(R.layout.frame_order, container, false);
			layout.findViewById(R.id.ilayNav).setBackgroundResource(
					R.color.white);
			tvNavBack = (TextView) layout.findViewById(R.id.tvNavBack);
			tvNavBack.setCompoundDrawables(null, null, null, null);
			tvNavBack.setText("订单");
			tvNavBack.setTextColor(getResources().getColor(
					R.color.titleFont4White));
			layout.findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);
			
			// OrderTotalFrame用于内容加载
			OrderTotalFrame frame0 = new OrderTotalFrame();
			// Every page reports back to this fragment, so whichever page loads last sets all
			// three tab counts.
			frame0.setOnOrderDataListener(this); // 用于监听数据返回
			Bundle bundle0 = new Bundle();
			bundle0.putString("type", "0");
			frame0.setArguments(bundle0);
			fragmentList.add(frame0);
			
			OrderTotalFrame frame1 = new OrderTotalFrame();
			frame1.setOnOrderDataListener(this); // 用于监听数据返回
			Bundle bundle1 = new Bundle();
			bundle1.putString("type", "1");
			frame1.setArguments(bundle1);
			fragmentList.add(frame1);

			OrderTotalFrame frame2 = new OrderTotalFrame();
			frame2.setOnOrderDataListener(this);
			Bundle bundle2 = new Bundle();
			bundle2.putString("type", "2");
			frame2.setArguments(bundle2);
			fragmentList.add(frame2);

			// The child fragment manager is used because the pages are nested inside this
			// fragment.
			adapter = new TabsAdapter(getChildFragmentManager());
			pager = (ViewPager) layout.findViewById(R.id.pager);
			pager.setAdapter(adapter);
			// A limit of 2 keeps both neighbours of any page alive, so with three tabs no page is
			// destroyed by swiping.
			pager.setOffscreenPageLimit(2);

			indicator = (TabPageIndicatorFavo) layout
					.findViewById(R.id.indicator);
			indicator.setViewPager(pager);
		}

		ViewGroup parent = (ViewGroup) layout.getParent();
		if (parent != null) {
			parent.removeView(layout);
		}

		return layout;
	}

	/**
	 * 用于衔接内容
	 */
	class TabsAdapter extends FragmentPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any position inside the three titles.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}
	}

	@Override
	public void setOrderCount(String allCount, String waitPayCount,
			String waitValidateCount) {
		// Each call replaces whole titles; for example, allCount "12" gives "全部(12)", so repeated
		// calls never stack counts.
		CONTENT[0] = "全部(" + allCount + ")";
		CONTENT[1] = "待付款(" + waitPayCount + ")";
		CONTENT[2] = "待验证(" + waitValidateCount + ")";
		
		// indicator is created in onCreateView, so this callback must arrive after the view is
		// built.
		indicator.notifyDataSetChanged();
	}

	/**
	 * Public mutable static integer codes 1 to 4, named for cancel, delete, refund and comment;
	 * nothing in this class reads them.
	 */
	public static int ORDER_OP_CANCEL = 1;
	public static int ORDER_OP_DELETE = 2;
	public static int ORDER_OP_REFUND = 3;
	public static int ORDER_OP_COMMENT = 4;
}
