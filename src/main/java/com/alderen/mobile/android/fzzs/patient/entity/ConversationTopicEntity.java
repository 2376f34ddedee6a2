/*
 * Holds one consultation topic (its owner, doctor, attachments, reply thread, counters and status
 * codes) and builds it from server JSON through three static factories. getTopicEntity and
 * getPatientDetailEntity read a topic with at most its last reply, and getDetailEntity reads the
 * full ReplyConsultings thread plus price and doctor details. Each factory creates a fresh entity,
 * fills it key by key inside one try block, and on any exception logs it and still returns the
 * entity, so every field after the failing key keeps its default. Several getters shape values for
 * display: null or the text "null" become "", relative avatar paths get the IM server domain, and
 * a null price becomes "0".
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.util.Log;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Serializable, so Java serialization of an instance also serializes every
 * non-transient field it holds, including the lists, MemberEntity and DoctorEntity, and fails if
 * any of those types does not support it.
 */
public class ConversationTopicEntity implements Serializable {

    /**
     * Starts as an empty list, so getAttachs returns an empty list rather than null when the JSON
     * has no Attachment key; a factory replaces it only after its whole attachment loop finishes.
     */
    private List<AttachEntity> lstAttachs = new ArrayList<AttachEntity>();
    /**
     * Starts empty, so callers can iterate without a null check. getTopicEntity and
     * getPatientDetailEntity put at most one item here (the LastReply object), while
     * getDetailEntity replaces it with every accepted item of ReplyConsultings.
     */
    private List<ConversationContentItemEntity> lstReplies = new ArrayList<ConversationContentItemEntity>();
    /**
     * Filled from the Owner object with only its Id, DisplayName and DisplayImage; stays null when
     * the payload has no Owner key.
     */
    private MemberEntity createUser;

    /**
     * Filled from MemberStatus by getDetailEntity (optional there) and getPatientDetailEntity
     * (required there); getTopicEntity never sets it, so it stays 0 for list rows.
     */
    private int MemberStatus;

    public int getTitleGrade() {
        return titleGrade;
    }

    public void setTitleGrade(int titleGrade) {
        this.titleGrade = titleGrade;
    }

    /**
     * Read from Doctor.TitleGrade with parseInt by both detail factories, so a missing or
     * non-numeric grade throws and stops the factory at that point.
     */
    private int titleGrade;
    private boolean isReopen;
    private boolean isSchedule;
    private long updateTime;
    private long doctorLatestReply;
    private int replyTime;
    private int doctorReplyTimes;
    /**
     * Set only by getDetailEntity, once per reply that carries attachments; each such reply
     * overwrites the previous list, so after parsing it holds the attachments of the last such
     * reply and stays null when no reply had any.
     */
    private List<AttachEntity> lstReplyAttach;
    private String doctorName;
    private String doctorDisplayHeader;
    /**
     * payStatus is set only by getDetailEntity, while payMentStatus below is set from the same
     * PaymentStatus key by the other two factories; read the one that matches the factory used.
     */
    private int payStatus;
    private int servicePriceId;


    public boolean isReopen() {
        return isReopen;
    }

    public void setReopen(boolean isReopen) {
        this.isReopen = isReopen;
    }

    public boolean isSchedule() {
        return isSchedule;
    }

