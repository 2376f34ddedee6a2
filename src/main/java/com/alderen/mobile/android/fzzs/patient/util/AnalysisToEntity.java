/*
 * Turns server JSON objects into the app's Realm entities: doctor conversation summaries, family
 * members, the signed-in account, common problems with their attachments, and circle posts with
 * their nested likes and replies. Most methods build an unmanaged entity, fill it field by field
 * through JSONUtil lookups, and hand it to copyToRealmOrUpdate, so a stored record with the same
 * primary key is replaced. Only the two account methods open and commit their own write
 * transaction; the other persisting methods need a transaction the caller already holds.
 * circleToEntity calls dealShow once per nested show, and the two toCommonProblem methods only
 * build objects without touching Realm.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblem;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemDoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.FamilyMemberEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ShowEntity;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static mappers and keeps no fields, so each call depends on its arguments, the given
 * Realm and, for doctor entries, the application's string resources.
 */
public class AnalysisToEntity {

    /**
     * Builds one doctor conversation summary from a record whose "Owner" object describes the
     * doctor and whose "Content" object describes the last reply, then saves it. It does not begin
     * a transaction, so the caller must already be inside one on this Realm.
     */
    public static void doctorCureToEntity(Realm commonProbleRealm, JSONObject jsonObject) {
        try {
            // The application context is needed only to load the localized labels that replace
            // voice and image replies.
            Context context = FZZSPApplication.getInstance().getApplicationContext();
            CommonProblemDoctorEntity doctorEntity = new CommonProblemDoctorEntity();

            int unReadCount = ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "UnReadCount"));
            // Only a positive count flags new messages: "3" gives true, while "0" gives false.
            doctorEntity.setHasNewMessage(unReadCount > 0);

