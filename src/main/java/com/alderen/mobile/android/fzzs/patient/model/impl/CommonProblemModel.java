/*
 * Loads one doctor's FAQ list, highest Order first, PAGE_SIZE entries per page. The doctor id
 * fixed at construction goes into every query. requestRefresh fetches the first page, and
 * requestLoadmore fetches the next page below a given order number. Both go through one
 * VolleyUtils helper, created on first use, and are tagged for stopAllReuqst.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ICommonProblemModel;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.util.UUID;

import org.json.JSONArray;

/**
 * 常见问题页Model
 */
public class CommonProblemModel implements ICommonProblemModel {
    /**
     * 分页数量
     */
    private final int PAGE_SIZE = 20;
    /**
     * HTTP请求标签
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    /**
     * 当前用户id
     */
    private String doctorId;
    /**
     * 异步请求辅助对象
     */
    private VolleyUtils volleyUtils;

    /**
     * 常见问题页Model
     *
     * @param doctorId 当前用户id
     */
    public CommonProblemModel(String doctorId) {
        // Every query filters by this id, so one instance serves one doctor's list.
        this.doctorId = doctorId;
    }

    /**
     * 获取FAQ
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestRefresh(VolleyUtils.OnFinishedListener<JSONArray> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONArray>();
        try {
            // The first page uses skip 0 and top 20, sorted by Order descending.
            String url = String.format("%s?userId=%s&$orderby=Order desc &$skip=%s&$top=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq", doctorId, 0, PAGE_SIZE);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(JSONArray.class, url, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 加载更多FAQ
     *
     * @param lastOrderNum     最后一个FAQ的OrderNum
     * @param finishedListener 请求回调
     */
    @Override
    public void requestLoadmore(int lastOrderNum, VolleyUtils.OnFinishedListener<JSONArray> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONArray>();
        try {
            // The filter on Order, not skip, moves through the list: if the last entry shown has
            // Order 41, the next request asks for up to 20 entries with Order lt 41, highest
            // first.
            String url = String.format("%s?userId=%s&$orderby=Order desc &$filter=Order lt %s&$skip=%s&$top=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq", doctorId, lastOrderNum, 0, PAGE_SIZE);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(JSONArray.class, url, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止所有未完成的请求
     */
    @Override
    public void stopAllReuqst() {
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }
}
