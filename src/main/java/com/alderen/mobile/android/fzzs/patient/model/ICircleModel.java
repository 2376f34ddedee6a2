/*
 * Declares paged loading of circle content: a refresh from the start, and load-more continued from
 * a String id.
 */
package com.alderen.mobile.android.fzzs.patient.model;

import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;

import org.json.JSONArray;

public interface ICircleModel{
    //下拉刷新内容
    void requestRefresh(VolleyUtils.OnFinishedListener<JSONArray> listener);
    //上拉加载更多
    void requestLoadmore(String id, VolleyUtils.OnFinishedListener<JSONArray> listener);
    /**
     * Cancels any refresh or load-more request still pending.
     */
    void stopAllReuqst();
}