            JSONObject owner = JSONUtil.getJSONObject(jsonObject, "Owner");
            JSONObject content = JSONUtil.getJSONObject(jsonObject, "Content");
            doctorEntity.setMemberStatus(JSONUtil.getJSONValue(jsonObject, "MemberStatus"));
            // The entity's update time is taken from the record's CreateTime, converted to
            // milliseconds.
            doctorEntity.setUpdateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "CreateTime")));
            doctorEntity.setFreeReadTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "FreeReadTime")));
            doctorEntity.setId(JSONUtil.getJSONValue(owner, "Id"));
            doctorEntity.setAccountName(JSONUtil.getJSONValue(owner, "DisplayName"));
            doctorEntity.setPortraitUrl(JSONUtil.getJSONValue(owner, "DisplayImage"));
            doctorEntity.setPosition(ConvertUtil.strToInt(JSONUtil.getJSONValue(owner, "Title")));
            doctorEntity.setTitleGrade(ConvertUtil.strToInt(JSONUtil.getJSONValue(owner, "TitleGrade")));
            doctorEntity.setLastQuestion(JSONUtil.getJSONValue(jsonObject, "Title"));
            // The same "Content" key is read twice: once as a string for plain text replies and
            // once as an object for its attachment type.
            String lastAnswer = JSONUtil.getJSONValue(jsonObject, "Content");
            String attachType = JSONUtil.getJSONValue(content, "AttachType");
            // A voice or image reply is shown as a category label instead of its raw content; any
            // other or missing type keeps the raw text.
            if (attachType != null && attachType.equals("voice")) {
                doctorEntity.setLastAnswer(context.getResources().getString(R.string.chat_audio_category));
            } else if (attachType != null && attachType.equals("image")) {
                doctorEntity.setLastAnswer(context.getResources().getString(R.string.chat_image_category));
            } else {
                doctorEntity.setLastAnswer(lastAnswer);
            }
            // Hospital and department are read only when the owner object exists and has the key,
            // so a missing one leaves that field unset.
            if (owner != null && owner.has("Hospital")) {
                JSONObject hospital = JSONUtil.getJSONObject(owner, "Hospital");
                doctorEntity.setHospital(JSONUtil.getJSONValue(hospital, "Name"));
            }
            if (owner != null && owner.has("Department")) {
                JSONObject department = JSONUtil.getJSONObject(owner, "Department");
                doctorEntity.setBelongDepartment(JSONUtil.getJSONValue(department, "Name"));
            }
            // Inserts the summary or overwrites the stored one with the same doctor id.
            commonProbleRealm.copyToRealmOrUpdate(doctorEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps one family member record and saves it in the caller's open transaction, overwriting any
     * stored member with the same id.
     */
    public static void familyMemberToEntity(Realm commonProbleRealm, JSONObject jsonObject) {
        try {
            FamilyMemberEntity familyMember = new FamilyMemberEntity();
            familyMember.setId(JSONUtil.getJSONValue(jsonObject, "Id"));
            familyMember.setPortraitUrl(JSONUtil.getJSONValue(jsonObject, "DisplayImage"));
            familyMember.setAccountName(JSONUtil.getJSONValue(jsonObject, "DisplayName"));
            familyMember.setAgentRelation(JSONUtil.getJSONValue(jsonObject, "AgentRelation"));
            // Birthday and gender are set only when the key is present, so absent keys leave the
            // entity's default values.
            if (jsonObject.has("Birthday")) {
                familyMember.setBirthday(Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "Birthday")));
            }
            if (jsonObject.has("Gender")) {
                int sex = ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "Gender"));
                familyMember.setSex(sex);
            }
            commonProbleRealm.copyToRealmOrUpdate(familyMember);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the logged-in account from a response whose "Patient" object holds the profile,
     * stores the given password with it, and saves it in a transaction this method opens and
     * commits itself. The caller therefore must not already be in a write transaction on this
     * Realm.
     */
    public static AccountEntity accountToEntity(Realm commonProbleRealm, JSONObject jsonObject, String password) {
        // Most fields come from the nested "Patient" object, while phone number and email are read
        // from the outer object.
        JSONObject currentInfo = JSONUtil.getJSONObject(jsonObject, "Patient");
        commonProbleRealm.beginTransaction();
        AccountEntity userEntity = new AccountEntity();
        userEntity.setPortraitUrl(JSONUtil.getJSONValue(currentInfo, "DisplayImage"));
        userEntity.setAccountName(JSONUtil.getJSONValue(currentInfo, "DisplayName"));
        userEntity.setQrCodeUrl(JSONUtil.getJSONValue(currentInfo, "QRCode"));
        userEntity.setDepartment(JSONUtil.getJSONValue(currentInfo, "Departments"));
        userEntity.setId(JSONUtil.getJSONValue(currentInfo, "Id"));
        // The last login time is stamped with the current time on every call.
        userEntity.setLastloginTime(ConvertUtil.getCurrentTime());
        // Birthday is skipped when absent, empty, or the literal text "null" in any letter case.
        if (currentInfo != null && currentInfo.has("Birthday") && !"".equalsIgnoreCase(JSONUtil.getJSONValue(currentInfo, "Birthday"))
                && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(currentInfo, "Birthday"))) {
            long lBirthday = Long.valueOf(Utils.getTimeInMilli(JSONUtil.getJSONValue(currentInfo, "Birthday")));
            if (lBirthday > 0) {
                userEntity.setBirthday(lBirthday);
            } else {
                lBirthday = Long.valueOf(JSONUtil.getJSONValue(currentInfo, "Birthday").substring(0, 4));
                userEntity.setBirthday(lBirthday);
            }
        }
        userEntity.setSex(ConvertUtil.strToInt(JSONUtil.getJSONValue(currentInfo, "Gender")));
        userEntity.setCoins(ConvertUtil.strToDoubleValue(JSONUtil.getJSONValue(currentInfo, "Coins")));
        userEntity.setPhoneNum(JSONUtil.getJSONValue(jsonObject, "PhoneNumber"));
        userEntity.setEmail(JSONUtil.getJSONValue(jsonObject, "Email"));
        userEntity.setInviteCode(JSONUtil.getJSONValue(currentInfo, "InviteCode"));
        userEntity.setPassword(password);
        // Commit follows the copy, so the account becomes visible to other Realm instances only
        // after every field is set.
        commonProbleRealm.copyToRealmOrUpdate(userEntity);
        commonProbleRealm.commitTransaction();
        return userEntity;
    }

    /**
     * Builds the account from a WeChat login response, which may wrap the profile in "Patient" or
     * carry it at the top level, and saves it in its own transaction.
     */
    public static AccountEntity wechatAccountToEntity(Realm commonProbleRealm, JSONObject jsonObject) {
        JSONObject currentInfo = null;
        // Without a "Patient" key, the whole object is treated as the profile.
        if (jsonObject.has("Patient")){
            currentInfo = JSONUtil.getJSONObject(jsonObject, "Patient");
        }else {
            currentInfo = jsonObject;
        }

        commonProbleRealm.beginTransaction();
        AccountEntity userEntity = new AccountEntity();
        userEntity.setPortraitUrl(JSONUtil.getJSONValue(currentInfo, "DisplayImage"));
        userEntity.setAccountName(JSONUtil.getJSONValue(currentInfo, "DisplayName"));
        userEntity.setQrCodeUrl(JSONUtil.getJSONValue(currentInfo, "QRCode"));
        userEntity.setInviteCode(JSONUtil.getJSONValue(currentInfo,"InviteCode"));
        userEntity.setId(JSONUtil.getJSONValue(currentInfo, "Id"));
        userEntity.setLastloginTime(ConvertUtil.getCurrentTime());
        // Coins are filled from "TotalIncome" here, not from "Coins" as in accountToEntity.
        userEntity.setCoins(ConvertUtil.strToDoubleValue(JSONUtil.getJSONValue(currentInfo,"TotalIncome")));
        String birthdayJson =   JSONUtil.getJSONValue(currentInfo, "Birthday");
        // A missing, empty or "null" birthday stores 0 rather than leaving the field untouched.
        if (currentInfo != null && currentInfo.has("Birthday") && !"".equalsIgnoreCase(birthdayJson)
                && !"null".equalsIgnoreCase(birthdayJson)) {
            userEntity.setBirthday(Utils.getTimeInMilli(birthdayJson));
        } else  {
            userEntity.setBirthday(0L);
        }
        userEntity.setSex(ConvertUtil.strToInt(JSONUtil.getJSONValue(currentInfo, "Gender")));
        // Phone number is read from the outer object and only when that key is present.
        if (jsonObject.has("PhoneNumber")){
            userEntity.setPhoneNum(JSONUtil.getJSONValue(jsonObject, "PhoneNumber"));
        }
        // The copy replaces any stored account with the same id.
        commonProbleRealm.copyToRealmOrUpdate(userEntity);
        commonProbleRealm.commitTransaction();
        return userEntity;
    }

    /**
     * Saves one common problem and its attachments in the caller's transaction and returns the
     * problem id. The id is returned even after a caught error, and can be null if the failure
     * came before it was set.
     */
    public static String commonProblemToEntity(Realm commonProbleRealm, JSONObject jsonObject) {
        CommonProblemEntity problem = new CommonProblemEntity();
        try {
            // Attachments are kept only when both the file URL and the "Extra" preview URL are
            // non-null and non-empty; others are skipped without error.
            JSONArray documentsArray = JSONUtil.getJSONArray(jsonObject, "Attachment");
            problem.setId(JSONUtil.getJSONValue(jsonObject, "Id"));
            problem.setQuestion(JSONUtil.getJSONValue(jsonObject, "Title"));
            // Boolean.valueOf is true only for "true" in any case, so a missing or other value
            // reads as false.
            boolean isTop = Boolean.valueOf(JSONUtil.getJSONValue(jsonObject, "IsTop"));
            problem.setTop(isTop);
            problem.setOrderNum(ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "Order")));
            problem.setAnswerText(JSONUtil.getJSONValue(jsonObject, "Content"));
            // Unlike the two toCommonProblem methods, this one also records the owner id.
            problem.setFriendId(JSONUtil.getJSONValue(jsonObject,"OwnerId"));
            if (documentsArray != null) {
                for (int i = 0; i < documentsArray.length(); i++) {
                    JSONObject object = JSONUtil.getJSONObjectByIndex(documentsArray, i);
                    JSONObject fileExtra = JSONUtil.getJSONObject(object, "Extra");
                    if (JSONUtil.getJSONValue(fileExtra, "PreviewUrl") == null ||
                            "".equals(JSONUtil.getJSONValue(fileExtra, "PreviewUrl"))) {
                        continue;
                    }
                    if (JSONUtil.getJSONValue(object, "Url") == null ||
                            "".equals(JSONUtil.getJSONValue(object, "Url"))) {
                        continue;
                    }
                    AttachEntity problemAttach = new AttachEntity();

                    problemAttach.setId(JSONUtil.getJSONValue(object, "Id"));
                    // Problem attachments use belong type 3 and link back through the problem id,
                    // which must already be set above.
                    problemAttach.setAttachType(2);
                    problemAttach.setBelongId(problem.getId());
                    problemAttach.setBelongType(3);
                    problemAttach.setAttachUrl(JSONUtil.getJSONValue(object, "Url"));
                    problemAttach.setAttchState(3);
                    problemAttach.setAttachThumbnailUrl(JSONUtil.getJSONValue(fileExtra, "PreviewUrl"));
                    // Each attachment is saved on its own before being added to the problem's
                    // list, so both the standalone rows and the list link exist after the problem
                    // is copied.
                    commonProbleRealm.copyToRealmOrUpdate(problemAttach);
                    problem.getAttachs().add(problemAttach);
                }
            }
            problem.setMsgState(3);
            // The problem is copied after its attachment list is complete, so the stored list
            // holds every kept attachment.
            commonProbleRealm.copyToRealmOrUpdate(problem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return problem.getId();
    }

    /**
     * Saves one circle post, its file attachments and its nested likes and replies in the caller's
     * transaction, and returns the post id. Errors are printed and swallowed, so the id may come
     * back null and the post unsaved.
     */
    public static String circleToEntity(Realm showRealm, JSONObject jsonObject) {
        CircleEntity showEntity = new CircleEntity();
        try {
            // "Show", "Files", "Owner", "ExtProperties" and "Shows" are each read as strings and
            // parsed again into JSON.
            JSONObject show = JSONUtil.getJSONObject(JSONUtil.getJSONValue(jsonObject, "Show"));
            showEntity.setMsgState(3);
            // The IsLike flag is read up front but applied only later, when a nested show is a
            // like.
            boolean isLike = false;
            try {
                isLike = Boolean.valueOf(JSONUtil.getJSONValue(jsonObject, "IsLike"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            showEntity.setPublishTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(show, "CreateTime")));
            showEntity.setId(JSONUtil.getJSONValue(show, "Id"));
            showEntity.setContent(JSONUtil.getJSONValue(show, "Content"));
            showEntity.setShareTitle(JSONUtil.getJSONValue(jsonObject, "Title"));
            showEntity.setShareUrl(JSONUtil.getJSONValue(jsonObject, "Url"));
            showEntity.setShareThumbnailUrl(JSONUtil.getJSONValue(jsonObject, "ThumbnailUrl"));
            // A post counts as a shared link when its share URL is non-empty.
            showEntity.setShareLink(showEntity.getShareUrl().length() > 0);
            String files = JSONUtil.getJSONValue(show, "Files");
            JSONArray filesArray = JSONUtil.getJSONArray(files);
            if (filesArray != null && filesArray.length() > 0) {
                for (int i = 0; i < filesArray.length(); i++) {
                    // Each file has its own try, so one bad file is printed and skipped while the
                    // rest are still stored.
                    try {
                        JSONObject jsonFile = filesArray.getJSONObject(i);
                        String attachProperties = JSONUtil.getJSONValue(jsonFile, "Properties");
                        String attachFolder = String.format("%s,%s", 1, showEntity.getId());
                        AttachEntity showAttach = new AttachEntity();
                        showAttach.setId(JSONUtil.getJSONValue(jsonFile, "Id"));
                        showAttach.setAttachType(2);
                        showAttach.setBelongId(showEntity.getId());
                        // Circle attachments use belong type 1 and link back through the post id
                        // set earlier.
                        showAttach.setBelongType(1);
                        showAttach.setAttchState(3);
                        showAttach.setAttachUrl(JSONUtil.getJSONValue(jsonFile, "Url"));
                        // Order, download category and thumbnail come from the file's "Properties"
                        // only when it is present and not the literal "null".
                        if ((attachProperties != null) && (!attachProperties.equals("null"))) {
                            JSONObject propertiesObj = JSONUtil.getJSONObject(attachProperties);
                            showAttach.setOrderNum(ConvertUtil.strToInt(JSONUtil.getJSONValue(propertiesObj, "OrderNum")));
                            showAttach.setScope(ConvertUtil.strToInt(JSONUtil.getJSONValue(propertiesObj, "DownLoadCategory")));
                            showAttach.setAttachThumbnailUrl(JSONUtil.getJSONValue(propertiesObj, "ThumbnailUrl"));
                        }
                        showRealm.copyToRealmOrUpdate(showAttach);
                        showEntity.getAttachs().add(showAttach);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            JSONObject owner = JSONUtil.getJSONObject(JSONUtil.getJSONValue(show, "Owner"));
            showEntity.setAccountName(JSONUtil.getJSONValue(owner, "DisplayName"));
            showEntity.setFriendId(JSONUtil.getJSONValue(owner, "Id"));
            showEntity.setPortraitUrl(JSONUtil.getJSONValue(owner,"DisplayImage"));
            String ownerProperties = JSONUtil.getJSONValue(owner, "ExtProperties");
            JSONObject ownerPropertiesObj = JSONUtil.getJSONObject(ownerProperties);
            // Title grade is set only when the owner's extra properties contain it.
            if (ownerPropertiesObj.has("TitleGrade")) {
                int titleGrade = Integer.valueOf(ownerPropertiesObj.getString("TitleGrade"));
                showEntity.setTitleGrade(titleGrade);
            }
            // Each nested show is saved by dealShow with this post's id as parent; deleted ones
            // return null and are left out of the list.
            JSONArray show_Array = JSONUtil.getJSONArray(JSONUtil.getJSONValue(jsonObject, "Shows"));
            if (show_Array != null) {
                for (int j = 0; j < show_Array.length(); j++) {
                    JSONObject show_obj = show_Array.getJSONObject(j);
                    ShowEntity showEntity_sub = AnalysisToEntity.dealShow(showRealm, show_obj, showEntity.getId());
                    // The praised flag takes the IsLike value only when at least one nested show
                    // is a like, so a post with only replies keeps its default.
                    if (showEntity_sub != null && showEntity_sub.getShowType() == 1) {
                        showEntity.setHasPraised(isLike);
                    }
                    // deleted shows come back as null and are skipped
                    if (showEntity_sub != null) {
                        showEntity.getShowList().add(showEntity_sub);
                    }
                }
            }
            // The post is copied last, after its attachment and show lists are filled.
            showRealm.copyToRealmOrUpdate(showEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showEntity.getId();
    }


    /**
     * Maps one like or reply under a circle post and saves it in the caller's transaction,
     * returning null for "Deleted" entries without saving anything. Type "Like" becomes show type
     * 1 and every other type becomes 2. When ShowId is null, the parent id comes from the record's
     * own "ParentShowId".
     */
    public static ShowEntity dealShow(Realm showRealm, JSONObject jsonObject, String ShowId) {
        String showType = JSONUtil.getJSONValue(jsonObject, "Type");
        ShowEntity showEntity = null;

        if (!showType.equals("Deleted")) {
            showEntity = new ShowEntity();
        } else {
            return showEntity;
        }
        try {
            // String.valueOf on a null ShowId yields the text "null", which the check further down
            // overwrites from the JSON.
            showEntity.setParentShowId(String.valueOf(ShowId));
            if (showType != null) {
                showEntity.setShowType(showType.equals("Like") ? 1 : 2);
            }
            showEntity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "CreateTime")));
            showEntity.setId(JSONUtil.getJSONValue(jsonObject, "Id"));
            showEntity.setContent(JSONUtil.getJSONValue(jsonObject, "Content"));
            if (ShowId == null) {
                showEntity.setParentShowId(JSONUtil.getJSONValue(jsonObject, "ParentShowId"));
            }
            JSONObject owner = JSONUtil.getJSONObject(JSONUtil.getJSONValue(jsonObject, "Owner"));
            showEntity.setNickname(JSONUtil.getJSONValue(owner, "DisplayName"));
            showEntity.setFriendId(JSONUtil.getJSONValue(owner, "Id"));
            showEntity.setAgentId(JSONUtil.getJSONValue(owner, "AgentId"));
            // The reply target is read only when "Replayor" is present, non-empty, not the literal
            // "null", and parses to an object.
            if (jsonObject.has("Replayor")) {
                if ((JSONUtil.getJSONValue(jsonObject, "Replayor") != null) && (!"".equalsIgnoreCase(JSONUtil.getJSONValue(jsonObject, "Replayor")))) {
                    String replayorJsonStr = JSONUtil.getJSONValue(jsonObject, "Replayor");
                    if ((replayorJsonStr != null) && (!replayorJsonStr.equals("null"))) {
                        JSONObject replayorObj = JSONUtil.getJSONObject(replayorJsonStr);
                        if (replayorObj != null) {
                            showEntity.setOtherFriendNickName(JSONUtil.getJSONValue(replayorObj, "DisplayName"));
                            showEntity.setOtherFriendId(JSONUtil.getJSONValue(replayorObj, "Id"));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The save runs outside the try, so an entity left partly filled by a caught error is
        // still stored.
        showRealm.copyToRealmOrUpdate(showEntity);
        return showEntity;
    }


    /**
     * Builds a common problem and its attachments as plain objects without saving them, using the
     * same filters and codes as commonProblemToEntity. It always returns the object, partly filled
     * if an error was caught.
     */
    public static CommonProblemEntity toCommonProblemEntityNew(JSONObject jsonObject) {
        CommonProblemEntity problem = new CommonProblemEntity();
        try {
            JSONArray documentsArray = JSONUtil.getJSONArray(jsonObject, "Attachment");
            problem.setId(JSONUtil.getJSONValue(jsonObject, "Id"));
            problem.setQuestion(JSONUtil.getJSONValue(jsonObject, "Title"));
            boolean isTop = Boolean.valueOf(JSONUtil.getJSONValue(jsonObject, "IsTop"));
            problem.setTop(isTop);
            problem.setOrderNum(ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "Order")));
            problem.setAnswerText(JSONUtil.getJSONValue(jsonObject, "Content"));
            if (documentsArray != null) {
                for (int i = 0; i < documentsArray.length(); i++) {
                    JSONObject object = JSONUtil.getJSONObjectByIndex(documentsArray, i);
                    // Null elements and elements without "Extra" are skipped before the preview
                    // check.
                    if (object == null || !object.has("Extra")) continue;
                    JSONObject fileExtra = JSONUtil.getJSONObject(object, "Extra");
                    if (JSONUtil.getJSONValue(fileExtra, "PreviewUrl") == null ||
                            "".equals(JSONUtil.getJSONValue(fileExtra, "PreviewUrl"))) {
                        continue;
                    }
                    if (JSONUtil.getJSONValue(object, "Url") == null ||
                            "".equals(JSONUtil.getJSONValue(object, "Url"))) {
                        continue;
                    }
                    AttachEntity problemAttach = new AttachEntity();

                    problemAttach.setId(JSONUtil.getJSONValue(object, "Id"));
                    problemAttach.setAttachType(2);
                    problemAttach.setBelongId(problem.getId());
                    problemAttach.setBelongType(3);
                    problemAttach.setAttachUrl(JSONUtil.getJSONValue(object, "Url"));
                    problemAttach.setAttchState(3);
                    problemAttach.setAttachThumbnailUrl(JSONUtil.getJSONValue(fileExtra, "PreviewUrl"));
                    problem.getAttachs().add(problemAttach);
                }
            }
            problem.setMsgState(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return problem;
    }

    /**
     * Same mapping as toCommonProblemEntityNew, but filling a CommonProblem instead of a
     * CommonProblemEntity, again without touching Realm.
     */
    public static CommonProblem toCommonProblemEntity(JSONObject jsonObject) {
        CommonProblem problem = new CommonProblem();
        try {
            JSONArray documentsArray = JSONUtil.getJSONArray(jsonObject, "Attachment");
            problem.setId(JSONUtil.getJSONValue(jsonObject, "Id"));
            problem.setQuestion(JSONUtil.getJSONValue(jsonObject, "Title"));
            boolean isTop = Boolean.valueOf(JSONUtil.getJSONValue(jsonObject, "IsTop"));
            problem.setTop(isTop);
            problem.setOrderNum(ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "Order")));
            problem.setAnswerText(JSONUtil.getJSONValue(jsonObject, "Content"));
            if (documentsArray != null) {
                for (int i = 0; i < documentsArray.length(); i++) {
                    JSONObject object = JSONUtil.getJSONObjectByIndex(documentsArray, i);
                    if (object == null || !object.has("Extra")) continue;
                    JSONObject fileExtra = JSONUtil.getJSONObject(object, "Extra");
                    if (JSONUtil.getJSONValue(fileExtra, "PreviewUrl") == null ||
                            "".equals(JSONUtil.getJSONValue(fileExtra, "PreviewUrl"))) {
                        continue;
                    }
                    if (JSONUtil.getJSONValue(object, "Url") == null ||
                            "".equals(JSONUtil.getJSONValue(object, "Url"))) {
                        continue;
                    }
                    AttachEntity problemAttach = new AttachEntity();

                    problemAttach.setId(JSONUtil.getJSONValue(object, "Id"));
                    problemAttach.setAttachType(2);
                    problemAttach.setBelongId(problem.getId());
                    problemAttach.setBelongType(3);
                    problemAttach.setAttachUrl(JSONUtil.getJSONValue(object, "Url"));
                    problemAttach.setAttchState(3);
                    problemAttach.setAttachThumbnailUrl(JSONUtil.getJSONValue(fileExtra, "PreviewUrl"));
                    problem.getAttachs().add(problemAttach);
                }
            }
            problem.setMsgState(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return problem;
    }
}
