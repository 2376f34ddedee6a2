/*
 * Contract for a watch screen: progress display, the WatchItemView controls keyed by integer, and
 * a Context.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import android.content.Context;

import com.alderen.mobile.android.fzzs.patient.customview.WatchItemView;

import java.util.Map;

public interface IWatchView {

    public void showProgress();

    public void dismissProgress();

    Map<Integer, WatchItemView> getControls();

    Context getContext();
}
