package com.alderen.mobile.android.fzzs.patient.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.view.photoview.PhotoView;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地图片预览: one zoomable page per photo file on the device (attachLocalPath).
 * The adapter keeps its own copy of the list, so remove() leaves the caller's list as it was.
 */
public class PreviewLocalAdapter extends PagerAdapter {

    private Activity mActivity;
    private List<AttachEntity> mList;
    private PhotoViewAttacher.OnShortTouchListener mOnShortTouchListener;

    public PreviewLocalAdapter(Activity activity, List<AttachEntity> list, PhotoViewAttacher.OnShortTouchListener onShortTouchListener) {
        this.mActivity = activity;
        this.mList = new ArrayList<AttachEntity>(list);
        this.mOnShortTouchListener = onShortTouchListener;
    }

    public List<AttachEntity> getList() {
        return mList;
    }

    public void remove(int position) {
        mList.remove(position);
        notifyDataSetChanged();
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
        PhotoView photoView = new PhotoView(mActivity);
        photoView.setOnShortTouchListener(mOnShortTouchListener);
        ImageLoader.getInstance().displayImage("file://" + mList.get(position).getAttachLocalPath(), photoView);
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are rebuilt after a removal, so every page shows the entry now at its position.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
