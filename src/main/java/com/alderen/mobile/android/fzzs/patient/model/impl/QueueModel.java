/*
 * Turns locally stored queue items into server posts. Each publish method reloads the referenced
 * entity from the system Realm by id. Unless its message state is 3, the entity and its
 * attachments become a JSON body that is posted; otherwise the matching QueueEntity (same id and
 * action) is deleted instead. The Realm is closed in finally on every path, so the body is fully
 * built before the post is queued. All posts carry this instance's REQUEST_TAG for stopAllReuqst.
 */
package com.alderen.mobile.android.fzzs.patient.model.impl;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.QueueEntity;
import com.alderen.mobile.android.fzzs.patient.model.IQueueModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueModel implements IQueueModel {
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    private VolleyUtils volleyUtils;

    public QueueModel(){
        // Unlike the other models, VolleyUtils is created in the constructor, so it is already set
        // when either publish method runs.
        volleyUtils = new VolleyUtils();
    }

    /**
     * 发布圈子的请求
     *
     * @param queueEntity
     * @param onFinishedListener
     */
    @Override
    public void requestPublishCircle(QueueEntity queueEntity, final VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {
        final Realm realm = FZZSPApplication.getInstance().getSystemRealm();
        try {
            // refresh brings this Realm up to the latest committed state, so changes saved
            // elsewhere just before the queue runs are seen by the query.
            realm.refresh();
            final CircleEntity orignEntity = realm.where(CircleEntity.class)
                    .equalTo("id", queueEntity.getId())
                    .findFirst();
            // 状态为3时不再发布，直接从队列中移除
            if (orignEntity.getMsgState() != 3) {
                final RealmList<AttachEntity> attachLocalList = orignEntity.getAttachs();
                JSONObject jsonObject = new JSONObject();
                // Title and Content both carry the entity's content text; UserId comes from
                // getFriendId.
                jsonObject.put("UserId", orignEntity.getFriendId());
                jsonObject.put("Title", orignEntity.getContent());
                jsonObject.put("Content", orignEntity.getContent());
                JSONArray attachJsonArray = new JSONArray();
                if (attachLocalList != null && attachLocalList.size() > 0) {
                    for (int i = 0; i < attachLocalList.size(); i++) {
                        AttachEntity attachEntity = attachLocalList.get(i);

                        JSONObject attachJson = new JSONObject();
                        JSONObject properties = new JSONObject();
                        properties.put("ThumbnailUrl", attachEntity.getAttachUrl());
                        // OrderNum is the attachment's position as a string, so three attachments
                        // get "0", "1" and "2" in list order.
                        properties.put("OrderNum", String.valueOf(i));
                        properties.put("DownLoadCategory", attachEntity.getScope());
                        attachJson.put("Url", attachEntity.getAttachUrl());
                        attachJson.put("Properties", properties);
                        attachJsonArray.put(attachJson);
                    }
                }
                // ShowFiles is always sent, as an empty array when there are no attachments.
                jsonObject.put("ShowFiles", attachJsonArray);
                jsonObject.put("ShowType", "3");
                if (orignEntity.getLabelsToPushNotify() != null) {
                    String regexLables = orignEntity.getLabelsToPushNotify();
                    // Full-width commas are turned into ASCII commas before splitting, so "a，b,c"
                    // yields ["a","b","c"]; String.split drops trailing empty pieces but keeps
                    // empty ones between adjacent commas.
                    regexLables = regexLables.replace("，", ",");
                    String[] regexLabelsArray = regexLables.split(",");
                    JSONArray labelJsonArray = new JSONArray();
                    for (String regexLable : regexLabelsArray) {
                        labelJsonArray.put(regexLable);
                    }
                    jsonObject.put("LabelsToPushNotify", labelJsonArray);
                }
                if (orignEntity.getUsersToPushNotify() != null) {
                    String regexUserIds = orignEntity.getUsersToPushNotify();
                    // User ids are normalised and split the same way as the labels.
                    regexUserIds = regexUserIds.replace("，", ",");
                    String[] regexUserIdArray = regexUserIds.split(",");
                    JSONArray userJsonArray = new JSONArray();
                    for (String regexUser : regexUserIdArray) {
                        userJsonArray.put(regexUser);
                    }
                    jsonObject.put("UsersToPushNotify", userJsonArray);
                }
                // Circles are posted to IM_SERVER_DOMAIN + api/Show, whereas common problems go to
                // HEALTHIM_SERVER_DOMAIN.
                volleyUtils.post(Constants.IM_SERVER_DOMAIN + "api/Show", jsonObject, REQUEST_TAG, onFinishedListener);
            } else {
                // Deletion runs in its own write transaction. The QueueEntity must match both id
                // and action, so other queued actions for the same id are left in place.
                realm.beginTransaction();
                QueueEntity orignQueueEntity = realm.where(QueueEntity.class)
                        .equalTo("id", queueEntity.getId())
                        .equalTo("action", queueEntity.getAction())
                        .findFirst();
                orignQueueEntity.removeFromRealm();
                realm.commitTransaction();
            }
        } catch (Exception e) {
            // Any exception is only printed, and the listener is not called.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the Realm whether the item was posted, removed or
            // failed; every value the post needs was already copied into the JSON.
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * 提交常见问题信息
     *
     * @param queueEntity
     * @param onFinishedListener
     */
    @Override
    public void requestPublishCommonProblem(QueueEntity queueEntity, final VolleyUtils.OnFinishedListener<JSONObject> onFinishedListener) {
        final Realm realm = FZZSPApplication.getInstance().getSystemRealm();
        try {
            realm.refresh();
            final CommonProblemEntity orignEntity = realm.where(CommonProblemEntity.class)
                    .equalTo("id", queueEntity.getId())
                    .findFirst();
            // 状态为3时不再发布，直接从队列中移除
            if (orignEntity.getMsgState() != 3) {
                final RealmList<AttachEntity> attachLocalList = orignEntity.getAttachs();
                JSONObject jsonObject = new JSONObject();
                // Title is the question. Content is a JSON object serialised to a string, holding
                // Answer when an answer text exists and AttachType when an attachment branch sets
                // it.
                jsonObject.put("Title", orignEntity.getQuestion());
                JSONObject contentObj = new JSONObject();
                if (orignEntity.getAnswerText() != null) {
                    contentObj.put("Answer", orignEntity.getAnswerText());
                }
                JSONArray attachJsonArray = new JSONArray();
                if (attachLocalList != null && attachLocalList.size() > 0) {
                    AttachEntity firstAttachEntity = attachLocalList.get(0);
                    // Only the first attachment's type picks the branch. Type 3 sends just that
                    // one attachment as voice with its length, type 2 sends every attachment as an
                    // image, and any other type leaves Attachment empty with no AttachType.
                    switch (firstAttachEntity.getAttachType()) {
                        case 3:
                            contentObj.put("AttachType", "voice");
                            JSONObject voiceAttach = new JSONObject();
                            JSONObject extra = new JSONObject();
                            extra.put("Length", String.valueOf(firstAttachEntity.getAudioLenth()));
                            // Extra is stored as a JSON string inside the body rather than a
                            // nested object, here and in the image branch.
                            voiceAttach.put("Extra", extra.toString());
                            voiceAttach.put("Url", firstAttachEntity.getAttachUrl());
                            attachJsonArray.put(voiceAttach);
                            break;
                        case 2:
                            contentObj.put("AttachType", "image");
                            for (int i = 0; i < attachLocalList.size(); i++) {
                                AttachEntity attachEntity = attachLocalList.get(i);

                                JSONObject attachJson = new JSONObject();
                                JSONObject extraObj = new JSONObject();
                                // OrderNum is the list index, so the second image gets "1";
                                // PreviewUrl carries the thumbnail URL, while Url carries the full
                                // attachment.
                                extraObj.put("OrderNum", String.valueOf(i));
                                extraObj.put("PreviewUrl", attachEntity.getAttachThumbnailUrl());
                                attachJson.put("Extra", extraObj.toString());
                                attachJson.put("Url", attachEntity.getAttachUrl());
                                attachJsonArray.put(attachJson);
                            }
                            break;
                        default:
                            break;
                    }
                }
                jsonObject.put("Attachment", attachJsonArray);
                jsonObject.put("Content", contentObj.toString());
                // Posted to HEALTHIM_SERVER_DOMAIN + api/faq.
                volleyUtils.post(Constants.HEALTHIM_SERVER_DOMAIN + "api/faq", jsonObject, REQUEST_TAG, onFinishedListener);
            } else {
                realm.beginTransaction();
                QueueEntity orignQueueEntity = realm.where(QueueEntity.class)
                        .equalTo("id", queueEntity.getId())
                        .equalTo("action", queueEntity.getAction())
                        .findFirst();
                orignQueueEntity.removeFromRealm();
                realm.commitTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Cancels publish posts still in the shared queue that carry this instance's REQUEST_TAG.
     */
    @Override
    public void stopAllReuqst() {
        SingleRequestQueue.getInstance().cancelAll(REQUEST_TAG);
    }
}
