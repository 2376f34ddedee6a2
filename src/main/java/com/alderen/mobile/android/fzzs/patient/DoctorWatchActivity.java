/*
 * Shows a doctor's per-weekday data in seven WatchItemView rows and acts as the IWatchView for a
 * WatchPresenter. onCreate binds the rows and spinner, reads the doctor id from the "extra_data"
 * int extra, passes it to the presenter and calls loadWatch. Through the IWatchView methods,
 * getControls exposes the rows keyed by weekday number, and showProgress/dismissProgress toggle
 * the loading dialog.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.customview.WatchItemView;
import com.alderen.mobile.android.fzzs.patient.presenter.WatchPresenter;
import com.alderen.mobile.android.fzzs.patient.view.IWatchView;

import java.util.HashMap;
import java.util.Map;

public class DoctorWatchActivity extends BaseActivity implements IWatchView {

    private WatchItemView mondayView; //星期一
    private WatchItemView tuesdayView; //星期二
    private WatchItemView wednesdayView; //星期三
    private WatchItemView thursdayView; //星期四
    private WatchItemView fridayView; //星期五
    private WatchItemView saturdayView; //星期六
    private WatchItemView sundayView; //星期日

    private WatchPresenter mPresenter;
    private CusLoadingProgress mProgress; //转圈等待控件

    /**
     * Holds -1 when the intent has no "extra_data" extra.
     */
    private int doctorId; //医生id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_layout);
        // Views and the spinner must exist before the presenter is created and loadWatch runs,
        // since the presenter reaches them through this activity.
        initView();

        // The value is passed to the presenter unchecked, including the -1 default.
        doctorId = getIntent().getIntExtra("extra_data", -1);

        mPresenter = new WatchPresenter(this);
        mPresenter.setDoctorId(doctorId);
        mPresenter.loadWatch();
    }

    @Override
    public Context getContext() {
        // Returns this activity as the Context the presenter uses through IWatchView.
        return DoctorWatchActivity.this;
    }

    public void initView() {
        try {
            // Created first inside the try, so the spinner exists even if a later cast throws;
            // rows after a failing cast stay null.
            mProgress = new CusLoadingProgress(this);
            //星期一
            mondayView = (WatchItemView) findViewById(R.id.watch_item_layout_wiv_monday);
            //星期二
            tuesdayView = (WatchItemView) findViewById(R.id.watch_item_layout_wiv_tuesday);
            //星期三
            wednesdayView = (WatchItemView) findViewById(R.id.watch_item_layout_wiv_wednesday);
            //星期四
            thursdayView = (WatchItemView) findViewById(R.id.watch_item_layout_wiv_thursday);
            //星期五
            fridayView = (WatchItemView) findViewById(R.id.watch_item_layout_wiv_friday);
            //星期六
            saturdayView = (WatchItemView) findViewById(R.id.watch_item_layout_wiv_saturday);
            //星期日
            sundayView = (WatchItemView) findViewById(R.id.watch_item_layout_wiv_sunday);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Map<Integer, WatchItemView> getControls() {
        // A new map is built on every call. Keys run from 1 for Monday to 6 for Saturday, with
        // Sunday under 0, so a day number of 0–6 selects its row directly.
        Map<Integer, WatchItemView> controlsMap = new HashMap<Integer, WatchItemView>();
        controlsMap.put(1, mondayView);
        controlsMap.put(2, tuesdayView);
        controlsMap.put(3, wednesdayView);
        controlsMap.put(4, thursdayView);
        controlsMap.put(5, fridayView);
        controlsMap.put(6, saturdayView);
        controlsMap.put(0, sundayView);
        return controlsMap;
    }

    @Override
    public void showProgress() {
        // Both methods check the dialog's state first, so repeated calls from the presenter
        // neither show it twice nor dismiss a dialog that is not showing.
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    @Override
    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    //region  页面事件处理函数

    public void onClickListener(View view) {
        // Only the header's left icon is handled, and it closes the screen.
        switch (view.getId()) {
            case R.id.common_head_layout_iv_left:
                finish();
                break;
        }
    }

    //endregion
}
