/*
 * Payment order screen callbacks: service and doctor JSON results, progress display, results
 * passed to onWxPaid and onPaid, enabling or disabling the button, and a Context.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import android.content.Context;

import org.json.JSONObject;

public interface IPaymentOrderView {

    public void requestServiceDataSuccess(JSONObject object);

    public void requestDoctorInfo(JSONObject object);

    public void showProgress();

    public void dismissProgress();

    void onWxPaid(JSONObject result);

    void onPaid(JSONObject result);

    void setBtnEnable(Boolean bool);

    Context getContext();


}