    public void setSchedule(boolean isSchedule) {
        this.isSchedule = isSchedule;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getDoctorLatestReply() {
        return doctorLatestReply;
    }

    public void setDoctorLatestReply(long doctorLatestReply) {
        this.doctorLatestReply = doctorLatestReply;
    }

    public int getDoctorReplyTimes() {
        return doctorReplyTimes;
    }

    public void setDoctorReplyTimes(int doctorReplyTimes) {
        this.doctorReplyTimes = doctorReplyTimes;
    }

    public List<AttachEntity> getLstReplyAttach() {
        return lstReplyAttach;
    }

    public void setLstReplyAttach(List<AttachEntity> lstReplyAttach) {
        this.lstReplyAttach = lstReplyAttach;
    }

    public int getServicePriceId() {
        return servicePriceId;
    }

    public void setServicePriceId(int servicePriceId) {
        this.servicePriceId = servicePriceId;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    /**
     * Contains is used rather than startsWith, so any value with a scheme anywhere is returned
     * unchanged. Any other non-null value except the exact text "null" is taken as a path on the
     * IM server: "/head/7.png" becomes IM_SERVER_DOMAIN followed by "/head/7.png". Null or "null"
     * give "". The "null" check is case-sensitive here, unlike getCheckType and
     * getProblemDescription.
     */
    public String getDoctorDisplayHeader() {
        if (doctorDisplayHeader != null && (doctorDisplayHeader.contains("http://") || doctorDisplayHeader.contains("https://"))) {
            return doctorDisplayHeader;
        }else if(doctorDisplayHeader != null && !"null".equals(doctorDisplayHeader)){
            return String.format("%s%s", Constants.IM_SERVER_DOMAIN,doctorDisplayHeader);
        }else {
            return "";
        }
    }

    public void setDoctorDisplayHeader(String doctorDisplayHeader) {
        this.doctorDisplayHeader = doctorDisplayHeader;
    }

    /**
     * Kept as the text read from the Id key; every factory sets it, but getPatientDetailEntity
     * sets it only after MemberStatus and PaymentStatus parse.
     */
    private String id;
    private int checkTypeId;
    private String checkType;
    private String problemDescription;
    private String doctorId;
    private long createTime;
    private boolean isReply;
    private String reply;
    private int replyTimes;
    private int type;
    private int messageNum;
    /**
     * Defaults to 2, so a payload whose ServiceType key is absent or null still reports service
     * type 2; the factories overwrite it only when the key holds a value.
     */
    private int serviceType = 2;

    private int consultingStatus;
    private int servicePriceType;

    /**
     * Both unread counts come only from the list and patient factories; getDetailEntity leaves
     * them at 0, so isHasDoctorUnRead and isHasPatientUnRead are false for detail entities.
     */
    private int patientUnReadCount;
    private int doctorUnReadCount;
    /**
     * None of the three factories sets lastReplyId; it changes only through setLastReplyId and
     * otherwise stays 0.
     */
    private int lastReplyId;
    private int payMentStatus;

    public int getConsultingStatus() {
        return consultingStatus;
    }

    public void setConsultingStatus(int consultingStatus) {
        this.consultingStatus = consultingStatus;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Returns the field itself, so adding to or clearing the returned list changes this entity's
     * attachments.
     */
    public List<AttachEntity> getAttachs() {
        return lstAttachs;
    }

    public void setAttachs(List<AttachEntity> lstAttachs) {
        this.lstAttachs = lstAttachs;
    }

    /**
     * Null and "null" in any letter case both give "", for example "NULL" returns "" while
     * "Headache" is returned unchanged.
     */
    public String getProblemDescription() {
        if (problemDescription != null && !"null".equalsIgnoreCase(problemDescription)) {
            return problemDescription;
        } else {
            return "";
        }
    }

    public void setProblemDescription(String problemDescription) {
        this.problemDescription = problemDescription;
    }

    /**
     * Every factory sets this as its final step, so it is 0 whenever any earlier key failed to
     * parse.
     */
    private long urgentExpirationTime;
    /**
     * Set only by getDetailEntity; getPrice turns null into "0" but returns any other text,
     * including "" or "null", as stored.
     */
    private String price;

    /**
     * Not read from JSON; it changes only through setSelected and starts as false.
     */
    private boolean isSelected;

    /**
     * Filled only by getDetailEntity through DoctorEntity.getDoctorInfoEntity, after the name,
     * avatar and title grade, so a bad TitleGrade leaves it null; getPatientDetailEntity never
     * sets it.
     */
    private DoctorEntity doctor;


    public int getMemberStatus() {
        return MemberStatus;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setMemberStatus(int memberStatus) {
        MemberStatus = memberStatus;
    }

    public int getDoctorUnReadCount() {
        return doctorUnReadCount;
    }

    public void setDoctorUnReadCount(int doctorUnReadCount) {
        this.doctorUnReadCount = doctorUnReadCount;
    }

    public int getPatientUnReadCount() {
        return patientUnReadCount;
    }

    public void setPatientUnReadCount(int patientUnReadCount) {
        this.patientUnReadCount = patientUnReadCount;
    }

    /**
     * True only for a strictly positive count; 0 and any negative value both give false.
     */
    public boolean isHasDoctorUnRead() {
        return this.doctorUnReadCount > 0;
    }

    public boolean isHasPatientUnRead() {
        return this.patientUnReadCount > 0;
    }

    public boolean isHasReply() {
        return HasReply;
    }

    public void setHasReply(boolean hasReply) {
        HasReply = hasReply;
    }

    /**
     * Separate from isReply: the factories store the HasReply JSON key through setIsReply, so this
     * field is changed only by setHasReply and stays false after parsing.
     */
    private boolean HasReply;

    public long getUrgentExpirationTime() {
        return urgentExpirationTime;
    }

    public void setUrgentExpirationTime(long urgentExpirationTime) {
        this.urgentExpirationTime = urgentExpirationTime;
    }

    public String getPrice() {
        if (price != null) {
            return price;
        }
        return "0";
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * The three create-time formatters all read the same createTime and differ only in the Utils
     * helper they call; getMCreateTimeString ignores its Context argument.
     */
    public String getCreateTimeString(Context mContext) {
        return Utils.dealConversationTopicTime(createTime, mContext);
    }

    public String getCreateTimeForDetail(Context mContext) {
        return Utils.dealCircleTime(createTime, mContext);
    }

    public String getMCreateTimeString(Context mContext) {
        return Utils.getMDateFormate(createTime);
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(int replyTime) {
        this.replyTime = replyTime;
    }

    /**
     * Returns the live list, so changes made by the caller change this entity's reply thread.
     */
    public List<ConversationContentItemEntity> getReplies() {
        return lstReplies;
    }

    public void setReplies(List<ConversationContentItemEntity> replies) {
        this.lstReplies = replies;
    }

    public MemberEntity getCreateUser() {
        return createUser;
    }

    public void setCreateUser(MemberEntity createUser) {
        this.createUser = createUser;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCheckTypeId() {
        return checkTypeId;
    }

    public void setCheckTypeId(int checkTypeId) {
        this.checkTypeId = checkTypeId;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public int getServicePriceType() {
        return servicePriceType;
    }

    public void setServicePriceType(int servicePriceType) {
        this.servicePriceType = servicePriceType;
    }

    /**
     * checkType is filled only when CType is 2, so for other types this returns ""; null and
     * "null" in any case also give "".
     */
    public String getCheckType() {
        if (checkType != null && !"null".equalsIgnoreCase(checkType)) {
            return checkType;
        } else {
            return "";
        }
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    /**
     * Holds HasReply from the list and patient factories but IsReply from getDetailEntity, because
     * the two payload shapes name the flag differently.
     */
    public boolean isReply() {
        return isReply;
    }

    public void setIsReply(boolean isReply) {
        this.isReply = isReply;
    }

    public int getLastReplyId() {
        return lastReplyId;
    }

    public void setLastReplyId(int lastReplyId) {
        this.lastReplyId = lastReplyId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * No factory sets messageNum, so it stays 0 unless setMessageNum is called.
     */
    @Deprecated
    public int getMessageNum() {
        return messageNum;
    }

    @Deprecated
    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    /**
     * Filled from the DoctorReplyTimes key by all three factories; the separate doctorReplyTimes
     * field is not set by any factory.
     */
    public int getReplyTimes() {
        return replyTimes;
    }

    public void setReplyTimes(int replyTimes) {
        this.replyTimes = replyTimes;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public DoctorEntity getDoctor() {
        return doctor;
    }

    public void setDoctor(DoctorEntity doctor) {
        this.doctor = doctor;
    }

    /**
     * Builds a list-row topic. Id, PaymentStatus, LastReply, HasReply, ConsultingStatus, CType,
     * CreateTime, DoctorReplyTimes and UrgentExpirationTime are read without a presence check,
     * while the other keys are guarded. Always returns a non-null entity, because it is created
     * before the try block.
     */
    public static ConversationTopicEntity getTopicEntity(JSONObject object) {
        ConversationTopicEntity entity = new ConversationTopicEntity();
        try {

            JSONObject jObject;
            entity.setId(JSONUtil.getJSONValue(object, "Id"));
            // Parsed with no presence check; if PaymentStatus is missing or not an int, parseInt
            // throws here and only Id has been set, so even CType and ConsultingStatus stay 0.
            entity.setPayMentStatus(Integer.parseInt(JSONUtil.getJSONValue(object,"PaymentStatus")));
            // Stores whatever text JSONUtil gives for LastReply; the same key is read again
            // further down as an object to build the one-item reply list.
            entity.setReply(JSONUtil.getJSONValue(object, "LastReply"));
            // parseBoolean gives true only for "true" in any letter case, so null, "1" or "yes"
            // all give false.
            entity.setIsReply(Boolean.parseBoolean(JSONUtil.getJSONValue(object, "HasReply")));
            entity.setConsultingStatus(Integer.valueOf(JSONUtil.getJSONValue(object, "ConsultingStatus")));
            // CType decides whether consulting-type fields are read below; a value that is not an
            // int stops the factory here.
            int ctType = Integer.valueOf(JSONUtil.getJSONValue(object, "CType"));
            entity.setType(ctType);
            String topic = JSONUtil.getJSONValue(object, "ProblemDescription");
            entity.setProblemDescription(topic);
            // Only CType 2 carries a consulting type name and id; other types leave checkType null
            // (shown as "") and checkTypeId 0.
            if (ctType == 2) {
                entity.setCheckType(JSONUtil.getJSONValue(object, "ConsultingTypeName"));
                // The presence and null guard lets a CType 2 payload omit ConsultingTypeId without
                // ending the parse, but a present non-numeric value still throws.
                if (object.has("ConsultingTypeId") && JSONUtil.getJSONValue(object, "ConsultingTypeId") != null) {
                    entity.setCheckTypeId(Integer.valueOf(JSONUtil.getJSONValue(object, "ConsultingTypeId")));
                }
            }

            if (object.has("ServiceType") && JSONUtil.getJSONValue(object, "ServiceType") != null) {
                entity.setServiceType(Integer.valueOf(JSONUtil.getJSONValue(object, "ServiceType")));
            }
            if (object.has("ConsultingStatus") && JSONUtil.getJSONValue(object, "ConsultingStatus") != null) {
                entity.setConsultingStatus(Integer.valueOf(JSONUtil.getJSONValue(object, "ConsultingStatus")));
            }

            // CreateTime is read without a presence check and converted by Utils.getTimeInMilli;
            // the display formatters above all work from this value.
            entity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "CreateTime")));
            if (object.has("DoctorUnReadCount") && JSONUtil.getJSONValue(object, "DoctorUnReadCount") != null) {
                entity.setDoctorUnReadCount(Integer.valueOf(JSONUtil.getJSONValue(object, "DoctorUnReadCount")));
            }

            if (object.has("PatientUnReadCount") && JSONUtil.getJSONValue(object, "PatientUnReadCount") != null) {
                entity.setPatientUnReadCount(Integer.valueOf(JSONUtil.getJSONValue(object, "PatientUnReadCount")));
            }

            if (object.has("UpdateTime") && JSONUtil.getJSONValue(object, "UpdateTime") != null) {
                entity.setUpdateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "UpdateTime")));
            }

            // Only the owner's Id, DisplayName and DisplayImage are copied into the MemberEntity.
            if (object.has("Owner")) {
                // get user
                JSONObject friendObj = JSONUtil.getJSONObject(object, "Owner");
                MemberEntity createUserEntity = new MemberEntity();
                createUserEntity.setId(JSONUtil.getJSONValue(friendObj, "Id"));
                createUserEntity.setNickname(JSONUtil.getJSONValue(friendObj, "DisplayName"));
                createUserEntity.setPortraitUrl(JSONUtil.getJSONValue(friendObj, "DisplayImage"));
                JSONUtil.getJSONValue(friendObj, "Role");
                entity.setCreateUser(createUserEntity);
            }

            // get attachment
            if (object.has("Attachment")) {
                // Every element's AttachmentType must parse as an int here, unlike in the
                // ReplyConsultings loop where a missing type defaults to 2. Because setAttachs
                // runs only after the loop, one bad element leaves the initial empty list in
                // place.
                JSONArray friendsObj = JSONUtil.getJSONArray(object, "Attachment");
                if (friendsObj != null) {
                    AttachEntity attachEntity;
                    List<AttachEntity> lstAttachs = new ArrayList<AttachEntity>();
                    for (int i = 0; i < friendsObj.length(); i++) {
                        jObject = JSONUtil.getJSONObjectByIndex(friendsObj, i);
                        JSONUtil.getJSONValue(jObject, "Id");
                        String fileUrl = JSONUtil.getJSONValue(jObject, "Url");
                        int type = Integer.valueOf(JSONUtil.getJSONValue(jObject, "AttachmentType"));
                        attachEntity = new AttachEntity();
                        attachEntity.setAttachUrl(fileUrl);
                        // Only attachment type 2 gets a thumbnail URL and an explicit attach type;
                        // other types keep just the URL and AttachEntity's own default type.
                        if (type == 2) {
                            String thumbnailUrl = JSONUtil.getJSONValue(jObject, "Thumbnail");
                            attachEntity.setAttachType(2);
                            attachEntity.setAttachThumbnailUrl(thumbnailUrl);
                        }
                        lstAttachs.add(attachEntity);
                    }
                    entity.setAttachs(lstAttachs);
                }

            }
            // The reply list is built only when LastReply is present, is not null, is not the text
            // "null" in any case, and is an object that has an Id. For example, a JSON null
            // LastReply leaves replies as the initial empty list.
            if (object.has("LastReply") && JSONUtil.getJSONValue(object, "LastReply") != null
                    && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(object, "LastReply"))) {
                if (JSONUtil.getJSONObject(object, "LastReply").has("Id")) {
                    List<ConversationContentItemEntity> lstReplies = new ArrayList<ConversationContentItemEntity>();
                    JSONObject replyObj = JSONUtil.getJSONObject(object, "LastReply");
                    lstReplies.add(ConversationContentItemEntity.getEntity(replyObj));
                    entity.setReplies(lstReplies);
                }
            }

            // DoctorReplyTimes is required here; if it is missing or not an int, the exception
            // also skips UrgentExpirationTime on the next line.
            entity.setReplyTimes((Integer.valueOf(JSONUtil.getJSONValue(object, "DoctorReplyTimes"))));
            entity.setUrgentExpirationTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object,"UrgentExpirationTime")));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.alderen.fzzs", "ConversationTopicEntity->getTopicEntity:" + e.toString());
        }
        return entity;
    }

    /**
     * Builds the full-conversation topic. Besides the shared keys, it reads price, reply time,
     * service price id and type, member status, the Doctor object, schedule and reopen flags, and
     * the whole ReplyConsultings thread. It skips unread counts and stores PaymentStatus in
     * payStatus.
     */
    public static ConversationTopicEntity getDetailEntity(JSONObject object) {
        ConversationTopicEntity entity = new ConversationTopicEntity();
        try {
            AttachEntity attachEntity;
            entity.setId(JSONUtil.getJSONValue(object, "Id"));

            int ctType = Integer.valueOf(JSONUtil.getJSONValue(object, "CType"));
            entity.setType(ctType);
            String topic = JSONUtil.getJSONValue(object, "ProblemDescription");
            entity.setProblemDescription(topic);
            if (ctType == 2) {
                entity.setCheckType(JSONUtil.getJSONValue(object, "ConsultingTypeName"));

                if (object.has("ConsultingTypeId") && JSONUtil.getJSONValue(object, "ConsultingTypeId") != null) {
                    entity.setCheckTypeId(Integer.valueOf(JSONUtil.getJSONValue(object, "ConsultingTypeId")));
                }
            }

            entity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "CreateTime")));
            // Boolean.valueOf treats "TRUE" or "true" as true and null or any other text as false.
            entity.setIsReply(Boolean.valueOf(JSONUtil.getJSONValue(object, "IsReply")));

