/*
 * Fills the main content area with three swipeable tabs, for devices, messages and members, shown
 * through a ViewPager and a TabLayout whose tabs get custom icon-and-title views. onCreateView
 * builds the tab fragment list before ViewInit, because the pager adapter reads that list for its
 * count and items. MainFragment is a framework fragment while the tabs are support-library
 * fragments, so the adapter is given the host activity's support FragmentManager.
 */
package com.zennevex.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennevex.smartlock.DevFragment;
import com.zennevex.smartlock.MemberFragment;
import com.zennevex.smartlock.MsgFragment;
import com.zennevex.smartlock.R;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements View.OnClickListener {

	/**
	 * Orders holders by Name alone; compareTo throws NullPointerException when either Name is
	 * null.
	 */
	public class GridHolder implements Comparable<GridHolder> {
		public String Uid;
		public String Name;
		public int Type;
		public int BattCap;
		public Object Dev;

		@Override
		public int compareTo(GridHolder gh) {
			return Name.compareTo(gh.Name);
		}
	}

	/**
	 * Page positions map one-to-one onto mTabFragmentList; the titles it returns are covered by
	 * the custom tab views set in ViewInit.
	 */
	class ContentPagerAdapter extends FragmentPagerAdapter {

		public ContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return mTabFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mTabFragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "第" + position + "页面";
		}
	}

	public View mRootView;
	public MainActivity mParentActivity;

	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

				default:
					break;
			}

			return false;
		}
	});

	private ContentPagerAdapter mContentPagerAdapter;

	private List<android.support.v4.app.Fragment> mTabFragmentList;

	ViewPager mViewPager;

	TabLayout mTabLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.fragment_main, container, false);

		// The host must be a MainActivity, or this cast throws ClassCastException.
		mParentActivity = (MainActivity) getActivity();

		// Insertion order fixes the tab indices 0, 1 and 2 that ViewInit fills in.
		mTabFragmentList = new ArrayList<android.support.v4.app.Fragment>();
		mTabFragmentList.add(new DevFragment());
		mTabFragmentList.add(MsgFragment.NewInstance());
		mTabFragmentList.add(MemberFragment.NewInstance());


		ViewInit();

		return mRootView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {

	}

	void ViewInit() {

		mViewPager = (ViewPager) mRootView.findViewById(R.id.ViewPager);
		mViewPager.setAdapter(new ContentPagerAdapter(mParentActivity.getSupportFragmentManager()));

		mTabLayout = (TabLayout) mRootView.findViewById(R.id.TabLayout);
		mTabLayout.setTabMode(TabLayout.MODE_FIXED);
		mTabLayout.setSelectedTabIndicatorHeight(0);
		ViewCompat.setElevation(mTabLayout, 10);

		// Creates one tab per adapter page, so getTabAt(0) to getTabAt(2) return tabs only after
		// this call and only because the list holds three fragments.
		mTabLayout.setupWithViewPager(mViewPager);

		TabLayout.Tab frg = mTabLayout.getTabAt(0);
		frg.setCustomView(R.layout.tli_main);
		((TextView)frg.getCustomView().findViewById(R.id.TvTitle)).setText("设备");
		((ImageView)frg.getCustomView().findViewById(R.id.IvIcon)).setImageResource(R.drawable.foot_icon_lock);

		frg = mTabLayout.getTabAt(1);
		frg.setCustomView(R.layout.tli_main);
		((TextView)frg.getCustomView().findViewById(R.id.TvTitle)).setText("消息");
		((ImageView)frg.getCustomView().findViewById(R.id.IvIcon)).setImageResource(R.drawable.foot_icon_msg);

		frg = mTabLayout.getTabAt(2);
		frg.setCustomView(R.layout.tli_main);
		((TextView)frg.getCustomView().findViewById(R.id.TvTitle)).setText("成员");
		((ImageView)frg.getCustomView().findViewById(R.id.IvIcon)).setImageResource(R.drawable.foot_icon_user);

		// The first tab's custom view is marked selected by hand, so it starts in its selected
		// look.
		frg = mTabLayout.getTabAt(0);
		frg.getCustomView().setSelected(true);

	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
