package com.alderen.mobile.android.fzzs.patient.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.view.photoview.PhotoView;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.List;

/**
 * 图片浏览: one zoomable page per attachment of a Realm list (a post's or a FAQ's images).
 * The list is read live, so its Realm must stay open while the pager shows it.
 */
public class RealmPhotoViewAdapter extends PagerAdapter {

    private Activity mActivity;
    private List<AttachEntity> mList;
    private PhotoViewAttacher.OnShortTouchListener mOnShortTouchListener;

    public RealmPhotoViewAdapter(Activity activity, List<AttachEntity> list, PhotoViewAttacher.OnShortTouchListener onShortTouchListener) {
        this.mActivity = activity;
        this.mList = list;
        this.mOnShortTouchListener = onShortTouchListener;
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
        AttachEntity item = mList.get(position);
        String localPath = item.getAttachLocalPath();
        if (localPath != null && new File(localPath).exists()) {
            ImageLoader.getInstance().displayImage("file://" + localPath, photoView);
        } else if (item.getAttachUrl() != null) {
            ImageLoader.getInstance().displayImage(FZZSPUtil.getDownLoadUrl(item.getAttachUrl()), photoView);
        } else {
            ImageLoader.getInstance().displayImage(FZZSPUtil.getDownLoadUrl(item.getAttachThumbnailUrl()), photoView);
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
