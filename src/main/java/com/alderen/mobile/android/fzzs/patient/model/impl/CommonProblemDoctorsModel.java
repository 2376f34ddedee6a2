/*
 * Loads the FAQ list gathered from the user's friend doctors, newest first, PAGE_SIZE entries per
 * page. requestRefresh fetches the first page, and requestLoadmore fetches the page older than a
 * given creation time. Both use one VolleyUtils helper, created on first use, and share this
 * instance's tag for stopAllReuqst.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ICommonProblemDoctorsModel;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.util.UUID;

import org.json.JSONArray;

/**
 * 常见问题（从好友医生取）
 */
public class CommonProblemDoctorsModel implements ICommonProblemDoctorsModel {
    /**
     * 分页数量
     */
    private final int PAGE_SIZE = 20;
    /**
     * HTTP请求标签，具有唯一性
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    /**
     * 异步请求辅助类
     */
    private VolleyUtils volleyUtils;

    /**
     * 常见问题（从好友医生取）
     */
    public CommonProblemDoctorsModel() {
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
            // The first page uses skip 0 and top 20, ordered by CreateTime descending, on the
            // HEALTHIM domain.
            String url = String.format("%s/FirstFAQByFriends?$orderby=CreateTime desc &$skip=%s&$top=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq", 0, PAGE_SIZE);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(JSONArray.class, url, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 加载更多
     * <p>
     * updateTime 之前一页 PAGE_SIZE 数据
     *
     * @param updateTime       上次Update时间
     * @param finishedListener 请求回调
     */
    @Override
    public void requestLoadmore(long updateTime, VolleyUtils.OnFinishedListener<JSONArray> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONArray>();
        try {
            // The long is written as a plain decimal number, so updateTime 1234 gives
            // $filter=CreateTime lt 1234. Skip stays 0 because the filter moves the window, and
            // the caller passes the CreateTime of the oldest entry shown to get the next 20.
            String url = String.format("%s/FirstFAQByFriends?$filter=CreateTime lt %s&$orderby=CreateTime desc &$skip=%s&$top=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq", updateTime, 0, PAGE_SIZE);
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
