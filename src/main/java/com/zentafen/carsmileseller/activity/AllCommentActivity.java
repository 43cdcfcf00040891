/*
 * Builds a three-page comment browser. onCreate turns away launches without a curId extra, then
 * creates one CommentTotalFrame per tab, gives each the launching intent's extras plus its own
 * type, and registers this activity as its listener. TabsAdapter serves those fragments in list
 * order and takes its titles from CONTENT, so fragmentList and CONTENT must keep the same length
 * and order. The ViewPager is bound to the indicator, which reads the titles again when
 * setCommentCount calls notifyDataSetChanged.
 */
package com.zentafen.carsmileseller.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zentafen.carsmileseller.R;
import com.zentafen.carsmileseller.common.BaseActivity;
import com.zentafen.carsmileseller.fragment.CommentTotalFrame;
import com.yobn.baselib.view.frametabsH.TabPageIndicatorFavo;

import java.util.ArrayList;
import java.util.List;

/**
 * Three tabs of comments, each a CommentTotalFrame with its own "type". Tab titles carry counts
 * that come back through setCommentCount.
 */
public class AllCommentActivity extends BaseActivity implements View.OnClickListener, CommentTotalFrame.OnCommentDataListener {
	
	public static final int ACTION_SHOP = 1, ACTION_GOODS = 2;
	// Per screen: setCommentCount writes the counts into it.
	private final String[] CONTENT = new String[] { "全部评价", "差评", "未读"};
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	private TextView tvNavBack;
	private TabPageIndicatorFavo indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a non-empty curId the activity finishes before any layout or fragment is
		// created, and the return stops onCreate from going on to build the tabs.
		String passInfo = getIntent().getStringExtra("curId");
		if(TextUtils.isEmpty(passInfo)){
			finish();
			return;
		}
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_all_comment);
		
		CommentTotalFrame allCommentFragment = new CommentTotalFrame();
		allCommentFragment.setOnCommentDataListener(this);
		Bundle bundle = getIntent().getExtras();
		// The type argument tells the fragment which list this tab shows, and the other extras
		// from the intent, including curId, go along with it.
		bundle.putInt("type", CommentTotalFrame.TYPE_ALL);
		allCommentFragment.setArguments(bundle);
		fragmentList.add(allCommentFragment);
		
		CommentTotalFrame badCommentFragment = new CommentTotalFrame();
		badCommentFragment.setOnCommentDataListener(this);
		Bundle badBundle = getIntent().getExtras();
		badBundle.putInt("type", CommentTotalFrame.TYPE_BAD);
		badCommentFragment.setArguments(badBundle);
		fragmentList.add(badCommentFragment);

		CommentTotalFrame unreadCommentFragment = new CommentTotalFrame();
		unreadCommentFragment.setOnCommentDataListener(this);
		Bundle unreadBundle = getIntent().getExtras();
		unreadBundle.putInt("type", CommentTotalFrame.TYPE_UNREAD);
		unreadCommentFragment.setArguments(unreadBundle);
		fragmentList.add(unreadCommentFragment);
		
		FragmentPagerAdapter adapter = new TabsAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// With three pages, a limit of 2 keeps every fragment alive on either side of the current
		// one, so swiping between tabs does not destroy their views.
		pager.setOffscreenPageLimit(2);
		indicator = (TabPageIndicatorFavo)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		initView();
	}

	private void initView(){
		findViewById(R.id.ilayNav).setBackgroundResource(R.color.white);
		tvNavBack = (TextView) findViewById(R.id.tvNavBack);
		tvNavBack.setText("团购评价");
		tvNavBack.setOnClickListener(this);
		tvNavBack.setTextColor(getResources().getColor(R.color.titleFont4White));
		Drawable drawableLeft = this.getResources().getDrawable(R.drawable.iv_back_black);
		if (drawableLeft != null) {
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
					drawableLeft.getMinimumHeight());
			tvNavBack.setCompoundDrawables(drawableLeft, null, null, null);
		}
		
		findViewById(R.id.vNavDivider).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvNavBack:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	class TabsAdapter extends FragmentPagerAdapter {
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT even if a position past its length is
			// requested.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt fragment rather than making a new one; FragmentPagerAdapter
			// calls this only when it has no fragment for that position yet.
			return fragmentList.get(position);
		}
	}
	
	@Override
	public void setCommentCount(String allCount,
			String waitReplyCount,
			String badCount) {
		// The arguments are not used in parameter order: badCount goes to the negative
		// tab and waitReplyCount to the unread tab. notifyDataSetChanged redraws the titles from
		// CONTENT.
		CONTENT[0] ="全部评价(" +allCount + ")";
		CONTENT[1] = "差评(" + badCount + ")";
		CONTENT[2] = "未读(" + waitReplyCount + ")";
		indicator.notifyDataSetChanged();
	}
}
