/*
 * Service selection screen callbacks: progress display, service and doctor JSON, a price refresh
 * result carrying the price and order id, and making the button clickable again.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import org.json.JSONObject;

public interface ISelectServiceView {

    public void dismissProgress();

    public void showProgress();

    public void requestServiceDataSuccess(JSONObject object);

    public void requestDoctorInfo(JSONObject object);

    void requestRefreshPrice(Boolean result, String price, String orderId);

    void setBtnClickAble();


}
