/*
 * Runs one parse-and-store job per instance on the AsyncTask worker thread; the enum value given
 * to the constructor picks the job. doInBackground turns the raw answer into text or JSON through
 * toText, toJSONObject and toJSONArray, runs the matching job and returns its result, which
 * onPostExecute hands to the listener on the main thread. Each Realm job opens its own Realm,
 * writes inside one transaction, cancels that transaction on a runtime exception and closes the
 * Realm in finally. Any exception in a job is printed and becomes a null result.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CaseHistoryItemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemDoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.FamilyMemberEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberConsultingEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.entity.QuestionnaireEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ShowEntity;
import com.alderen.mobile.android.fzzs.patient.entity.TradeEntity;
import com.alderen.mobile.android.fzzs.patient.entity.WatchEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台解析: turns a server answer (or the logoff) into what the screens read, off the main thread.
 * The tag chosen in the constructor selects the job; execute(...) takes the answer (String, byte[],
 * JSONObject or JSONArray) and the job's extra arguments, and TaskFinishedListener.back gets the
 * result on the main thread. Jobs whose screens read Realm store into it: the account into the
 * accounts Realm (plus the session keys), everything else into the system Realm.
 */
public class AsynHelper extends AsyncTask<Object, Integer, Object> {

    /**
     * Each constant's comment lists the execute arguments in order, then the result that reaches
     * back.
     */
    public enum AsynHelperTag {
        // 账号: (answer, password) -> AccountEntity
        ANALYSIS_ACCOUNT_TAG,
        // 医生常见问题: (JSONArray, isRefresh) -> ids
        ANALYSIS_CIRCLE_COMMON_PROBLEM_TAG,
        // 点赞: (answer, circle id) -> like id
        ANALYSIS_CIRCLE_LIKE_TAG,
        // 圈子: (JSONArray, isRefresh) -> ids
        ANALYSIS_CIRCLE_LIST_TAG,
        // 评论: (JSONObject) -> comment id
        ANALYSIS_CIRCLE_SHOW_TAG,
        // 家人咨询: (byte[]) -> List<MemberConsultingEntity>
        ANALYSIS_CONSULTING_MEMBER_LIST_TAG,
        // 医生诊治: (JSONArray, isRefresh) -> ids
        ANALYSIS_DOCTORS_CURE_LIST_TAG,
        // 登录时的家庭成员: (JSONArray) -> ids
        ANALYSIS_FAMILY_MEMBER_TAG,
        // 问卷: (String) -> List<QuestionnaireEntity>
        DOCTOR_QUESTIONNAIRE_LIST_TAG,
        // 退出登录: () ->清除本地数据
        LOGIN_OFF_CLEAR_TAG,
        // 刷新账号: (answer) -> AccountEntity
        REFRESH_ACCOUNT_TAG,
        // 与某医生的咨询历史: (String) -> List<ConversationTopicEntity>
        REQUEST_CONSULTING_HISTORY_LIST_TAG,
        // 医生详情: (String) -> DoctorEntity
        REQUEST_DOCTOR_DETAIL_TAG,
        // 我的家庭成员: (byte[]) -> List<MemberEntity>
        REQUEST_FAMILY_MYMEMBER_LIST_TAG,
        // 咨询详情: (JSONObject) -> ConversationTopicEntity
        REQUEST_FOR_CONVERSATION_DETAIL_TAG,
        // 我的咨询: (String) -> List<ConversationTopicEntity>
        REQUEST_FOR_VOSIT_CONVERSATION_TAG,
        // 联系人: (String, userId) -> List<DoctorEntity>
        REQUEST_PATIENT_FRIEND_LIST_TAG,
        // 病例: (byte[]) -> List<CaseHistoryItemEntity>
        REQUEST_PERSON_CASE_HISTORY_LIST_TAG,
        // 交易记录: (byte[]) -> List<TradeEntity>
        REQUEST_PERSON_TRADE_LIST_TAG,
        // 医生出诊: (JSONArray) -> List<WatchEntity>
        REQUEST_WATCH_LIST_TAG,
        // 微信登录的账号: (answer) -> AccountEntity
        WECHAT_ACCOUNT_TAG
    }

