package com.alderen.mobile.android.fzzs.patient.adapter;

import android.app.Activity;

import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.util.List;

/**
 * 本地图片预览: one zoomable page per photo file on the device (attachLocalPath); PreviewAdapter
 * shows a page from its file while the file is there.
 */
public class PreviewLocalAdapter extends PreviewAdapter {

    public PreviewLocalAdapter(Activity activity, List<AttachEntity> list, PhotoViewAttacher.OnShortTouchListener onShortTouchListener) {
        super(activity, list, onShortTouchListener);
    }
}
