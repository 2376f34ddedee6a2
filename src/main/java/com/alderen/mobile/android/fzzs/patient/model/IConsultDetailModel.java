package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

import org.json.JSONObject;

public interface IConsultDetailModel{
    void requestData(String orderId, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void getOrderId(String md5, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void putRemindDoctor(String md5, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void postReplyData(JSONObject jsonObject, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void stopAllRequest();
}
