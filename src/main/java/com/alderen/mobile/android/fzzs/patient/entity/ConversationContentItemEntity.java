/*
 * Holds one message of a consultation conversation, built mostly by the static getEntity parser
 * from a server JSON object and then read through getters for display. getEntity checks each key
 * for presence and for a value other than the text "null" before setting the matching field, so a
 * missing key leaves the Java default (0 or null). The nested Owner and Creator objects supply
 * name, image and role. The first Attachment element becomes an AttachEntity, and the FAQ object
 * is read twice: once for its Content text and once into a CommonProblem. A parsing exception is
 * logged and the partly filled entity is still returned, so display getters turn "null" strings
 * into empty text.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.util.Log;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.util.AnalysisToEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对话之中的每一项，也就是一条对话信息
 */
public class ConversationContentItemEntity implements Serializable {
    /**
     * The ids are filled through Integer.valueOf in getEntity, and the roles are set only when an
     * Owner or Creator object is present, otherwise they stay 0.
     */
    private int id, consultingId, ownerId, creatorId, creatorRole, ownerRole;  //creatorRole、ownerRole：1 病人 2 医生
    private long createTime;
    private String creatorName, creatorDisplayImage, ownerName, ownerDisplayImage, faqContent, faqId, description;   //description 是对话的内容
    private AttachEntity attachment;    //attachment 不是每一条对话信息中都有的,如果有,只取第1个
    private CommonProblem commonProblemEntity;

    public CommonProblem getCommonProblemEntity() {
        return commonProblemEntity;
    }

