/*
 * Sends the requests of a consultation detail screen: fetching data and an order id from URLs the
 * caller builds, posting a reply, and asking the server to remind the doctor. All of them go
 * through one VolleyUtils helper, created on first use, with this instance's tag, which
 * stopAllRequest cancels.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.IConsultDetailModel;

import java.util.UUID;

import org.json.JSONObject;

public class ConsultDetailModel implements IConsultDetailModel {
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");// 每次请求标签,具有唯一性
    private VolleyUtils volleyUtils;// http请求对象

    @Override
    public void stopAllRequest() {
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }

    /**
     * The caller supplies the complete URL, and it is sent as given; unlike the other models here,
     * it does not pass through ConvertUtil.urlEncoder.
     */
    @Override
    public void requestData(String url, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            volleyUtils.get(JSONObject.class, url, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            // As in the other models, an exception is only printed and the listener is not called.
            ex.printStackTrace();
        }
    }

    /**
     * The caller builds the whole reply body, which is posted unchanged to api/ReplyConsulting.
     */
    @Override
    public void postReplyData(JSONObject object, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            String url = Constants.HEALTHIM_SERVER_DOMAIN + "api/ReplyConsulting";
            volleyUtils.post(url, object, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The consultation id is sent twice, as the consultingId query parameter and as ConsultingId
     * in the PUT body, and the URL is built by plain concatenation.
     */
    @Override
    public void putRemindDoctor(String consultingId, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ConsultingId", consultingId);
            String url = Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting/RemindDoctor?consultingId=" + consultingId;
            volleyUtils.put(url, jsonObject, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like requestData, a GET of a caller-built URL parsed as a JSONObject, under a separate
     * name for the order id lookup.
     */
    @Override
    public void getOrderId(String url, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<>();
        try {
            volleyUtils.get(JSONObject.class,url,REQUEST_TAG,finishedListener);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
