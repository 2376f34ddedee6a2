/*
 * Resizes or reveals a view just before it is drawn, choosing what to do by the view's id. For the
 * show-more id it shows the toggle once the content text wraps past six lines. For the share image
 * it sets the width to the measured height. Any other view gets its height set to its measured
 * width and then detaches the listener. Every exception is printed and swallowed, and the method
 * always returns true so the frame is still drawn.
 */
package com.alderen.mobile.android.base.lib.listener;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;

/**
 * 半径等于宽度的Listener
 * 
 */
public class CirclePreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    private View view;
    private TextView tvContent;
    private TextView tvShowMore;
    private String arrayStr;

    public CirclePreDrawListener(View view) {
        this.view = view;
    }

    public CirclePreDrawListener(View view, TextView tvContent, TextView tvShowMore) {
        this(view);
        this.tvContent = tvContent;
        this.tvShowMore = tvShowMore;
    }

    @Override
    public boolean onPreDraw() {
        try {
            // This branch needs the three-argument constructor, which sets tvContent and
            // tvShowMore.
            if (view.getId() == R.id.circle_item_layout_tv_show_more) {
                // Seven or more lines show the toggle; six or fewer leave its visibility as it
                // was.
                if (tvContent.getLineCount() > 6) {
                    tvShowMore.setVisibility(View.VISIBLE);
                }
            } else if (view.getId() == R.id.circle_item_layout_iv_share_image) {
                // The view's params must be RelativeLayout params, or the cast throws and the
                // catch below only prints it.
                RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // This branch never detaches the listener, so it runs on every pre-draw.
                rParams.width = view.getMeasuredHeight();
                view.setLayoutParams(rParams);
            } else {
                // The view's params must be LinearLayout params for this cast.
                LinearLayout.LayoutParams rParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                // only a change asks for a new layout; otherwise every frame would lay out again
                if (rParams.height != view.getMeasuredWidth()) {
                    rParams.height = view.getMeasuredWidth();
                    view.setLayoutParams(rParams);
                }
                // once measured, the cell keeps its size; a listener per bind would pile up
                if (view.getMeasuredWidth() > 0) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

}
