/*
 * Bottom share panel. The caller creates it, registers an OnShareClickListener, and calls
 * showShareView. The two share buttons only report the choice through the listener, as true for a
 * friend chat and false for moments, and leave the popup open. Only the cancel button dismisses it
 * from inside, so closing after a share is the listener's job.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.alderen.mobile.android.fzzs.patient.R;

/**
 * 分享面板 at the bottom of the screen: share to a WeChat friend or to WeChat moments, or cancel.
 */
public class ShareView extends PopupWindow implements View.OnClickListener {

    private Activity mActivity;
    private OnShareClickListener onShareClickListener;

    public ShareView(Activity activity) {
        // Full width, content height, and the fourth argument true makes the popup focusable, so
        // it takes key input such as back while shown.
        super(LayoutInflater.from(activity).inflate(R.layout.share_view_layout, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.mActivity = activity;
        View root = getContentView();
        root.findViewById(R.id.share_view_layout_tv_wx_friend).setOnClickListener(this);
        root.findViewById(R.id.share_view_layout_tv_wx_moments).setOnClickListener(this);
        root.findViewById(R.id.share_view_layout_tv_cancel).setOnClickListener(this);
        // Outside touches dismiss the popup. The transparent non-null background is set so the
        // popup handles touches outside it and the back key.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void setOnShareClickListener(OnShareClickListener onShareClickListener) {
        this.onShareClickListener = onShareClickListener;
    }

    public void showShareView() {
        // Guard against showing an already visible panel a second time.
        if (!isShowing()) {
            // The decor view only supplies the window to attach to. Bottom gravity with zero
            // offsets pins the panel to the bottom edge.
            showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_view_layout_tv_wx_friend:
                // With no listener set, the share buttons do nothing and the panel stays open.
                if (onShareClickListener != null) {
                    onShareClickListener.onShareWxClick(true);
                }
                break;
            case R.id.share_view_layout_tv_wx_moments:
                if (onShareClickListener != null) {
                    onShareClickListener.onShareWxClick(false);
                }
                break;
            case R.id.share_view_layout_tv_cancel:
                dismiss();
                break;
        }
    }

    public interface OnShareClickListener {
        /**
         * @param isFriend true: a WeChat friend (session), false: WeChat moments (timeline)
         */
        void onShareWxClick(boolean isFriend);
    }
}
