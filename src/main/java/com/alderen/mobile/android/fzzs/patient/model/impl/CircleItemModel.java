/*
 * Builds and sends the server requests behind the actions on one item of the moments list: liking
 * and unliking, adding and deleting comments, collecting text, an image or the whole item, and
 * fetching a contact filter list. Each call creates the shared VolleyUtils helper if it does not
 * exist yet, builds a URL from a domain constant plus a path and query, and passes the request and
 * the caller's listener to that helper. The item's CircleEntity supplies its id and friend id. The
 * user id given at construction fills in when a caller passes none. Every request carries this
 * instance's tag, so stopAllReuqst can cancel them together.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.util.Log;

import com.alderen.mobile.android.fzzs.patient.adapter.CircleAdapter;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.model.ICircleItemModel;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态气泡操作Model
 */
public class CircleItemModel implements ICircleItemModel {
    /**
     * HTTP请求标签
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    /**
     * 动态列表，气泡ViewHolder
     */
    private CircleAdapter.ViewHolder holder;
    /**
     * 气泡数据Entity
     */
    private CircleEntity entity;
    /**
     * 当前登陆用户id
     */
    private String currentUserId;
    /**
     * 异步请求辅助类
     */
    private VolleyUtils volleyUtils;

    /**
     * 动态气泡操作Model
     *
     * @param currentUserId 当前登陆用户id
     * @param holder        动态列表，气泡ViewHolder
     * @param entity        动态列表，气泡Entuty
     */
    public CircleItemModel(String currentUserId, CircleAdapter.ViewHolder holder, CircleEntity entity) {
        this.holder = holder;
        this.entity = entity;
        // Used as the user id when a caller passes null to requestComment or requestDelComment,
        // and always used by requestCancelLike, requestCollect and requestCollectCircle.
        this.currentUserId = currentUserId;
    }

