/*
 * Declares the network calls for a single circle item: images, account filtering, collecting,
 * comments and likes. Each call reports back through a VolleyUtils.OnFinishedListener whose type
 * parameter gives the response shape.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ICircleItemModel{
    /**
     * Cancels the requests this model has issued.
     */
    void stopAllReuqst();
    void requestCollectImage(String colleion_id, VolleyUtils.OnFinishedListener<JSONObject> listener);
    void requestAccountFilter(String account, VolleyUtils.OnFinishedListener<JSONArray> listener);
    void requestCollect(String colleion_id, VolleyUtils.OnFinishedListener<JSONObject> listener);
    /**
     * Takes no item id, so the target item is not passed in with the call.
     */
    void requestCollectCircle(VolleyUtils.OnFinishedListener<JSONObject> listener);//收藏
    void requestComment(String comment_content,  String reply_person,  String CollectionId, VolleyUtils.OnFinishedListener<JSONObject> listener);//评论
    void requestDelComment(String reply_id, String CollectionId, VolleyUtils.OnFinishedListener<JSONObject> listener);//删除评论
    /**
     * Unlike requestCancelLike, the result arrives as a String rather than a JSONObject.
     */
    void requestLike(VolleyUtils.OnFinishedListener<String> listener);//点赞
    void requestCancelLike(VolleyUtils.OnFinishedListener<JSONObject> listener);//取消点赞
}
