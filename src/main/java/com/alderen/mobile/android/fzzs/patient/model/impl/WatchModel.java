/*
 * Loads a doctor's schedule list and post-processes it before reporting it. setDoctorId must be
 * called first, because the id is read when requestData builds the URL and is 0 until it is set.
 * The JSONArray response is handed to an AsynHelper task, and the caller's listener receives that
 * task's result rather than the raw array. Failures are forwarded unchanged.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.os.Build;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.IWatchModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;

import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class WatchModel implements IWatchModel {
    private VolleyUtils volleyUtils;

    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    private int doctorId;

    @Override
    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    @Override
    public void requestData(final VolleyUtils.OnFinishedListener onFinishedListener) {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        try {
            // With doctorId 12, the URL is HEALTHIM_SERVER_DOMAIN +
            // api/Schedule/GetList?doctorId=12.
            volleyUtils.get(JSONArray.class, String.format("%s/GetList?doctorId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Schedule", doctorId), REQUEST_TAG, new VolleyUtils.OnFinishedListener<JSONArray>() {
                @Override
                public void onSuccess(JSONArray response) {
                    AsynHelper asynHelper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_WATCH_LIST_TAG);
                    asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            // The success payload is whatever object AsynHelper passes to back,
                            // which is why the listener is declared with a raw type.
                            onFinishedListener.onSuccess(object);
                        }
                    });
                    // The version check guards executeOnExecutor, which from API 11 runs the task
                    // on a newly created cached thread pool; older versions call execute.
                    if (Build.VERSION.SDK_INT >= 11) {
                        asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), response);
                    } else {
                        asynHelper.execute(response);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    onFinishedListener.onFailed(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
