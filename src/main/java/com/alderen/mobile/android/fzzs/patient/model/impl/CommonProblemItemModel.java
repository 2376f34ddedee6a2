/*
 * Sends the edit actions for one FAQ entry of the common problem list: swapping its position with
 * a neighbour, pinning it to the top and deleting it. The entity given at construction supplies
 * the id for every request, and the neighbour entries come from the caller. All calls share one
 * VolleyUtils helper, created on first use, and this instance's request tag, which stopAllReuqst
 * cancels.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.adapter.CommonProblemAdapter;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;
import com.alderen.mobile.android.fzzs.patient.model.ICommonProblemItemModel;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.util.UUID;

import org.json.JSONObject;

/**
 * FAQItem业务逻辑
 */
public class CommonProblemItemModel implements ICommonProblemItemModel {
    /**
     * HTTP请求标签，具有唯一性
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    /**
     * CommonProblemAdapter中的Holder
     */
    private CommonProblemAdapter.ViewHolder holder;
    /**
     * CommonProblemEntity
     */
    private CommonProblemEntity entity;
    /**
     * 异步请求辅助类
     */
    private VolleyUtils volleyUtils;

    /**
     * FAQItem业务逻辑
     *
     * @param holder 常见问题列表视图的ViewHolder
     * @param entity CommonProblemEntity
     */
    public CommonProblemItemModel(CommonProblemAdapter.ViewHolder holder, CommonProblemEntity entity) {
        this.holder = holder;
        // Every request reads entity.getId(), so with a null entity each call throws, the
        // exception is only printed, and nothing is sent.
        this.entity = entity;
    }

    /**
     * 上移
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestMoveToUp(CommonProblemEntity preItemEntity, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            // Moving up and moving down send the same ChangeOrder PUT; only the neighbour the
            // caller passes sets the direction, and here it is the entry above.
            String url = String.format("%s/ChangeOrder", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq");
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            // FromFAQId is this entry and ToFAQId its neighbour, so if entry 12 sits above entry
            // 15, moving 15 up sends FromFAQId 15 and ToFAQId 12.
            postData.put("FromFAQId", entity.getId());
            postData.put("ToFAQId", preItemEntity.getId());
            volleyUtils.put(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 下移
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestMoveToDown(CommonProblemEntity nextItemEntity, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            String url = String.format("%s/ChangeOrder", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq");
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            postData.put("FromFAQId", entity.getId());
            // Here ToFAQId is the entry below; a null neighbour throws before the PUT and is only
            // printed.
            postData.put("ToFAQId", nextItemEntity.getId());
            volleyUtils.put(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 置顶
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestMoveToTop(VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            String url = String.format("%s/ChangeTop", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq");
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            // Pinning needs only this entry's id, with no neighbour involved.
            postData.put("FaqId", entity.getId());
            volleyUtils.put(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestDel(VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            // The id goes into the path, so entry 15 is deleted with a DELETE of api/faq/15 and an
            // empty JSON body.
            String url = String.format("%s/%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq", entity.getId());
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            volleyUtils.delete(url, postData, REQUEST_TAG, finishedListener);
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