            // Price may be stored as null here; getPrice then reports "0".
            entity.setPrice(JSONUtil.getJSONValue(object, "Price"));

            // ReplyTime is parsed only after three checks (key present, value non-null, value not
            // "null" in any case), so a JSON null is skipped instead of ending the parse.
            if (object.has("ReplyTime") && JSONUtil.getJSONValue(object, "ReplyTime") != null
                    && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(object, "ReplyTime"))) {
                entity.setReplyTime(Integer.valueOf(JSONUtil.getJSONValue(object, "ReplyTime")));
            }
            if (object.has("ConsultingStatus") && JSONUtil.getJSONValue(object, "ConsultingStatus") != null
                    && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(object, "ConsultingStatus"))) {
                entity.setConsultingStatus(Integer.valueOf(JSONUtil.getJSONValue(object, "ConsultingStatus")));
            }
            // ServicePriceId is guarded the same way as ReplyTime, so it stays 0 when absent or
            // null.
            if (object.has("ServicePriceId") && JSONUtil.getJSONValue(object, "ServicePriceId") != null
                    && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(object, "ServicePriceId"))) {
                entity.setServicePriceId(Integer.parseInt(JSONUtil.getJSONValue(object, "ServicePriceId")));
            }


            if (object.has("ServicePriceType") && JSONUtil.getJSONValue(object, "ServicePriceType") != null) {
                entity.setServicePriceType(Integer.valueOf(JSONUtil.getJSONValue(object, "ServicePriceType")));
            }
            if (object.has("ServiceType") && JSONUtil.getJSONValue(object, "ServiceType") != null) {
                entity.setServiceType(Integer.valueOf(JSONUtil.getJSONValue(object, "ServiceType")));
            }
            // MemberStatus is optional in this payload, unlike in getPatientDetailEntity where it
            // is read first without a guard.
            if (object.has("MemberStatus") && JSONUtil.getJSONValue(object, "MemberStatus") != null) {
                entity.setMemberStatus(Integer.valueOf(JSONUtil.getJSONValue(object, "MemberStatus")));
            }

            if (object.has("Owner")) {
                // get user
                JSONObject friendObj = JSONUtil.getJSONObject(object, "Owner");
                MemberEntity createUserEntity = new MemberEntity();
                createUserEntity.setId(JSONUtil.getJSONValue(friendObj, "Id"));
                createUserEntity.setNickname(JSONUtil.getJSONValue(friendObj, "DisplayName"));
                createUserEntity.setPortraitUrl(JSONUtil.getJSONValue(friendObj, "DisplayImage"));
                JSONUtil.getJSONValue(friendObj, "Role");
                entity.setCreateUser(createUserEntity);
            }

            // The doctor's name, avatar and grade are read before the DoctorEntity is built, so a
            // grade that fails to parse skips setDoctor and every step after it.
            if (object.has("Doctor") && JSONUtil.getJSONValue(object, "Doctor") != null) {
                JSONObject doctorObj = JSONUtil.getJSONObject(object, "Doctor");
                entity.setDoctorName(JSONUtil.getJSONValue(doctorObj, "DisplayName"));
                entity.setDoctorDisplayHeader(JSONUtil.getJSONValue(doctorObj, "DisplayImage"));
                entity.setTitleGrade(Integer.parseInt(JSONUtil.getJSONValue(doctorObj,"TitleGrade")));
                entity.setDoctor(DoctorEntity.getDoctorInfoEntity(doctorObj));
            }

            if (object.has("ProblemDescription")) {
                entity.setProblemDescription(JSONUtil.getJSONValue(object, "ProblemDescription"));
            }

            // DoctorLatestReply and UpdateTime are checked only for key presence before being
            // passed to Utils.getTimeInMilli.
            if (object.has("DoctorLatestReply")) {
                entity.setDoctorLatestReply(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "DoctorLatestReply")));
            }
            if (object.has("UpdateTime")) {
                entity.setUpdateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "UpdateTime")));
            }
            // IsSchedule and IsReopen keep false when absent, and Boolean.valueOf gives true only
            // for "true" in any case.
            if (object.has("IsSchedule")) {
                entity.setSchedule(Boolean.valueOf(JSONUtil.getJSONValue(object, "IsSchedule")));
            }
            if (object.has("IsReopen")) {
                entity.setReopen(Boolean.valueOf(JSONUtil.getJSONValue(object, "IsReopen")));
            }
            // PaymentStatus is required and read late in this factory. If it fails, the
            // attachments, reply thread, replyTimes and urgent expiration time are all left unset.
            entity.setPayStatus(Integer.parseInt(JSONUtil.getJSONValue(object,"PaymentStatus")));
            if (object.has("Attachment")) {
                JSONArray attachArray = JSONUtil.getJSONArray(object, "Attachment");
                // An empty array is skipped, which leaves the initial empty list, the same result
                // the list factory gets by setting a freshly built empty list.
                if (attachArray != null && attachArray.length() > 0) {
                    List<AttachEntity> lstAttachs = new ArrayList<AttachEntity>();
                    for (int i = 0; i < attachArray.length(); i++) {
                        JSONObject attachObj = JSONUtil.getJSONObjectByIndex(attachArray, i);
                        JSONUtil.getJSONValue(attachObj, "Id");
                        String fileUrl = JSONUtil.getJSONValue(attachObj, "Url");
                        int type = Integer.valueOf(JSONUtil.getJSONValue(attachObj, "AttachmentType"));
                        attachEntity = new AttachEntity();
                        attachEntity.setAttachUrl(fileUrl);
                        if (type == 2) {
                            String thumbnailUrl = JSONUtil.getJSONValue(attachObj, "Thumbnail");
                            attachEntity.setAttachType(2);
                            attachEntity.setAttachThumbnailUrl(thumbnailUrl);
                        }
                        lstAttachs.add(attachEntity);
                    }
                    entity.setAttachs(lstAttachs);
                }
            }

            // get Reply consultings
            if (object.has("ReplyConsultings")) {
                // Each ReplyConsultings element is handled in two steps: first its Attachment
                // array into lstReplyAttach, then the element itself into a
                // ConversationContentItemEntity, subject to the Creator rules below.
                JSONArray array = JSONUtil.getJSONArray(object, "ReplyConsultings");
                if (array != null) {
                    JSONObject innerObject;
                    List<ConversationContentItemEntity> lstReplies = new ArrayList<ConversationContentItemEntity>();
                    for (int i = 0; i < array.length(); i++) {
                        innerObject = JSONUtil.getJSONObjectByIndex(array, i);
                        List<AttachEntity> lstAttachs = new ArrayList<AttachEntity>();
                        // A reply's Attachment is used only when its text is not null, not "null"
                        // and not "" (both compared ignoring case).
                        if (JSONUtil.getJSONValue(innerObject, "Attachment") != null
                                && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(innerObject, "Attachment")) && !"".equalsIgnoreCase(JSONUtil.getJSONValue(innerObject, "Attachment"))) {
                            JSONArray attachArray = JSONUtil.getJSONArray(innerObject, "Attachment");
                            if (attachArray.length() > 0) {
                                for (int j = 0; j < attachArray.length(); j++) {
                                    JSONObject attachObj = JSONUtil.getJSONObjectByIndex(attachArray, j);
                                    JSONUtil.getJSONValue(attachObj, "Id");
                                    String fileUrl = JSONUtil.getJSONValue(attachObj, "Url");

                                    // ===========这个地方有的没有客户端断设置的类型，默认为2；
                                    int type = 2;
                                    if (JSONUtil.getJSONValue(attachObj, "AttachmentType") != null) {
                                        type = Integer.valueOf(JSONUtil.getJSONValue(attachObj, "AttachmentType"));
                                    }
                                    attachEntity = new AttachEntity();
                                    attachEntity.setAttachUrl(fileUrl);
                                    if (type == 2) {
                                        String thumbnailUrl = JSONUtil.getJSONValue(attachObj, "Thumbnail");
                                        attachEntity.setAttachType(2);
                                        attachEntity.setAttachThumbnailUrl(thumbnailUrl);
                                    }
                                    lstAttachs.add(attachEntity);
                                }

                            }
                            // Called once per reply that has attachments, so each call replaces
                            // the list stored for the previous such reply.
                            entity.setLstReplyAttach(lstAttachs);
                        }
                        // Creator decides whether a reply is kept. Any value other than null,
                        // "null" or "" in any case is parsed, and the item is added only if
                        // getEntity returns non-null.
                        if (JSONUtil.getJSONValue(innerObject, "Creator") != null && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(innerObject, "Creator")) && !"".equalsIgnoreCase(JSONUtil.getJSONValue(innerObject, "Creator"))) {
                            ConversationContentItemEntity item = ConversationContentItemEntity.getEntity(innerObject);
                            if (item != null) {
                                lstReplies.add(item);
                            }
                        } else if (innerObject.has("Creator")) {
                            if ("null".equals(JSONUtil.getJSONValue(innerObject, "Creator")) || JSONUtil.getJSONValue(innerObject, "Creator") == null) {
                                ConversationContentItemEntity item = ConversationContentItemEntity.getEntity(innerObject);
                                lstReplies.add(item);
                            }
                        }
                    }
                    // Replaces the initial list even when the array is empty, leaving a new empty
                    // list.
                    entity.setReplies(lstReplies);
                }
            }
            entity.setReplyTimes((Integer.valueOf(JSONUtil.getJSONValue(object, "DoctorReplyTimes"))));
            entity.setUrgentExpirationTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "UrgentExpirationTime")));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.alderen.fzzs", "ConversationTopicEntity->getDetailEntity:" + e.toString());
        }
        return entity;
    }

    /**
     * Builds a topic from a payload that also carries MemberStatus and DoctorId. Its first two
     * reads, MemberStatus and PaymentStatus, are required, so if either fails every field, Id
     * included, stays at its default. It reads the doctor's name, avatar and grade but never
     * builds a DoctorEntity, so getDoctor stays null.
     */
    public static ConversationTopicEntity getPatientDetailEntity(JSONObject object) {
        ConversationTopicEntity entity = new ConversationTopicEntity();
        try {

            JSONObject jObject;
            entity.setMemberStatus(Integer.parseInt(JSONUtil.getJSONValue(object,"MemberStatus")));
            entity.setPayMentStatus(Integer.parseInt(JSONUtil.getJSONValue(object,"PaymentStatus")));
            entity.setId(JSONUtil.getJSONValue(object, "Id"));
            entity.setIsReply(Boolean.parseBoolean(JSONUtil.getJSONValue(object, "HasReply")));
            // DoctorId is filled only by this factory; the other two leave it null.
            entity.setDoctorId(JSONUtil.getJSONValue(object,"DoctorId"));
            int ctType = Integer.valueOf(JSONUtil.getJSONValue(object, "CType"));
            entity.setType(ctType);
            String topic = JSONUtil.getJSONValue(object, "ProblemDescription");
            entity.setProblemDescription(topic);
            if (ctType == 2) {
                entity.setCheckType(JSONUtil.getJSONValue(object, "ConsultingTypeName"));
                if (object.has("ConsultingTypeId") && JSONUtil.getJSONValue(object, "ConsultingTypeId") != null) {
                    entity.setCheckTypeId(Integer.valueOf(JSONUtil.getJSONValue(object, "ConsultingTypeId")));
                }
            }

            if (object.has("ServiceType") && JSONUtil.getJSONValue(object, "ServiceType") != null) {
                entity.setServiceType(Integer.valueOf(JSONUtil.getJSONValue(object, "ServiceType")));
            }
            if (object.has("ConsultingStatus") && JSONUtil.getJSONValue(object, "ConsultingStatus") != null) {
                entity.setConsultingStatus(Integer.valueOf(JSONUtil.getJSONValue(object, "ConsultingStatus")));
            }

            entity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "CreateTime")));
            if (object.has("DoctorUnReadCount") && JSONUtil.getJSONValue(object, "DoctorUnReadCount") != null) {
                entity.setDoctorUnReadCount(Integer.valueOf(JSONUtil.getJSONValue(object, "DoctorUnReadCount")));
            }

            if (object.has("PatientUnReadCount") && JSONUtil.getJSONValue(object, "PatientUnReadCount") != null) {
                entity.setPatientUnReadCount(Integer.valueOf(JSONUtil.getJSONValue(object, "PatientUnReadCount")));
            }

            if (object.has("UpdateTime") && JSONUtil.getJSONValue(object, "UpdateTime") != null) {
                entity.setUpdateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object, "UpdateTime")));
            }

            if (object.has("Owner")) {
                // get user
                JSONObject friendObj = JSONUtil.getJSONObject(object, "Owner");
                MemberEntity createUserEntity = new MemberEntity();
                createUserEntity.setId(JSONUtil.getJSONValue(friendObj, "Id"));
                createUserEntity.setNickname(JSONUtil.getJSONValue(friendObj, "DisplayName"));
                createUserEntity.setPortraitUrl(JSONUtil.getJSONValue(friendObj, "DisplayImage"));
                JSONUtil.getJSONValue(friendObj, "Role");
                entity.setCreateUser(createUserEntity);
            }

            // Here only the display fields and the title grade are taken from the Doctor object,
            // with no setDoctor call.
            if (object.has("Doctor") && JSONUtil.getJSONValue(object, "Doctor") != null) {
                JSONObject doctorObj = JSONUtil.getJSONObject(object, "Doctor");
                entity.setDoctorName(JSONUtil.getJSONValue(doctorObj, "DisplayName"));
                entity.setDoctorDisplayHeader(JSONUtil.getJSONValue(doctorObj, "DisplayImage"));
                entity.setTitleGrade(Integer.parseInt(JSONUtil.getJSONValue(doctorObj,"TitleGrade")));
            }


            // get attachment
            if (object.has("Attachment")) {
                JSONArray friendsObj = JSONUtil.getJSONArray(object, "Attachment");
                if (friendsObj != null) {
                    AttachEntity attachEntity;
                    List<AttachEntity> lstAttachs = new ArrayList<AttachEntity>();
                    for (int i = 0; i < friendsObj.length(); i++) {
                        jObject = JSONUtil.getJSONObjectByIndex(friendsObj, i);
                        JSONUtil.getJSONValue(jObject, "Id");
                        String fileUrl = JSONUtil.getJSONValue(jObject, "Url");
                        int type = Integer.valueOf(JSONUtil.getJSONValue(jObject, "AttachmentType"));
                        attachEntity = new AttachEntity();
                        attachEntity.setAttachUrl(fileUrl);
                        if (type == 2) {
                            String thumbnailUrl = JSONUtil.getJSONValue(jObject, "Thumbnail");
                            attachEntity.setAttachType(2);
                            attachEntity.setAttachThumbnailUrl(thumbnailUrl);
                        }
                        lstAttachs.add(attachEntity);
                    }
                    entity.setAttachs(lstAttachs);
                }

            }
            // As in getTopicEntity, only a real LastReply object with an Id becomes the single
            // entry of the reply list.
            if (object.has("LastReply") && JSONUtil.getJSONValue(object, "LastReply") != null
                    && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(object, "LastReply"))) {
                if (JSONUtil.getJSONObject(object, "LastReply").has("Id")) {
                    List<ConversationContentItemEntity> lstReplies = new ArrayList<ConversationContentItemEntity>();
                    JSONObject replyObj = JSONUtil.getJSONObject(object, "LastReply");
                    lstReplies.add(ConversationContentItemEntity.getEntity(replyObj));
                    entity.setReplies(lstReplies);
                }
            }

            entity.setReplyTimes((Integer.valueOf(JSONUtil.getJSONValue(object, "DoctorReplyTimes"))));
            entity.setUrgentExpirationTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(object,"UrgentExpirationTime")));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.alderen.fzzs", "ConversationTopicEntity->getTopicEntity:" + e.toString());
        }
        return entity;
    }

    /**
     * Filled from Doctor.DisplayName by the two detail factories; it stays null for entities built
     * by getTopicEntity.
     */
    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public int getPayMentStatus() {
        return payMentStatus;
    }

    public void setPayMentStatus(int payMentStatus) {
        this.payMentStatus = payMentStatus;
    }
}