    public void setCommonProblemEntity(CommonProblem commonProblemEntity) {
        this.commonProblemEntity = commonProblemEntity;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorDisplayImage() {
        return creatorDisplayImage;
    }

    public void setCreatorDisplayImage(String creatorDisplayImage) {
        this.creatorDisplayImage = creatorDisplayImage;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerDisplayImageForDownLoad() {
        String url;
        if (ownerDisplayImage != null && (ownerDisplayImage.contains("http://") || ownerDisplayImage.contains("https://"))) {
            url = ownerDisplayImage;
        } else if (ownerDisplayImage != null && !"null".equals(ownerDisplayImage)) {
            url = String.format("%s%s", Constants.IM_SERVER_DOMAIN, ownerDisplayImage);
        } else {
            url = "";
        }
        return url;
    }

    public void setOwnerDisplayImage(String ownerDisplayImage) {
        this.ownerDisplayImage = ownerDisplayImage;
    }

    public String getOwnerDisplayImage() {
        return ownerDisplayImage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public AttachEntity getAttachment() {
        return attachment;
    }

    public void setAttachment(AttachEntity attachment) {
        this.attachment = attachment;
    }

    public int getConsultingId() {
        return consultingId;
    }

    public void setConsultingId(int consultingId) {
        this.consultingId = consultingId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public long getCreateTime() {
        // Returns the stored value unchanged, which is 0 when no nonzero time was ever set.
        return createTime != 0 ? createTime : 0L;
    }

    public void setCreateTime(long createTime) {
        // A zero is ignored, so a parse that yields 0 cannot overwrite an earlier time, and once
        // set the time cannot be reset to 0 through this setter.
        if (createTime != 0)
            this.createTime = createTime;
    }

    public String getFeedbackContent() {
        // Maps null and "null" in any letter case to "", so a view never shows the word null;
        // other text is returned as stored in description.
        return description != null && !"null".equalsIgnoreCase(description) ? description : "";
    }

    public void setFeedbackContent(String description) {
        this.description = description;
    }

    /**
     * Formats createTime through Utils for the conversation list, which needs a Context.
     */
    public String getTimeString(Context mContext) {
        return Utils.dealConversationTopicTime(createTime, mContext);
    }
    /**
     * Formats createTime to whole-second precision through Utils.
     */
    public String getMTimeString(Context m) {
        return Utils.getTimeToAccurateSeconds(createTime);
    }

    /**
     * Parses one message object; never returns null, but on an exception it returns whatever
     * fields were set before the failing step.
     */
    public static ConversationContentItemEntity getEntity(JSONObject jsonObject) {
        ConversationContentItemEntity entity = new ConversationContentItemEntity();
        try {
            // Each block uses the same guard: the key exists, its value is non-null, and its text
            // is not "null" in any case, which skips explicit JSON nulls.
            if (jsonObject.has("Owner") && JSONUtil.getJSONValue(jsonObject, "Owner") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "Owner"))) {
                JSONObject jsonObjectValue = JSONUtil.getJSONObject(jsonObject, "Owner");
                entity.setOwnerName(JSONUtil.getJSONValue(jsonObjectValue, "DisplayName"));
                entity.setOwnerDisplayImage(JSONUtil.getJSONValue(jsonObjectValue, "DisplayImage"));
               String role =  JSONUtil.getJSONValue(jsonObjectValue, "Role");
                // Any role text other than "patient", including a missing Role, is stored as 2.
                entity.setOwnerRole("patient".equalsIgnoreCase(role) ? 1 : 2);
            }
            if (jsonObject.has("FAQ") && JSONUtil.getJSONValue(jsonObject, "FAQ") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "FAQ"))) {
                JSONObject jsonObjectValue = JSONUtil.getJSONObject(jsonObject, "FAQ");
                entity.setFaqContent(JSONUtil.getJSONValue(jsonObjectValue, "Content"));
            }
            if (jsonObject.has("FAQId") && JSONUtil.getJSONValue(jsonObject, "FAQId") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "FAQId"))) {
                 entity.setFaqId(JSONUtil.getJSONValue(jsonObject, "FAQId"));
            }
            if (jsonObject.has("Id") && JSONUtil.getJSONValue(jsonObject, "Id") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "Id"))) {
                // Integer.valueOf throws on text such as "12.0" or "abc"; the outer catch then
                // skips every later block, so CreatorId, CreateTime, Creator, Attachment and FAQ
                // stay unset.
                entity.setId(Integer.valueOf(JSONUtil.getJSONValue(jsonObject, "Id")));
            }
            if (jsonObject.has("CreatorId") && JSONUtil.getJSONValue(jsonObject, "CreatorId") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "CreatorId"))) {
                entity.setCreatorId(Integer.valueOf(JSONUtil.getJSONValue(jsonObject, "CreatorId")));
            }
            if (jsonObject.has("OwnerId") && JSONUtil.getJSONValue(jsonObject, "OwnerId") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "OwnerId"))) {
                entity.setOwnerId(Integer.valueOf(JSONUtil.getJSONValue(jsonObject, "OwnerId")));
            }
            if (jsonObject.has("ConsultingId") && JSONUtil.getJSONValue(jsonObject, "ConsultingId") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "ConsultingId"))) {
                entity.setConsultingId(Integer.valueOf(JSONUtil.getJSONValue(jsonObject, "ConsultingId")));
            }
            if (jsonObject.has("Description") && JSONUtil.getJSONValue(jsonObject, "Description") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "Description"))) {
                entity.setFeedbackContent(JSONUtil.getJSONValue(jsonObject, "Description"));
            }

            if (jsonObject.has("CreateTime") && JSONUtil.getJSONValue(jsonObject, "CreateTime") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "CreateTime"))) {
                // Utils.getTimeInMilli turns the server time text into milliseconds; a result of 0
                // is dropped by setCreateTime.
                entity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "CreateTime")));
            }

            //Creator

            if (jsonObject.has("Creator") && JSONUtil.getJSONValue(jsonObject, "Creator") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "Creator"))) {
                JSONObject jsonObjectValue = JSONUtil.getJSONObject(jsonObject, "Creator");
                String role = JSONUtil.getJSONValue(jsonObjectValue, "Role");

                entity.setCreatorName(JSONUtil.getJSONValue(jsonObjectValue, "DisplayName"));
                entity.setCreatorDisplayImage(JSONUtil.getJSONValue(jsonObjectValue, "DisplayImage"));
                entity.setCreatorRole("patient".equalsIgnoreCase(role) ? 1 : 2);
            }

            if (jsonObject.has("Attachment") && JSONUtil.getJSONValue(jsonObject, "Attachment") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "Attachment"))) {
                JSONArray jsonArray = JSONUtil.getJSONArray(jsonObject, "Attachment");
                // An empty array leaves attachment null; later elements are never read.
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject jsonObjectValue = JSONUtil.getJSONObjectByIndex(jsonArray, 0);
                    AttachEntity mAttachEntity = new AttachEntity();
                    mAttachEntity.setId(JSONUtil.getJSONValue(jsonObjectValue, "Id"));
                    mAttachEntity.setAttachUrl(JSONUtil.getJSONValue(jsonObjectValue, "Url"));

                    // A missing or non-numeric AttachmentType throws here and aborts the rest of
                    // parsing; any number other than 2 is treated as the voice case.
                    if (Integer.valueOf(JSONUtil.getJSONValue(jsonObjectValue, "AttachmentType")) == 2) {
                        mAttachEntity.setAttachThumbnailUrl(JSONUtil.getJSONValue(jsonObjectValue, "Thumbnail"));
                        mAttachEntity.setAttachType(2);    //2 图片  3 语音
                    } else {
                        mAttachEntity.setAttachType(3);
                        // The voice length is nested inside Extra, which holds a JSON object
                        // encoded as a string, so it is parsed into its own object first.
                        String extra = JSONUtil.getJSONValue(jsonObjectValue, "Extra");
                        JSONObject entity1 = JSONUtil.getJSONObject(extra);
                        try {
                            // The length is truncated toward zero by the int cast, e.g. "3.7"
                            // gives 3; if the fallback parse also throws, the outer catch ends
                            // parsing.
                            mAttachEntity.setAudioLenth((int) Float.parseFloat(JSONUtil.getJSONValue(entity1, "length")));
                        } catch (NumberFormatException e) {
                            mAttachEntity.setAudioLenth((int) Double.parseDouble(JSONUtil.getJSONValue(entity1, "length")));
                        }
                    }
                    entity.setAttachment(mAttachEntity);
                }
            }

            // Runs after the attachment block, so an attachment failure leaves commonProblemEntity
            // null even when the FAQ Content was already stored.
            if (jsonObject.has("FAQ") && JSONUtil.getJSONValue(jsonObject, "FAQ") != null &&
                    !"null".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "FAQ"))) {

                JSONObject faqJsonObject = JSONUtil.getJSONObject(jsonObject, "FAQ");
                CommonProblem entity2 = AnalysisToEntity.toCommonProblemEntity(faqJsonObject);
                entity.setCommonProblemEntity(entity2);

            }
        } catch (Exception e) {
            // Swallows the failure; a caller cannot tell a partial entity from a complete one
            // except by fields still at their defaults.
            e.printStackTrace();
            Log.e("com.alderen.fzzs", "ConversationContentItemEntity->getEntity:" + e.toString());
        }
        return entity;
    }

    public String getFaqContent() {
        return faqContent;
    }

    public void setFaqContent(String faqContent) {
        this.faqContent = faqContent;
    }

    public String getFaqId() {
        return faqId;
    }

    public void setFaqId(String faqId) {
        this.faqId = faqId;
    }


    public int getOwnerRole() {
        return ownerRole;
    }

    public void setOwnerRole(int ownerRole) {
        this.ownerRole = ownerRole;
    }

    public int getCreatorRole() {
        return creatorRole;
    }

    public void setCreatorRole(int creatorRole) {
        this.creatorRole = creatorRole;
    }
}
