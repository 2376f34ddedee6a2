/*
 * Keeps a view square by copying its measured width into its height on every pre-draw. The view's
 * params must be LinearLayout params, since they are cast to that type.
 */
package com.alderen.mobile.android.base.lib.listener;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * 高度等于宽度的Listener
 * 
 */
public class PhotoPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    private View view;

    public PhotoPreDrawListener(View view) {
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        try {
            LinearLayout.LayoutParams rParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // only when it differs: setLayoutParams asks for another layout pass (and another pre-draw)
            if (rParams.height != view.getMeasuredWidth()) {
                rParams.height = view.getMeasuredWidth();
                view.setLayoutParams(rParams);
            }
        } catch (Exception e) {
            // A failure such as a wrong params type is only printed.
            e.printStackTrace();
        }
        // The listener stays attached and always lets drawing go ahead.
        return true;

    }

}
