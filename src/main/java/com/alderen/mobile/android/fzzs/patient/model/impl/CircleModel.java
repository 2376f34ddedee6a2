/*
 * Fetches pages of the moments feed from the show server, newest first, PAGE_SIZE items at a time.
 * requestRefresh takes the first page, and requestLoadmore continues below the last item id the
 * caller already holds. Both go through one VolleyUtils helper, created on first use, and tag
 * their requests with this instance's id so stopAllReuqst can cancel them.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ICircleModel;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.util.UUID;

import org.json.JSONArray;

/**
 * 动态页面Model
 */
public class CircleModel implements ICircleModel {
    /**
     * 分页数量
     */
    private final int PAGE_SIZE = 20;
    /**
     * HTTP请求标签
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    /**
     * 异步请求辅助类
     */
    private VolleyUtils volleyUtils;

    /**
     * 动态页面Model
     */
    public CircleModel() {
    }

    /**
     * 获取动态气泡列表
     * <p>
     * 默认取出前 PAGE_SIZE 条
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestRefresh(VolleyUtils.OnFinishedListener<JSONArray> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONArray>();
        try {
            // The first page always uses skip 0 and top 20, ordered by Show/CreateTime descending.
            String url = String.format("%s/Shows?$orderby=Show/CreateTime desc &$skip=%s&$top=%s", Constants.IM_SERVER_DOMAIN + "api/Show", 0, PAGE_SIZE);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(JSONArray.class, url, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 加载更多
     * <p>
     * lastCircleItemId 之前一页 PAGE_SIZE 数据
     *
     * @param lastCircleItemId Lish中最后一个CircleItem的Id
     * @param finishedListener 请求回调
     */
    @Override
    public void requestLoadmore(String lastCircleItemId, VolleyUtils.OnFinishedListener<JSONArray> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONArray>();
        try {
            // The filter, not skip, moves the page forward, so skip stays 0. For last id 500 the
            // query asks for up to 20 shows with Show/Id lt 500, still ordered by creation time
            // descending. The caller must pass the id of the last item it currently shows.
            String url = String.format("%s/Shows?$filter=Show/Id lt %s&$orderby=Show/CreateTime desc&$skip=%s&$top=%s", Constants.IM_SERVER_DOMAIN + "api/Show", lastCircleItemId, 0, PAGE_SIZE);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(JSONArray.class, url, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止所有未完成请求
     */
    @Override
    public void stopAllReuqst() {
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }
}
