/*
 * Declares the requests for a consultation detail: loading data, fetching an order id, reminding
 * the doctor and posting a reply.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

import org.json.JSONObject;

public interface IConsultDetailModel{
    /**
     * The caller supplies the full URL for both requestData and getOrderId.
     */
    void requestData(String url, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void getOrderId(String url, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void putRemindDoctor(String consultingId, VolleyUtils.OnFinishedListener<JSONObject> listener);
    /**
     * The reply is sent as a JSONObject built by the caller.
     */
    void postReplyData(JSONObject jsonObject, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void stopAllRequest();
}
