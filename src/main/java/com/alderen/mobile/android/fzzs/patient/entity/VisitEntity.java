/*
 * Holds one row of a visit or consultation list and builds such rows from server JSON. Two
 * factories each turn a chat session object into one entity, and the third builds a fixed set of
 * patient-home rows from one summary object. A session entity gets a user role, a category
 * constant chosen from the session, the latest message text, its timestamp and the unread count.
 * For non-text message types the text is replaced by a localized label. String setters skip null
 * and the literal text "null", and string getters turn null into "", so callers read "" rather
 * than null.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VisitEntity implements Serializable {

    /**
     * 常见问题分类
     */
    public static final int COMMON_PROBLEMS_CATEGORY = 1;
    /**
     * 提醒分类
     */
    public static final int REMIND_CATEGORY = 2;
    /**
     * 随访咨询分类
     */
    public static final int VISIT_AND_CONSULTING_CATEGORY = 3;
    /**
     * 家属消息
     */
    public static final int FAMILY_CATEGORY = 4;
    /**
     * RSS
     */
    public static final int RSS_CATEGORY = 5;
    /**
     * 健康杂志
     */
    public static final int HEALTH_MAGAZINE_CATEGORY = 6;
    /**
     * 医生推荐
     */
    public static final int DOCTOR_COMMONTENT = 7;
    /**
     * 医生提醒
     */
    public static final int DUTY_TO_REMIND_CATEGORY = 8;
    /**
     * 重症患者
     */
    public static final int VIP_PATIENT_CATEGORY = 9;
    /**
     * 普通通道患者
     */
    public static final int GENERAL_PATIENT_CATEGORY = 10;
    /**
     * 自身随访问题
     */
    public static final int OWN_VISIT_CATEGORY = 11;
    /**
     * 分账户随访问题
     * */
    public static final int SUB_ACCOUNT_VISIT_CATEGORY = 12;
    /**
     * 新注册近期用户列表
     * */
    public static final int NEW_ACCOUNT_CONSULTING_CATEGORY = 13;

    /**
     * 查看我的检查结果分类*
     */
    public static final int CHECK_RESULT_CATEGORY = 14;
    /**
     * 急诊预问
     * */
    public static final int URGENT_INQUIRY_CATEGORY = 15;
    /**
     * 复诊患者
     * */
    public static final int REVIEW_PATIENTS_CATEGORY = 16;
    /**
     * 行业推荐
     * */
    public static final int INDUSTRY_RECOMMEND_CATEGORY = 17;
    /**
     * 医生评估问题
     * */
    public static final int DOCTOR_QUESTIONNAIRE = 18;


    /**
     * 条目标题
     */
    private String title;
    /**
     * 条目内容
     */
    private String content;
    /**
     * 时间
     */
    private long dateTime;
    /**
     * 用户头像
     */
    private String portraitLocalPath;//头像在手机上的绝对路径
    /**
     * 用户头像
     */
    private String portraitUrl;//头像在网络上的url
    /**
     * 是否有新消息
     */
    private boolean hasNewMessage = false;
    /**
     * 分账户ID
     */
    private String subAccountId;
    /**
     * 条目分类
     */
    private int category;
    /**
     * 未读消息数量
     */
    private int messageNum;
    /**
     * 检查结果反馈数目
     */
    private int resultFeedbackCount;
    /**
     * 我的咨询数目
     */
    private int consultingCount;

    /**
     *
     * 用户身份标示（1-患者；2-医生）*
     */
    private int userRole;

    /**
     * 与子账号的关系
     * */
    private String agentRelation;
    /**
     * 是否有新消息
     */
    public boolean hasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMeassage) {
        this.hasNewMessage = hasNewMeassage;
    }

    public VisitEntity() {
    }

    /**
     * Assigns fields directly, so unlike the setters a null or the text "null" is stored as given.
     * Title, portraits, sub-account ID and agent relation stay null, and their getters return "".
     */
    public VisitEntity(int userRole, int category, String content,
                       long dateTime, boolean hasNewMessage, int messageNum) {
        this.content = content;
        this.dateTime = dateTime;
        this.category = category;
        this.hasNewMessage = hasNewMessage;
        this.messageNum = messageNum;
        this.userRole=userRole;
    }

    /**
     * Also assigns directly, bypassing the "null" filter of the setters; messageNum is not set
     * here and stays 0.
     */
    public VisitEntity(int userRole, String title, String content, long dateTime,
                       String portraitLocalPath, String portraitUrl,
                       String subAccountId, String agentRelation, int category,
                       boolean hasNewMessage) {
        this.title = title;
        this.content = content;
        this.dateTime = dateTime;
        this.portraitLocalPath = portraitLocalPath;
        this.portraitUrl = portraitUrl;
        this.subAccountId = subAccountId;
        this.category = category;
        this.hasNewMessage = hasNewMessage;
        this.agentRelation=agentRelation;
        this.userRole=userRole;
    }

    public String getTitle() {
        // Null becomes "", so callers can show or compare the title without a null check; every
        // String getter below follows the same pattern.
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        // A null or the literal string "null" leaves the previous value untouched rather than
        // clearing it, so JSON values that came through as the text "null" never replace a field,
        // and such a value cannot reset one either.
        if (title != null && !title.equals("null")) {
            this.title = title;
        }

    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        if (content != null && !content.equals("null")) {
            this.content = content;
        }

    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getPortraitLocalPath() {
        return portraitLocalPath == null ? "" : portraitLocalPath;
    }

    public void setPortraitLocalPath(String portraitLocalPath) {
        if (portraitLocalPath != null && !portraitLocalPath.equals("null")) {
            this.portraitLocalPath = portraitLocalPath;
        }
    }

    public String getPortraitUrl() {
        return portraitUrl == null ? "" : portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        if (portraitUrl != null && !portraitUrl.equals("null")) {
            this.portraitUrl = portraitUrl;
        }
    }

    public String getSubAccountId() {
        return subAccountId == null ? "" : subAccountId;
    }

    public void setSubAccountId(String subAccountId) {
        if (subAccountId != null && !subAccountId.equals("null")) {
            this.subAccountId = subAccountId;
        }
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getAgentRelation() {
        return agentRelation == null ? "" : agentRelation;
    }

    public void setAgentRelation(String agentRelation) {
        if (agentRelation != null && !agentRelation.equals("null")) {
            this.agentRelation = agentRelation;
        }
    }

    public int getMessageNum() {
        return messageNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    public int getResultFeedbackCount() {
        return resultFeedbackCount;
    }

    public void setResultFeedbackCount(int resultFeedbackCount) {
        this.resultFeedbackCount = resultFeedbackCount;
    }

    public int getConsultingCount() {
        return consultingCount;
    }

    public void setConsultingCount(int consultingCount) {
        this.consultingCount = consultingCount;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    /**
     * 医生会话实体转换*
     */
    public static VisitEntity doctorSessionToEntity(Context context, JSONObject jobSession) {
        // The entity is created first thing in the try block. Any exception after that returns a
        // partly filled entity, never null, and the error is logged.
        VisitEntity entity = null;
        try {
            entity = new VisitEntity();
            //用户身份标示（1-患者；2-医生）
            entity.setUserRole(2);
            // Both counts go through ConvertUtil.strToInt; the member status picks the category
            // below, and the unread count drives both the new-message flag and messageNum.
            int memberStatus = ConvertUtil.strToInt(JSONUtil.getJSONValue(jobSession, "MemberStatus"));
            int unReadCount = ConvertUtil.strToInt(JSONUtil.getJSONValue(jobSession, "UnreadCount"));
            JSONObject jobLastMsg = JSONUtil.getJSONObject(JSONUtil.getJSONValue(jobSession, "LatestMessage"));
            String msgType = JSONUtil.getJSONValue(jobLastMsg, "MessageType");
            String msgContent = JSONUtil.getJSONValue(jobLastMsg, "Content");
            String msgId = JSONUtil.getJSONValue(jobLastMsg, "Id");
            String createTimeStr = JSONUtil.getJSONValue(jobLastMsg, "CreateTime");

            // Status 1 maps to GENERAL_PATIENT_CATEGORY and 2 to VIP_PATIENT_CATEGORY; any other
            // value leaves category at its default 0, which matches none of the category
            // constants.
            switch (memberStatus) {
                case 1://普通患者
                    entity.setCategory(GENERAL_PATIENT_CATEGORY);
                    break;
                case 2://重症患者
                    entity.setCategory(VIP_PATIENT_CATEGORY);
                    break;
                default:
                    break;
            }
            // Example: UnreadCount "3" gives hasNewMessage true and messageNum 3; "0" gives false
            // and 0.
            entity.setHasNewMessage(unReadCount > 0);
            // Only types 2, 3, 4, 6, 7 and 8 get a fixed label from resources; every other type
            // shows the message's own Content. If msgType were null, this equals call would throw,
            // and the catch would return the entity filled so far, with no content or time.
            if (msgType.equals("2")) {
                entity.setContent(context.getResources().getString(R.string.chat_audio_category));
            } else if (msgType.equals("3")) {
                entity.setContent(context.getResources().getString(R.string.chat_image_category));
            } else if (msgType.equals("4")) {
                entity.setContent(context.getResources().getString(R.string.chat_file_category));
            } else if (msgType.equals("7")) {
                entity.setContent(context.getResources().getString(R.string.chat_questionnaire_category));
            } else if (msgType.equals("8")) {
                entity.setContent(context.getResources().getString(R.string.chat_visit_remind_category));
            } else if (msgType.equals("6")) {
                entity.setContent(context.getResources().getString(R.string.chat_take_medicine_category));
            } else {
                // If Content is the text "null", setContent ignores it and getContent returns "".
                entity.setContent(msgContent);
            }
            entity.setDateTime(Utils.getTimeInMilli(createTimeStr));

            // Set after the time conversion, so if getTimeInMilli throws, messageNum stays 0 even
            // though hasNewMessage was already set from the same count.
            entity.setMessageNum(unReadCount);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.alderen.fzzs", "doctorSessionToEntity" + e.toString());
        }
        return entity;
    }

    /**
     * 患者会话实体转换*
     */
    public static VisitEntity patientSessionToEntity(Context context, JSONObject jobSession) {
        // Same shape as doctorSessionToEntity: the entity exists before anything can throw, so a
        // failure logs the error and returns a partly filled entity.
        VisitEntity entity = null;
        try {
            entity = new VisitEntity();
            //用户身份标示（1-患者；2-医生）
            entity.setUserRole(1);
            // The key is spelled "UnreadCout" here, unlike "UnreadCount" in the doctor session.
            // The count sets both the flag and messageNum right away, before any later step can
            // fail.
            int unReadCout = ConvertUtil.strToInt(JSONUtil.getJSONValue(jobSession, "UnreadCout"));
            entity.setHasNewMessage(unReadCout > 0);
            entity.setMessageNum(unReadCout);

            JSONObject jobUser = JSONUtil.getJSONObject(JSONUtil.getJSONValue(jobSession, "User"));
            String userId = JSONUtil.getJSONValue(jobUser, "Id");
            SharedPreferences sp = context.getSharedPreferences("session_table", Context.MODE_PRIVATE);
            // The session's user ID is compared with the ID stored under "user_id" in the
            // "session_table" preferences. A match makes this the logged-in user's own row;
            // anything else is treated as a sub-account. If no ID is stored, the default ""
            // matches only a session whose user ID is also "".
            if (userId.equals(sp.getString("user_id", ""))) {
                entity.setCategory(OWN_VISIT_CATEGORY);
                entity.setTitle(context.getString(R.string.patient_own_visit));
                // The preference lookups default to null, which the setters ignore, so a missing
                // stored portrait leaves the field unset and its getter returns "".
                entity.setPortraitUrl(sp.getString("user_portraitUrl", null));
                entity.setPortraitLocalPath(sp.getString("user_portraitLocalPath", null));//本地绝对路径
            } else {
                entity.setCategory(SUB_ACCOUNT_VISIT_CATEGORY);
                // Only sub-account rows carry subAccountId and take their title and portrait from
                // the session's user object. The local portrait path is never set on this branch.
                entity.setSubAccountId(userId);
                entity.setTitle(JSONUtil.getJSONValue(jobUser, "DisplayName"));
                entity.setPortraitUrl(JSONUtil.getJSONValue(jobUser, "DisplayImage"));
            }
            //与子账号的关系
            entity.setAgentRelation(JSONUtil.getJSONValue(jobUser, "AgentRelation"));

            // The patient session uses the key "LastMessage", while the doctor session uses
            // "LatestMessage".
            JSONObject jobLastMsg = JSONUtil.getJSONObject(JSONUtil.getJSONValue(jobSession, "LastMessage"));
            String msgType = JSONUtil.getJSONValue(jobLastMsg, "MessageType");
            // Same message-type table as in doctorSessionToEntity, but as a separate copy, so
            // changing a label here does not change the doctor list.
            if (msgType.equals("2")) {
                entity.setContent(context.getResources().getString(R.string.chat_audio_category));
            } else if (msgType.equals("3")) {
                entity.setContent(context.getResources().getString(R.string.chat_image_category));
            } else if (msgType.equals("4")) {
                entity.setContent(context.getResources().getString(R.string.chat_file_category));
            } else if (msgType.equals("7")) {
                entity.setContent(context.getResources().getString(R.string.chat_questionnaire_category));
            } else if (msgType.equals("8")) {
                entity.setContent(context.getResources().getString(R.string.chat_visit_remind_category));
            } else if (msgType.equals("6")) {
                entity.setContent(context.getResources().getString(R.string.chat_take_medicine_category));
            } else {
                entity.setContent(JSONUtil.getJSONValue(jobLastMsg, "Content"));
            }
            entity.setDateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(jobLastMsg, "CreateTime")));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.alderen.fzzs", "patientSessionToEntity" + e.toString());
        }

        return entity;
    }

    /**
     * 生成居民实体列表*
     */
    public static List<VisitEntity> patientToEntityList(Context context, JSONObject faqTemplate) {
        // The list is created outside the try, so the method never returns null. On an exception
        // it returns the rows added up to that point, in the order below.
        List<VisitEntity> lstEntitys = new ArrayList<>();
        try {
            String faqContent = JSONUtil.getJSONValue(faqTemplate, "Faq");
            long faqCreateTime = Utils.getTimeInMilli(JSONUtil.getJSONValue(faqTemplate, "FaqCreateTime"));
            // Each summary row falls back to fixed placeholder text when its JSON value is null.
            // The time comes from the matching CreateTime or ReminderTime key.
            lstEntitys.add(new VisitEntity(1, VisitEntity.COMMON_PROBLEMS_CATEGORY, faqContent != null ? faqContent : "暂无内容", faqCreateTime, false, 0));

            String remindContent = JSONUtil.getJSONValue(faqTemplate, "ReminderContent");
            long remindCreateTime = Utils.getTimeInMilli(JSONUtil.getJSONValue(faqTemplate, "ReminderTime"));
            lstEntitys.add(new VisitEntity(1, VisitEntity.REMIND_CATEGORY, remindContent != null ? remindContent : "暂无内容", remindCreateTime, false, 0));


            String mycontent = JSONUtil.getJSONValue(faqTemplate, "MyConsulting");
            long createTimemy = Utils.getTimeInMilli(JSONUtil.getJSONValue(faqTemplate, "MyConsultingCreateTime"));
            int unReadCout = 0;
            // The unread count is a local fixed at 0. So this row, like the check-result and
            // family rows, always has hasNewMessage false and messageNum 0.
            lstEntitys.add(new VisitEntity(1, VisitEntity.VISIT_AND_CONSULTING_CATEGORY, mycontent != null ? mycontent : "暂无内容", createTimemy, unReadCout > 0, unReadCout));

            //我的检查结果条目
            String myDetectionContent = JSONUtil.getJSONValue(faqTemplate, "MyResultFeedback");
            long createTimeDetection = Utils.getTimeInMilli(JSONUtil.getJSONValue(faqTemplate, "MyResultFeedbackCreateTime"));
            int unReadCount = 0;
            lstEntitys.add(new VisitEntity(1, VisitEntity.CHECK_RESULT_CATEGORY, myDetectionContent != null ? myDetectionContent : "暂无内容", createTimeDetection, unReadCount > 0, unReadCount));

            String familycontent = JSONUtil.getJSONValue(faqTemplate, "FamilyConsulting");
            long createTimefamily = Utils.getTimeInMilli(JSONUtil.getJSONValue(faqTemplate, "FamilyConsultingCreateTime"));
            int unReadCoutfamily = 0;
            lstEntitys.add(new VisitEntity(1, VisitEntity.FAMILY_CATEGORY, familycontent != null ? familycontent : "暂无内容", createTimefamily, unReadCoutfamily > 0, unReadCoutfamily));
            // The last three rows have fixed content and dateTime 0 and read nothing from the
            // JSON. With no exception the list holds eight rows: common problems, remind,
            // consulting, check result, family, doctor recommendation, RSS and health magazine.
            lstEntitys.add(new VisitEntity(1, VisitEntity.DOCTOR_COMMONTENT, "", 0, false, 0));
            lstEntitys.add(new VisitEntity(1, VisitEntity.RSS_CATEGORY, "夏季什么食物最养身？", 0, false, 0));
            lstEntitys.add(new VisitEntity(1, VisitEntity.HEALTH_MAGAZINE_CATEGORY, "看书", 0, false, 0));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("com.alderen.fzzs", "patientToEntityList" + e.toString());
        }

        // Every row here carries userRole 1.
        return lstEntitys;
    }


}
