package com.alderen.mobile.android.lib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragments with one title per page (read by the tab strip
 * through getPageTitle). Titles and fragments are paired by position.
 */
public class PagerTabAdapter extends FragmentPagerAdapter {
	private List<Fragment> mFragments;
	private List<String> mTitles;
	private Fragment mCurrentFragment;

	public PagerTabAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.mFragments = fragments;
		this.mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// 记录当前显示的页面
		mCurrentFragment = (Fragment) object;
		super.setPrimaryItem(container, position, object);
	}

	/**
	 * The page the pager shows now, or null before the first layout.
	 */
	public Fragment getCurrentFragment() {
		return mCurrentFragment;
	}
}
