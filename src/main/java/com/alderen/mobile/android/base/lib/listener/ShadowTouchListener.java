/*
 * Dims an image view while a finger is down on it and restores full opacity on release or cancel.
 */
package com.alderen.mobile.android.base.lib.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 手指点击的View,添加触摸事件
 * 
 */
public class ShadowTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only an ImageView can be given this listener, because of this cast.
        ImageView imgView = (ImageView) v;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The int alpha runs from 0 to 255, so 136 is about half opaque.
            imgView.setAlpha(136);
            imgView.invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            imgView.setAlpha(255);
            imgView.invalidate();
        }

        // Returning false lets the view handle the touch itself too, so its click handling still
        // runs.
        return false;
    }

}
