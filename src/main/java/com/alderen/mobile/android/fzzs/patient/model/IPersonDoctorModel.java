/*
 * Declares a single URL-driven data request with a String result, plus cancellation.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

public interface IPersonDoctorModel {
    void requestData(String url, VolleyUtils.OnFinishedListener<String> listener);
    void stopAllRequest();
}
