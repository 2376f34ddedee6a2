/*
 * Declares reorder and delete requests for a common-problem entry, each reporting a JSONObject
 * result.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;

import org.json.JSONObject;

public interface ICommonProblemItemModel{
    /**
     * The up and down moves receive the entry itself. The top and delete calls below take no entry
     * argument.
     */
    void requestMoveToUp(CommonProblemEntity entity, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void requestMoveToDown(CommonProblemEntity entity, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void requestMoveToTop(VolleyUtils.OnFinishedListener<JSONObject> listener);
    void requestDel(VolleyUtils.OnFinishedListener<JSONObject> listener);
    /**
     * Cancels pending requests for this entry.
     */
    void stopAllReuqst();
}
