/*
 * Issues GET requests for caller-supplied URLs and returns the body as a String, creating its
 * VolleyUtils on first use. Each request carries this instance's REQUEST_TAG, which stopAllRequest
 * passes to the shared SingleRequestQueue to cancel them all at once.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.IPersonDoctorModel;

import java.util.UUID;

import org.json.JSONObject;

public class PersonDoctorModel implements IPersonDoctorModel {

    private VolleyUtils volleyUtils;

    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * 停止所有的网络请求
     **/
    @Override
    public void stopAllRequest() {
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }

    /**
     * 请求网络数据
     *
     * @param url
     * @param onFinishedListener
     */
    @Override
    public void requestData(String url, final VolleyUtils.OnFinishedListener<String> onFinishedListener) {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            // A queuing error is printed and the listener is not called.
            volleyUtils.get(String.class, url, REQUEST_TAG, onFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
