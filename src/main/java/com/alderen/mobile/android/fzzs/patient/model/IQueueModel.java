/*
 * Declares publish requests for queued circle posts and common problems, each taking a
 * QueueEntity.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.QueueEntity;

import org.json.JSONObject;

public interface IQueueModel{
    void requestPublishCircle(QueueEntity entity, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void requestPublishCommonProblem(QueueEntity entity, VolleyUtils.OnFinishedListener<JSONObject> listener);
    /**
     * Cancels pending publish requests.
     */
    void stopAllReuqst();
}