    /**
     * Fixed for the instance. analysisSystemList also switches on it to choose which entities to
     * clear and to parse.
     */
    private AsynHelperTag mTag;
    /**
     * May stay null, in which case the result is dropped.
     */
    private TaskFinishedListener taskFinishedListener;

    public AsynHelper(AsynHelperTag tag) {
        this.mTag = tag;
    }

    /**
     * The listener is only read in onPostExecute, so it has to be set before the job finishes.
     */
    public void setOnTaskFinishedListener(TaskFinishedListener taskFinishedListener) {
        this.taskFinishedListener = taskFinishedListener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            switch (mTag) {
                case ANALYSIS_ACCOUNT_TAG:
                    // The password at index 1 is cast to String; any other type throws
                    // ClassCastException, which the catch below turns into a null result.
                    return analysisAccount(toJSONObject(param(params, 0)), (String) param(params, 1));
                case REFRESH_ACCOUNT_TAG:
                    return refreshAccount(toJSONObject(param(params, 0)));
                case WECHAT_ACCOUNT_TAG:
                    return analysisWechatAccount(toJSONObject(param(params, 0)));
                case LOGIN_OFF_CLEAR_TAG:
                    clearLocalData();
                    return null;
                case ANALYSIS_FAMILY_MEMBER_TAG:
                    return analysisFamilyMember(toJSONArray(param(params, 0)));
                case ANALYSIS_CIRCLE_LIST_TAG:
                case ANALYSIS_CIRCLE_COMMON_PROBLEM_TAG:
                case ANALYSIS_DOCTORS_CURE_LIST_TAG:
                    // Boolean.TRUE.equals makes a missing or non-Boolean second argument count as
                    // a further page rather than a refresh.
                    return analysisSystemList(toJSONArray(param(params, 0)), Boolean.TRUE.equals(param(params, 1)));
                case ANALYSIS_CIRCLE_SHOW_TAG:
                    return analysisCircleShow(toJSONObject(param(params, 0)));
                case ANALYSIS_CIRCLE_LIKE_TAG:
                    return analysisCircleLike(toJSONObject(param(params, 0)), (String) param(params, 1));
                // This and the following list jobs write nothing to Realm; they build entities in
                // memory, in the order of the array.
                case ANALYSIS_CONSULTING_MEMBER_LIST_TAG: {
                    List<MemberConsultingEntity> lstMembers = new ArrayList<MemberConsultingEntity>();
                    JSONArray array = toJSONArray(param(params, 0));
                    // toJSONArray never returns null, so an answer that cannot be parsed gives an
                    // empty list instead of an exception.
                    for (int i = 0; i < array.length(); i++) {
                        lstMembers.add(MemberConsultingEntity.getEntityForFamilyMember(JSONUtil.getJSONObjectByIndex(array, i)));
                    }
                    return lstMembers;
                }
                case REQUEST_FAMILY_MYMEMBER_LIST_TAG: {
                    List<MemberEntity> lstMembers = new ArrayList<MemberEntity>();
                    JSONArray array = toJSONArray(param(params, 0));
                    for (int i = 0; i < array.length(); i++) {
                        MemberEntity member = MemberEntity.getEntityForMyFamilyMember(JSONUtil.getJSONObjectByIndex(array, i));
                        // Null members are skipped here, whereas the consulting list above adds
                        // whatever getEntityForFamilyMember returns.
                        if (member != null) {
                            lstMembers.add(member);
                        }
                    }
                    return lstMembers;
                }
                case DOCTOR_QUESTIONNAIRE_LIST_TAG:
                    return QuestionnaireEntity.parseList(toText(param(params, 0)));
                case REQUEST_PERSON_TRADE_LIST_TAG:
                    return TradeEntity.parseList(toText(param(params, 0)));
                case REQUEST_DOCTOR_DETAIL_TAG:
                    return DoctorEntity.doctorDetailJsonToEntity(toText(param(params, 0)));
                case REQUEST_FOR_CONVERSATION_DETAIL_TAG:
                    return ConversationTopicEntity.getDetailEntity(toJSONObject(param(params, 0)));
                case REQUEST_CONSULTING_HISTORY_LIST_TAG: {
                    List<ConversationTopicEntity> lstTopics = new ArrayList<ConversationTopicEntity>();
                    JSONArray array = toJSONArray(param(params, 0));
                    for (int i = 0; i < array.length(); i++) {
                        lstTopics.add(ConversationTopicEntity.getTopicEntity(JSONUtil.getJSONObjectByIndex(array, i)));
                    }
                    return lstTopics;
                }
                case REQUEST_FOR_VOSIT_CONVERSATION_TAG: {
                    List<ConversationTopicEntity> lstTopics = new ArrayList<ConversationTopicEntity>();
                    JSONArray array = toJSONArray(param(params, 0));
                    for (int i = 0; i < array.length(); i++) {
                        lstTopics.add(ConversationTopicEntity.getPatientDetailEntity(JSONUtil.getJSONObjectByIndex(array, i)));
                    }
                    return lstTopics;
                }
                case REQUEST_PATIENT_FRIEND_LIST_TAG: {
                    // DoctorEntity.jsonToEntity needs a Context; the application's is used because
                    // this runs off any screen.
                    Context context = FZZSPApplication.getInstance().getApplicationContext();
                    String userId = (String) param(params, 1);
                    List<DoctorEntity> lstFriends = new ArrayList<DoctorEntity>();
                    JSONArray array = toJSONArray(param(params, 0));
                    for (int i = 0; i < array.length(); i++) {
                        DoctorEntity friend = DoctorEntity.jsonToEntity(context, JSONUtil.getJSONObjectByIndex(array, i), userId);
                        if (friend != null) {
                            lstFriends.add(friend);
                        }
                    }
                    return lstFriends;
                }
                case REQUEST_PERSON_CASE_HISTORY_LIST_TAG: {
                    List<CaseHistoryItemEntity> lstItems = new ArrayList<CaseHistoryItemEntity>();
                    JSONArray array = toJSONArray(param(params, 0));
                    for (int i = 0; i < array.length(); i++) {
                        lstItems.add(CaseHistoryItemEntity.toEntity(JSONUtil.getJSONObjectByIndex(array, i)));
                    }
                    return lstItems;
                }
                case REQUEST_WATCH_LIST_TAG: {
                    List<WatchEntity> lstWatchs = new ArrayList<WatchEntity>();
                    JSONArray array = toJSONArray(param(params, 0));
                    for (int i = 0; i < array.length(); i++) {
                        lstWatchs.add(WatchEntity.jsonToEntity(JSONUtil.getJSONObjectByIndex(array, i)));
                    }
                    return lstWatchs;
                }
                // Every tag has a case, so a null result here only comes from a tag added to the
                // enum without a case.
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (taskFinishedListener != null) {
            taskFinishedListener.back(result);
        }
    }

    /**
     * 登录/绑定手机后的账号: stored with the password the user typed, and made the session's account.
     */
    private AccountEntity analysisAccount(JSONObject jsonObject, String password) {
        Realm realm = FZZSPApplication.getInstance().getAccountsRealm();
        try {
            AccountEntity account = AnalysisToEntity.accountToEntity(realm, jsonObject, password);
            // The session keys are written only after the account has been stored, so a failure
            // leaves the previous session keys in place.
            saveSession(account);
            return account;
        } catch (RuntimeException e) {
            // cancelTransaction first checks isInTransaction, so it works whether or not the
            // failure happened inside a transaction.
            cancelTransaction(realm);
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * 刷新账号: the stored password is kept.
     */
    private AccountEntity refreshAccount(JSONObject jsonObject) {
        Realm realm = FZZSPApplication.getInstance().getAccountsRealm();
        try {
            // The id comes from the nested "Patient" object; without it no stored account is
            // looked up and the password passed on is null.
            String id = JSONUtil.getJSONValue(JSONUtil.getJSONObject(jsonObject, "Patient"), "Id");
            AccountEntity oldAccount = id == null ? null : realm.where(AccountEntity.class).equalTo("id", id).findFirst();
            // The stored password is passed on so that the rewritten account record keeps it.
            String password = oldAccount == null ? null : oldAccount.getPassword();
            AccountEntity account = AnalysisToEntity.accountToEntity(realm, jsonObject, password);
            saveSession(account);
            return account;
        } catch (RuntimeException e) {
            cancelTransaction(realm);
            throw e;
        } finally {
            realm.close();
        }
    }

    private AccountEntity analysisWechatAccount(JSONObject jsonObject) {
        Realm realm = FZZSPApplication.getInstance().getAccountsRealm();
        try {
            AccountEntity account = AnalysisToEntity.wechatAccountToEntity(realm, jsonObject);
            saveSession(account);
            return account;
        } catch (RuntimeException e) {
            cancelTransaction(realm);
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * 保存会话: the account id (read by every screen as "user_id"), its portrait and the role.
     */
    private void saveSession(AccountEntity account) {
        // commit writes synchronously on this worker thread, so the keys are in place before back
        // runs on the main thread.
        getSessionPreferences().edit()
                .putString(Constants.USER_ID, account.getId())
                .putString(Constants.USER_PORTRAITURL, account.getPortraitUrl())
                .putInt(Constants.USER_ROLE, Constants.PATIENT_ROLE)
                .commit();
    }

    /**
     * 退出登录: the local account, the cached data, the session keys and both cookie stores.
     */
    private void clearLocalData() {
        FZZSPApplication application = FZZSPApplication.getInstance();
        application.clearAccountRealm();
        application.clearSystemRealm();
        getSessionPreferences().edit()
                .putString(Constants.USER_ID, "")
                .remove(Constants.USER_PORTRAITURL)
                .remove(Constants.USER_PORTRAITLOCALPATH)
                .remove(Constants.USER_ROLE)
                .commit();
        FZZSApplication.clearCookies();
    }

    /**
     * 家庭成员 (at login): the list replaces the stored members.
     */
    private List<String> analysisFamilyMember(JSONArray array) {
        List<String> ids = new ArrayList<String>();
        Realm realm = FZZSPApplication.getInstance().getSystemRealm();
        try {
            // The clear and the inserts share one transaction: if an item fails midway, the
            // rollback also undoes the clear and the old members remain.
            realm.beginTransaction();
            realm.clear(FamilyMemberEntity.class);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = JSONUtil.getJSONObjectByIndex(array, i);
                if (item != null) {
                    AnalysisToEntity.familyMemberToEntity(realm, item);
                    // Ids follow the array order; items that are not objects are skipped and give
                    // no id.
                    ids.add(JSONUtil.getJSONValue(item, "Id"));
                }
            }
            realm.commitTransaction();
        } catch (RuntimeException e) {
            cancelTransaction(realm);
            throw e;
        } finally {
            realm.close();
        }
        return ids;
    }

    /**
     * 圈子 / 常见问题 / 医生诊治 lists, stored in the system Realm that their adapters read. A
     * refresh (first page) replaces what was stored; a further page is added to it.
     */
    private List<String> analysisSystemList(JSONArray array, boolean isRefresh) {
        List<String> ids = new ArrayList<String>();
        Realm realm = FZZSPApplication.getInstance().getSystemRealm();
        try {
            realm.beginTransaction();
            // Example: a refresh of the circle list deletes all circles and shows before page 1 is
            // inserted, while isRefresh false adds page 2 on top of what is stored.
            if (isRefresh) {
                switch (mTag) {
                    case ANALYSIS_CIRCLE_LIST_TAG:
                        realm.clear(CircleEntity.class);
                        // Shows are cleared along with the circles, since they are stored as
                        // separate entities.
                        realm.clear(ShowEntity.class);
                        break;
                    case ANALYSIS_CIRCLE_COMMON_PROBLEM_TAG:
                        realm.clear(CommonProblemEntity.class);
                        break;
                    case ANALYSIS_DOCTORS_CURE_LIST_TAG:
                        realm.clear(CommonProblemDoctorEntity.class);
                        break;
                    default:
                        break;
                }
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = JSONUtil.getJSONObjectByIndex(array, i);
                if (item == null) {
                    continue;
                }
                switch (mTag) {
                    case ANALYSIS_CIRCLE_LIST_TAG:
                        ids.add(AnalysisToEntity.circleToEntity(realm, item));
                        break;
                    case ANALYSIS_CIRCLE_COMMON_PROBLEM_TAG:
                        ids.add(AnalysisToEntity.commonProblemToEntity(realm, item));
                        break;
                    case ANALYSIS_DOCTORS_CURE_LIST_TAG:
                        AnalysisToEntity.doctorCureToEntity(realm, item);
                        // For this list the returned id is the Owner's Id, not the item's own Id.
                        ids.add(JSONUtil.getJSONValue(JSONUtil.getJSONObject(item, "Owner"), "Id"));
                        break;
                    default:
                        break;
                }
            }
            realm.commitTransaction();
        } catch (RuntimeException e) {
            cancelTransaction(realm);
            throw e;
        } finally {
            realm.close();
        }
        return ids;
    }

    /**
     * 新评论: stored on its own; the presenter adds it to its post.
     */
    private String analysisCircleShow(JSONObject jsonObject) {
        Realm realm = FZZSPApplication.getInstance().getSystemRealm();
        try {
            realm.beginTransaction();
            // A null circle id stores the comment without attaching it to any post.
            ShowEntity show = AnalysisToEntity.dealShow(realm, jsonObject, null);
            realm.commitTransaction();
            // Null when dealShow stored nothing.
            return show == null ? null : show.getId();
        } catch (RuntimeException e) {
            cancelTransaction(realm);
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * 点赞: the new like is stored, added to its post and the post marked as liked.
     */
    private String analysisCircleLike(JSONObject jsonObject, String circleId) {
        Realm realm = FZZSPApplication.getInstance().getSystemRealm();
        try {
            realm.beginTransaction();
            // The post is looked up inside the transaction, so it can be changed below.
            CircleEntity circle = realm.where(CircleEntity.class).equalTo("id", circleId).findFirst();
            // the answer is the new like show ("Type": "Like")
            ShowEntity like = (jsonObject != null && jsonObject.has("Type")) ? AnalysisToEntity.dealShow(realm, jsonObject, circleId) : null;
            // If the post is not stored locally, the like is still stored and its id still
            // returned, but no post is updated.
            if (circle != null) {
                if (like != null && like.getId() != null) {
                    // The stored copy is read back by id, and the contains check keeps the like
                    // from being added to the post's list twice.
                    ShowEntity storedLike = realm.where(ShowEntity.class).equalTo("id", like.getId()).findFirst();
                    if (storedLike != null && !circle.getShowList().contains(storedLike)) {
                        circle.getShowList().add(storedLike);
                    }
                }
                // The post is marked as liked even when the answer held no like.
                circle.setHasPraised(true);
            }
            realm.commitTransaction();
            return like == null ? null : like.getId();
        } catch (RuntimeException e) {
            cancelTransaction(realm);
            throw e;
        } finally {
            realm.close();
        }
    }

    private static SharedPreferences getSessionPreferences() {
        return FZZSPApplication.getInstance().getSharedPreferences(Constants.SESSION_TABLE, Context.MODE_PRIVATE);
    }

    private static void cancelTransaction(Realm realm) {
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
    }

    private static Object param(Object[] params, int index) {
        // An index past the end, or a null array, gives null instead of an exception.
        return params != null && params.length > index ? params[index] : null;
    }

    /**
     * The answer as text: byte[] (loopj) decoded as UTF-8, a String or JSON value as it prints.
     */
    private static String toText(Object param) {
        if (param == null) {
            // A null answer becomes "", which the JSON helpers then turn into an empty result.
            return "";
        }
        if (param instanceof byte[]) {
            try {
                return new String((byte[]) param, "UTF-8");
            } catch (Exception e) {
                // If decoding as UTF-8 throws, the bytes are decoded with the platform's default
                // charset instead.
                return new String((byte[]) param);
            }
        }
        return param.toString();
    }

    private static JSONObject toJSONObject(Object param) {
        // A JSONObject is used as it is; any other answer goes through its text first.
        return param instanceof JSONObject ? (JSONObject) param : JSONUtil.getJSONObject(toText(param));
    }

    /**
     * An answer that is no array gives an empty list.
     */
    private static JSONArray toJSONArray(Object param) {
        if (param instanceof JSONArray) {
            return (JSONArray) param;
        }
        JSONArray array = JSONUtil.getJSONArray(toText(param));
        return array == null ? new JSONArray() : array;
    }

    /**
     * back receives the job's result, or null when the job failed or returns nothing.
     */
    public interface TaskFinishedListener {
        void back(Object object);
    }
}
