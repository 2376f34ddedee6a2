package com.alderen.mobile.android.fzzs.patient.view;

import android.content.Context;

/**
 * List divider for a RecyclerView: the support library's divider (the theme's listDivider),
 * orientation 1 = vertical list, 0 = horizontal.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
