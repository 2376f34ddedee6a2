/*
 * Fetches service data as JSON from a caller-supplied URL and posts a service-price order to
 * HEALTHIM_SERVER_DOMAIN + api/Order. Both use one VolleyUtils and this instance's REQUEST_TAG, so
 * stopAllRequest cancels them together. Only requestData creates VolleyUtils, so it must run
 * before putServicePrice.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ISelectServiceModel;

import java.util.UUID;

import org.json.JSONObject;

public class SelectServiceModel implements ISelectServiceModel {
    private VolleyUtils volleyUtils;

    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    @Override
    public void stopAllRequest() {
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }

    @Override
    public void requestData(String url, final VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            volleyUtils.get(JSONObject.class, url, REQUEST_TAG, onFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void putServicePrice(JSONObject jsonObject, VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {
        try {
            String url = String.format("%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Order");
            // If requestData has not run yet, volleyUtils is null here; the resulting exception is
            // printed and no order is sent.
            volleyUtils.post(url, jsonObject, REQUEST_TAG, onFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
