/*
 * Pages a fixed list of ready-made views, one page per view, adding each view to the pager when it
 * is shown and removing it when it leaves.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 欢迎引导页. Keeps the caller's list of page views by reference.
 */
public class WelcomGuidePageAdapter extends PagerAdapter {

    private List<View> mList;

    public WelcomGuidePageAdapter(List<View> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mList.get(position);
        // The list's own view is added, so it must have no parent at this point; ViewGroup.addView
        // throws IllegalStateException otherwise.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view lets the same view be added again if its page comes back.
        container.removeView((View) object);
    }
}
