/*
 * Declares loading service data from a URL and saving a service price sent as a caller-built
 * JSONObject.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

import org.json.JSONObject;

public interface ISelectServiceModel{
    void requestData(String url, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void putServicePrice( JSONObject jsonObject, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void stopAllRequest();
}
