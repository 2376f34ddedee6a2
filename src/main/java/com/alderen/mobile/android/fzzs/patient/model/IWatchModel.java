/*
 * Declares a data request together with a setter for an int doctor id.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

public interface IWatchModel {
    /**
     * Takes a raw OnFinishedListener, so the result type is not checked at compile time.
     */
    void requestData(VolleyUtils.OnFinishedListener listener);
    void setDoctorId(int doctorId);
}