    /**
     * 获取通讯录代理列表
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestAccountFilter(String currentUserId, VolleyUtils.OnFinishedListener<JSONArray> finishedListener) {
        // The helper is created by whichever request runs first and is then reused by all later
        // calls, whatever their result type, because the field is declared without a type
        // argument.
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONArray>();
        try {
            // The currentUserId parameter shadows the field, so the id given at construction plays
            // no part here; for id u1 the path ends in
            // api/Contact/ContactFilterAgentor?otherId=u1&$select=Id,DisplayName.
            String url = String.format("%s/ContactFilterAgentor?otherId=%s&$select=Id,DisplayName", Constants.IM_SERVER_DOMAIN + "api/Contact", currentUserId);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.get(JSONArray.class, url, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            // A failure while building or sending is only printed, and the listener is not called
            // from here, so the caller gets no callback for it; every method below handles
            // failures the same way.
            ex.printStackTrace();
        }
    }

    /**
     * 添加评论
     *
     * @param userId           发表评论用户ID
     * @param parentShowId     气泡ID
     * @param comment          评论内容
     * @param finishedListener 请求回调
     */
    @Override
    public void requestComment(String userId, String parentShowId, String comment, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            String url = String.format("%s/Reply", Constants.IM_SERVER_DOMAIN + "api/Show");
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            // The comment is posted as a new Show of type Comment, linked to its parent through
            // ShowToReply, with an empty Title.
            postData.put("ShowToReply", parentShowId);
            postData.put("Title", "");
            postData.put("Content", comment);
            postData.put("ShowType", "Comment");
            // A null userId falls back to the logged-in user given at construction.
            postData.put("userId", userId == null ? currentUserId : userId);
            volleyUtils.post(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除评论
     *
     * @param userId           发表评论用户ID，userId 不为空时为回复人，为空时为当前登陆用户
     * @param showId           评论ID
     * @param finishedListener 请求回调
     */
    @Override
    public void requestDelComment(String userId, String showId, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            // The ids travel in the query string and the DELETE body is an empty JSON object; for
            // showId s7, a null userId and constructor id u1, the query is ?showId=s7&userId=u1.
            String url = String.format("%s?showId=%s&userId=%s", Constants.IM_SERVER_DOMAIN + "api/Show", showId, userId == null ? currentUserId : userId);
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            volleyUtils.delete(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 点赞
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestLike(VolleyUtils.OnFinishedListener<String> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<String>();
        try {
            String url = String.format("%s/Like", Constants.IM_SERVER_DOMAIN + "api/Show");
            url = ConvertUtil.urlEncoder(url);
            Map<String, String> para = new HashMap<>();
            // Unlike the other posts, the body is a string map rather than a JSON object, and its
            // only field is the item's id; a null entity throws here and nothing is sent.
            para.put("ShowToLike", entity.getId());
            volleyUtils.post(url, para, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 取消点赞
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestCancelLike(VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            // Undoing a like names the item and the logged-in user in the query, so only an empty
            // JSON object is sent as the body.
            String url = String.format("%s/Like?parentShowId=%s&userId=%s", Constants.IM_SERVER_DOMAIN + "api/Show", entity.getId(), currentUserId);
            url = ConvertUtil.urlEncoder(url);
            volleyUtils.delete(url, new JSONObject(), REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 收藏从气泡的文字信息
     *
     * @param htmlText         收藏信息
     * @param finishedListener 请求回调
     */
    @Override
    public void requestCollect(String htmlText, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            // Collections go to HEALTHIM_SERVER_DOMAIN, not to the IM domain used by the show
            // requests above.
            String url = Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection";
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            // Type 0 marks a text collection; the image and whole-item collections below send 1
            // and 3.
            postData.put("Type", 0);
            postData.put("Content", htmlText);
            // The item's friend id is recorded as the source of the collection, and UserId names
            // the user who collects it.
            postData.put("FromUserId", entity.getFriendId());
            postData.put("FromModule", "Show");
            postData.put("UserId", currentUserId);
            volleyUtils.post(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 收藏气泡中图片
     *
     * @param imageUrl         图片地址
     * @param finishedListener 请求回调
     */
    @Override
    public void requestCollectImage(String imageUrl, VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            String url = Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection";
            url = ConvertUtil.urlEncoder(url);
            JSONObject postData = new JSONObject();
            postData.put("FromModule", "Show");
            // The image URL is sent both as Content and as the single entry of the Attachment
            // array.
            postData.put("Content", imageUrl);
            postData.put("Type", 1);
            postData.put("FromUserId", entity.getFriendId());
            JSONArray attachs = new JSONArray();
            JSONObject attach = new JSONObject();
            attach.put("Url", imageUrl);
            attachs.put(attach);
            postData.put("Attachment", attachs);
            volleyUtils.post(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 收藏整个动态泡泡
     *
     * @param finishedListener 请求回调
     */
    @Override
    public void requestCollectCircle(VolleyUtils.OnFinishedListener<JSONObject> finishedListener) {
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils<JSONObject>();
        try {
            String url = Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection";
            url = ConvertUtil.urlEncoder(url);

            JSONArray attachs = new JSONArray();
            // One attachment object is added per AttachEntity, in list order; an empty list sends
            // an empty array, while a null list throws and the request is never sent.
            for (AttachEntity attachEntity : entity.getAttachs()) {
                Log.d("attach", attachEntity.toString());
                JSONObject attach = new JSONObject();
                attach.put("Url", attachEntity.getAttachUrl());
                attachs.put(attach);
            }
            JSONObject postData = new JSONObject();
            postData.put("Type", 3);
            postData.put("FromUserId", entity.getFriendId());
            postData.put("FromModule", "Show");
            // Type 3, with the item's text as Content and all its attachments, collects the whole
            // item in one request.
            postData.put("Content", entity.getContent());
            postData.put("Attachment", attachs);
            postData.put("UserId", currentUserId);
            volleyUtils.post(url, postData, REQUEST_TAG, finishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止所有未完成请求
     */
    @Override
    public void stopAllReuqst() {
        // Cancels by this instance's random tag, so requests from other model instances, which
        // carry their own tags, are not named here.
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }
}
