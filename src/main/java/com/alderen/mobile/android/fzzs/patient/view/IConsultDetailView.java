/*
 * Callbacks for a consultation detail screen: progress display, the result or error message of
 * posting a reply, loaded data, the doctor-reminder result and the order id response.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import org.json.JSONObject;

public interface IConsultDetailView {

    public void dismissProgress();

    public void showProgress();

    public void postReplyDataSuccess(JSONObject object);

    public void postReplyErrorMessage(String errormessage);

    public void requestDataSuccess(Object object);

    public void putRemindDoctorSuccess(JSONObject object);

    public void getOrderIdSuccess(JSONObject response);
}
