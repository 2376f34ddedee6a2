package com.alderen.mobile.android.fzzs.patient.adapter;

import android.app.Activity;

import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.util.List;

/**
 * 图片浏览: one zoomable page per attachment of a Realm list (a post's or a FAQ's images), shown
 * as PreviewAdapter shows them.
 */
public class RealmPhotoViewAdapter extends PreviewAdapter {

    public RealmPhotoViewAdapter(Activity activity, List<AttachEntity> list, PhotoViewAttacher.OnShortTouchListener onShortTouchListener) {
        super(activity, list, onShortTouchListener);
    }
}
