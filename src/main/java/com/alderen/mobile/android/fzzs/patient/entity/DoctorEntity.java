/*
 * A doctor or contact record that is filled from several different server JSON layouts and read
 * back through getters, some of which tidy up missing values. Each static factory reads one
 * response layout, creates a blank entity and fills it through the setters. jsonToContactEntity,
 * jsonToEntity, getDoctorInfoEntity, getEntityForMyFamilyMember and getLabelsFriendEntity return
 * null when parsing throws. jsonToSearchResultEntity, myJsonToEntity, doctorDetailJsonToEntity and
 * parse return a partly filled entity instead. getValues merges an older record into a newer one
 * by filling only the fields that still hold their "unset" values. Derived display values come
 * from stored codes: getAge is computed from birthday and getTitleName from position.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable plain record with public getters and setters. Besides the setters, state changes
 * only through the copy constructor, getValues and the static parsers.
 */
@Deprecated
public class DoctorEntity implements Serializable {
    /**
     * Values for the category field. These are static but not final, so reassigning one changes
     * the default category of every entity built afterwards, because the field initializer reads
     * LABEL_CATEGORY when each entity is constructed.
     */
    public static int LABEL_CATEGORY = 1;
    public static int FRIEND_CATEGORY = 0;
    /**
     * Each DB_ string spells the name of the matching field in this class, for example
     * DB_ISBLACKLIST is "isBlackList", so code can address a stored field by a name that equals
     * the Java field name.
     */
    public static final String DB_DBID = "dbID";
    public static final String DB_ID = "id";
    public static final String DB_PHONENUM = "phoneNum";
    public static final String DB_SESSION_ID = "sessionId";
    public static final String DB_DATETIME = "dateTime";
    public static final String DB_LASTMESSAGE = "lastMessage";
    public static final String DB_UNREADCOUNT = "unReadCount";
    public static final String DB_ISRECENTLY_FRIEND = "isRecentlyFriend";
    public static final String DB_PATIENT_CATEGORY = "patientCategory";
    public static final String DB_MSGSTATE = "msgState";
    public static final String DB_BELONGUSERID = "belongUserId";
    public static final String DB_ISBLACKLIST = "isBlackList";
    /**
     * -1 marks a record not yet given a stored id. getValues treats any negative value as unset
     * and takes the older record's id.
     */
    private long dbID = -1;
    private String id;
    private String nickname;
    private String phoneNum;
    /**
     * Milliseconds since the epoch. The chat constructors get it from
     * ConvertUtil.stringToDate(date).getTime(), and getValues treats zero or negative as unset.
     */
    private long dateTime;
    private String lastMessage;
    private int unReadCount;
    private String portraitUrl;
    private String portraitLocalPath;
    private String sortLetters; // 显示数据拼音的首字母
    private boolean isSelected;
    /**
     * Defaults to 2, but getValues only replaces this field when it is 0. A freshly constructed
     * entity therefore keeps 2 rather than taking the older record's category.
     */
    private int patientCategory = 2;
    private boolean isRecentlyFriend = false;
    private String hospital;
    private String department;
    /**
     * 2 when a parsed Role equals "doctor" in any letter case, otherwise 1. The default is 2, and
     * getValues only fills this field when it is 0.
     */
    private int userRole = 2;
    /**
     * Written by setAge, by getDoctorInfoEntity and by getValues. getAge does not return this
     * field; it recomputes the age from birthday. getValues compares this raw field against zero.
     */
    private int age;
    /**
     * Defaults to 1. Parsers overwrite it with the integer Gender value, and getValues replaces it
     * only when it is 0.
     */
    private int sex = 1;
    private boolean isPayedForDoctor;
    /**
     * Defaults to 2, which is also the value getValues treats as unset and replaces with the older
     * record's state.
     */
    private int msgState = 2;
    private String sessionId;
    private String contactId;
    private String requestComment;
    private boolean isBlackList;
    private boolean isAdded;
    /**
     * Set to FRIEND_CATEGORY by getLabelsFriendEntity. jsonToContactEntity stores the raw
     * MemberStatus number here, so values other than 0 and 1 can appear.
     */
    private int category = LABEL_CATEGORY;
    private String qrcode;
    /**
     * Only the label constructor sets this, to the count passed in.
     */
    private int count;
    /**
     * Holds only the part before the first "T" of the server's EndTime. For a value like
     * dateTtime, only the date part is kept.
     */
    private String endTime;
    private int requestStatus;
    private String belongUserId;
    private String belongTo;
    /**
     * Holds the numeric Title code from the server. getTitleName maps the codes 1, 2, 4 and 8 to
     * title names.
     */
    private int position;
    /**
     * Holds the display label chosen from the ScheduleTime code in myJsonToEntity. It stays null
     * when that key is absent.
     */
    private String scheduleTime;


    private int titleGrade;
    private String level;
    private String duty;
    private String tomorrowOnDutyStatus;
    private boolean isHasNewMsg;
    private int owner;
    private boolean isBind;
    private String requestVerificationMessage;
    /**
     * Each map is one watch entry. myJsonToEntity fills the keys Id, WatchTime and WatchTypeName;
     * doctorDetailJsonToEntity fills Id, WatchTime (taken from ScheduleTime) and WatchCircle.
     */
    private List<Map<String, Object>> lstWatchs;
    /**
     * Milliseconds since the epoch. 0 means unknown, and getAge then returns 0.
     */
    private long birthday = 0;
    private String hospitalId;
    private String departmentId;

    /**
     * Every field keeps its declared initializer: dbID -1, patientCategory 2, userRole 2, sex 1,
     * msgState 2, category LABEL_CATEGORY, and null or zero for the rest.
     */
    public DoctorEntity() {

    }

    public List<Map<String, Object>> getLstWatchs() {
        return lstWatchs;
    }

    public void setLstWatchs(List<Map<String, Object>> lstWatchs) {
        this.lstWatchs = lstWatchs;
    }

    public int getPosition() {
        return this.position;
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public String getBelongTo() {
        return belongTo;
    }

    public void setBelongTo(String belongTo) {
        this.belongTo = belongTo;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getTomorrowOnDutyStatus() {
        return tomorrowOnDutyStatus;
    }

    public void setTomorrowOnDutyStatus(String tomorrowOnDutyStatus) {
        this.tomorrowOnDutyStatus = tomorrowOnDutyStatus;
    }

    public boolean isHasNewMsg() {
        return isHasNewMsg;
    }

    public void setIsHasNewMsg(boolean isHasNewMsg) {
        this.isHasNewMsg = isHasNewMsg;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    /**
     * Never returns null; an unset message reads as an empty string.
     */
    public String getRequestVerificationMessage() {
        return requestVerificationMessage!=null?requestVerificationMessage:"";
    }

    public void setRequestVerificationMessage(String requestStatusMessage) {
        this.requestVerificationMessage = requestStatusMessage;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean isAdded) {
        this.isAdded = isAdded;
    }

    public boolean isBlackList() {
        return isBlackList;
    }

    public void setBlackList(boolean isBlackList) {
        this.isBlackList = isBlackList;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getRequestComment() {
        return requestComment;
    }

    public void setRequestComment(String requestComment) {
        this.requestComment = requestComment;
    }

    public String getPortraitLocalPath() {
        return portraitLocalPath;
    }

    public void setPortraitLocalPath(String portraitLocalPath) {
        this.portraitLocalPath = portraitLocalPath;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getSortLetters() {
        return this.sortLetters;
    }


    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    /**
     * Copies only the listed fields. Birthday, hospitalId, departmentId, titleGrade, category,
     * qrcode, count, lstWatchs and the remaining fields keep their initializers. Values read
     * through normalising getters arrive already normalised: a null nickname becomes "", a null or
     * "null" phone becomes "", a "null" portrait becomes null, and age is the year difference
     * computed from olderEntity's birthday.
     */
    public DoctorEntity(DoctorEntity olderEntity) {
        this.sessionId = olderEntity.getSessionId();
        this.dbID = olderEntity.getDbID();
        this.id = olderEntity.getId();
        this.isRecentlyFriend = olderEntity.isRecentlyFriend();
        this.nickname = olderEntity.getNickname();
        this.phoneNum = olderEntity.getPhoneNum();
        this.portraitUrl = olderEntity.getPortraitUrl();
        this.portraitLocalPath = olderEntity.getPortraitLocalPath();
        this.age = olderEntity.getAge();
        this.sex = olderEntity.getSex();
        this.hospital = olderEntity.getHospital();
        this.department = olderEntity.getDepartment();
        this.userRole = olderEntity.getUserRole();
        this.dateTime = olderEntity.getDateTime();
        this.lastMessage = olderEntity.getLastMessage();
        this.unReadCount = olderEntity.getUnReadCount();
        this.sortLetters = olderEntity.getSortLetters();
        this.isSelected = olderEntity.isSelected();
        this.patientCategory = olderEntity.getPatientCategory();
        this.isPayedForDoctor = olderEntity.isPayedForDoctor();
        this.msgState = olderEntity.getMsgState();
        this.requestComment = olderEntity.getRequestComment();
        this.contactId = olderEntity.getContactId();
        this.belongUserId = olderEntity.getBelongUserId();
        this.isBlackList = olderEntity.isBlackList();
        this.isBind = olderEntity.isBind();
        this.position = olderEntity.getPosition();
    }

    /**
     * Builds a label-list entry. portraitUrl is set to an empty string rather than null, so
     * getPortraitUrl returns "" for it.
     */
    public DoctorEntity(String id, String nickname, int count) {
        super();
        category = LABEL_CATEGORY;
        this.id = id;
        this.nickname = nickname;
        this.portraitUrl = "";
        this.isSelected = false;
        this.count = count;
    }

    /**
     * Builds a recent-chat entry, so isRecentlyFriend is forced to true. The date text is turned
     * into epoch milliseconds through ConvertUtil.stringToDate.
     */
    public DoctorEntity(String id, String nickname, String portraitUrl,
                        String phoneNum, String date, String lastMessage, int unReadCount) {
        this.id = id;
        this.nickname = nickname;
        this.phoneNum = phoneNum;
        this.dateTime = ConvertUtil.stringToDate(date).getTime();
        this.lastMessage = lastMessage;
        this.portraitUrl = portraitUrl;
        this.unReadCount = unReadCount;
        this.isRecentlyFriend = true;
    }

    /**
     * Same as the previous constructor, but also records the caller's userRole in place of the
     * default 2.
     */
    public DoctorEntity(String id, String nickname, String portraitUrl,
                        String phoneNum, String date, String lastMessage, int unreadCount,
                        int userRole) {
        this.id = id;
        this.nickname = nickname;
        this.phoneNum = phoneNum;
        this.dateTime = ConvertUtil.stringToDate(date).getTime();
        this.lastMessage = lastMessage;
        this.portraitUrl = portraitUrl;
        this.unReadCount = unreadCount;
        this.userRole = userRole;
        this.isRecentlyFriend = true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        // Never returns null; a missing nickname reads as an empty string.
        return nickname != null ? nickname : "";
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoneNum() {
        // Returns an empty string both for null and for the literal text "null" in any letter
        // case, since the server can send that text as a value.
        return phoneNum != null && !"null".equalsIgnoreCase(phoneNum) ? phoneNum : "";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long date) {
        this.dateTime = date;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public long getDbID() {
        return dbID;
    }

    public void setDbID(long dbID) {
        this.dbID = dbID;
    }

    public String getPortraitUrl() {
        // Maps the exact text "null" to a real null. An empty string is not changed, so callers
        // can receive "", null or a URL.
        return null != portraitUrl && !"null".equals(portraitUrl) ? portraitUrl : null;
    }

    public String getPortraitUrlForDownLoad() {
        return (null != portraitUrl && (portraitUrl.contains("http://") || portraitUrl.contains("https://"))) ? portraitUrl : (null != portraitUrl && !"null".equals(portraitUrl) ? String.format("%s%s", Constants.IM_SERVER_DOMAIN, portraitUrl) : "");
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }


    public String getHospital() {
        return hospital;
    }


    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public int getUserRole() {

        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    /**
     * 年龄
     */
    public int getAge() {

        // Only the calendar years are subtracted, and month and day are ignored. A birthday late
        // in one year read early in the year ten years later gives 10, even though only nine full
        // years have passed.
        int age = 0;
        // A zero birthday means unknown, so the age is reported as 0 instead of the current year
        // minus 1970.
        if (getBirthday() != 0) {
            Calendar ca = Calendar.getInstance();
            ca.setTimeInMillis(birthday);
            Calendar now = Calendar.getInstance();
            ca.setTimeInMillis(getBirthday());
            age = now.get(Calendar.YEAR) - ca.get(Calendar.YEAR);
        }
        return age;
    }

    /**
     * 年龄
     */
    public void setAge(int age) {

        // The value stored here is compared directly by getValues, but it is not what getAge
        // returns.
        this.age = age;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }


    public boolean isPayedForDoctor() {
        return isPayedForDoctor;
    }


    public void setPayedForDoctor(boolean isPayedForDoctor) {
        this.isPayedForDoctor = isPayedForDoctor;
    }


    public int getMsgState() {
        return msgState;
    }


    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }


    public boolean isRecentlyFriend() {
        return isRecentlyFriend;
    }


    public void setRecentlyFriend(boolean isRecentlyFriend) {
        this.isRecentlyFriend = isRecentlyFriend;
    }


    public int getPatientCategory() {
        return patientCategory;
    }


    public void setPatientCategory(int patientCategory) {
        this.patientCategory = patientCategory;
    }


    public String getSessionId() {
        return sessionId;
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public int getRequestStatus() {
        return requestStatus;
    }


    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }


    public String getBelongUserId() {
        return belongUserId;
    }


    public void setBelongUserId(String belongUserId) {
        this.belongUserId = belongUserId;
    }


    public long getBirthday() {
        return birthday;
    }


    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public int getTitleGrade() {
        return titleGrade;
    }

    public void setTitleGrade(int titleGrade) {
        this.titleGrade = titleGrade;
    }

    /**
     * Call this on the newer record and pass the older one. Each field of this object is kept
     * unless it still looks unset, in which case the older value is copied. Fields outside this
     * list, such as birthday, category and titleGrade, are never merged.
     */
    public void getValues(DoctorEntity olderEntity) {
        // A negative dbID means not yet stored, so the older record's database id is taken over.
        if (this.dbID < 0) {
            this.dbID = olderEntity.getDbID();
        }
        // The replacement comes from olderEntity.getAge(), which is computed from the older
        // record's birthday, not from its age field.
        if (this.age <= 0) {
            this.age = olderEntity.getAge();
        }
        // Booleans merge one way only. A false flag here is treated as unset and takes the older
        // value, while a true flag is never cleared.
        if (!this.isPayedForDoctor) {
            this.isPayedForDoctor = olderEntity.isPayedForDoctor();
        }

        if (!this.isRecentlyFriend) {
            this.isRecentlyFriend = olderEntity.isRecentlyFriend();
        }
        // For strings, null and whitespace-only values count as unset; "  " is replaced while "a"
        // is kept.
        if (this.contactId == null || this.contactId.trim().length() == 0) {
            this.contactId = olderEntity.getContactId();
        }
        if (this.dateTime <= 0) {
            this.dateTime = olderEntity.getDateTime();
        }
        if (this.department == null || this.department.trim().length() == 0) {
            this.department = olderEntity.getDepartment();
        }
        if (this.hospital == null || this.hospital.trim().length() == 0) {
            this.hospital = olderEntity.getHospital();
        }
        if (this.id == null || this.id.trim().length() == 0) {

            this.id = olderEntity.getId();
        }
        if (this.lastMessage == null || this.lastMessage.trim().length() == 0) {
            this.lastMessage = olderEntity.getLastMessage();
        }
        // 2 is the declared default of msgState, so a state never set on this record is taken from
        // the older one.
        if (this.msgState == 2) {
            this.msgState = olderEntity.getMsgState();
        }
        if (this.nickname == null || this.nickname.trim().length() == 0) {
            this.nickname = olderEntity.getNickname();
        }
        // 0 is the unset marker here, not the declared default 2. A new entity's 2 therefore
        // survives the merge.
        if (this.patientCategory == 0) {
            this.patientCategory = olderEntity.getPatientCategory();
        }
        if (this.phoneNum == null || this.phoneNum.trim().length() == 0) {
            this.phoneNum = olderEntity.getPhoneNum();
        }
        if (this.portraitLocalPath == null || this.portraitLocalPath.trim().length() == 0) {

            this.portraitLocalPath = olderEntity.getPortraitLocalPath();
        }
        if (this.portraitUrl == null || this.portraitUrl.trim().length() == 0) {

            this.portraitUrl = olderEntity.getPortraitUrl();
        }
        if (this.requestComment == null || this.requestComment.trim().length() == 0) {

            this.requestComment = olderEntity.getRequestComment();
        }
        if (this.sessionId == null || this.sessionId.trim().length() == 0) {

            this.sessionId = olderEntity.getSessionId();
        }
        if (this.sex == 0) {
            this.sex = olderEntity.getSex();
        }
        // A zero unread count counts as unset, so a newer record with 0 unread messages takes the
        // older record's count.
        if (this.unReadCount == 0) {
            this.unReadCount = olderEntity.getUnReadCount();
        }
        if (this.userRole == 0) {
            this.userRole = olderEntity.getUserRole();
        }
    }

    /**
     * Reads an entry in which member-level values (MemberStatus, Id) sit at the top level and the
     * person's details sit in a nested "Patient" object. Any exception prints its stack trace and
     * yields null rather than a partial entity.
     */
    @Deprecated
    public static DoctorEntity jsonToContactEntity(JSONObject entityDict,
                                                   String account) {
        DoctorEntity contactEntity = new DoctorEntity();
        try {
            // The owning account is recorded first and is not taken from the JSON.
            contactEntity.setBelongUserId(account);
            JSONObject contactInfo = JSONUtil.getJSONObject(entityDict,
                    "Patient");
            // Integer.valueOf throws NumberFormatException for non-numeric text, which sends
            // control to the catch and makes the result null.
            int memberStatus = Integer.valueOf(JSONUtil.getJSONValue(entityDict,
                    "MemberStatus"));
            contactEntity.setCategory(memberStatus);
            String patientId = JSONUtil.getJSONValue(contactInfo, "Id");
            contactEntity.setId(patientId);
            String avatarUrl = JSONUtil.getJSONValue(contactInfo, "DisplayImage");
            contactEntity.setPortraitUrl(avatarUrl);
            String name = JSONUtil.getJSONValue(contactInfo, "DisplayName");
            contactEntity.setNickname(name);
            // The top-level Id becomes contactId, while the patient's own Id became the entity id.
            String contactId = JSONUtil.getJSONValue(entityDict, "Id");
            contactEntity.setContactId(contactId);
            String qrcode = JSONUtil.getJSONValue(contactInfo, "QRCode");
            contactEntity.setQrcode(qrcode);
            String sex = JSONUtil.getJSONValue(contactInfo, "Gender");
            contactEntity.setSex(Integer.valueOf(sex));
            // The birthday is converted only when it is present, not empty and not the text
            // "null"; otherwise it stays 0 and getAge returns 0.
            if (JSONUtil.getJSONValue(contactInfo, "Birthday") != null && !"".equalsIgnoreCase(JSONUtil.getJSONValue(contactInfo, "Birthday")) && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(contactInfo, "Birthday"))) {
                contactEntity.setBirthday(Utils.getTimeInMilli(JSONUtil.getJSONValue(contactInfo, "Birthday")));
            }
            // The role is read only when the key exists; "doctor" in any case maps to 2, and
            // anything else maps to 1.
            if (contactInfo.has("Role")) {
                contactEntity
                        .setUserRole(JSONUtil.getJSONValue(contactInfo, "Role")
                                .equalsIgnoreCase("doctor") ? 2
                                : 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            contactEntity = null;
        }
        return contactEntity;
    }

    /**
     * Reads a flat contact object in which the user id is under UserId and the contact id under
     * ContactId. Any exception yields null.
     */
    public static DoctorEntity jsonToEntity(Context mContext,
                                            JSONObject contactInfo, String account) {
        DoctorEntity contactEntity = new DoctorEntity();
        try {
            contactEntity.setBelongUserId(account);
            String patientId = JSONUtil.getJSONValue(contactInfo, "UserId");
            contactEntity.setId(patientId);
            String avatarUrl = JSONUtil.getJSONValue(contactInfo, "DisplayImage");
            contactEntity.setPortraitUrl(avatarUrl);
            String name = JSONUtil.getJSONValue(contactInfo, "DisplayName");
            contactEntity.setNickname(name);
            String phoneNum = JSONUtil.getJSONValue(contactInfo, "PhoneNum");
            contactEntity.setPhoneNum(phoneNum);
            String contactId = JSONUtil.getJSONValue(contactInfo, "ContactId");
            contactEntity.setContactId(contactId);
            String comment = JSONUtil.getJSONValue(contactInfo, "Comment");
            contactEntity.setRequestComment(comment);
            // The key is spelled IsBackList in the data. Boolean.parseBoolean returns true only
            // for "true" in any case and false for everything else, including null.
            String blackList = JSONUtil.getJSONValue(contactInfo, "IsBackList");
            contactEntity.setBlackList(Boolean.parseBoolean(blackList));
            String ExtPropertiesDesc = "";
            JSONObject ExtProperties = null;
            // ExtProperties arrives as JSON text, so it is read as a string and parsed again into
            // an object before Role can be looked up in it.
            if (contactInfo.has("ExtProperties")) {
                ExtPropertiesDesc = JSONUtil.getJSONValue(contactInfo,
                        "ExtProperties");
                ExtProperties = JSONUtil.getJSONObject(ExtPropertiesDesc);
            }
            // A non-numeric TitleGrade makes parseInt throw, and the whole result becomes null.
            if (contactInfo.has("TitleGrade")) {
                String titleGrade = JSONUtil.getJSONValue(contactInfo, "TitleGrade");
                contactEntity.setTitleGrade(Integer.parseInt(titleGrade));
            }
            // The role is taken from the parsed ExtProperties, not from the top-level object. If
            // ExtProperties is absent, the default role 2 remains.
            if (ExtProperties != null
                    && JSONUtil.getJSONValue(ExtProperties, "Role") != null) {
                contactEntity
                        .setUserRole(JSONUtil
                                .getJSONValue(ExtProperties, "Role")
                                .equalsIgnoreCase("doctor") ? 2
                                : 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            contactEntity = null;
        }
        return contactEntity;
    }

    /**
     * Every key is optional and is guarded by has(), so missing keys leave the field defaults. Any
     * exception, for example a non-numeric Gender, yields null without printing.
     */
    public static DoctorEntity getDoctorInfoEntity(JSONObject detail) {

        DoctorEntity patientEntity = new DoctorEntity();
        try {
            if (detail != null && detail.has("Id")) {
                String id = JSONUtil.getJSONValue(detail, "Id");
                patientEntity.setId(id);
            }
            if (detail != null && detail.has("PhoneNumber")) {
                String phoneNum = JSONUtil.getJSONValue(detail, "PhoneNumber");
                patientEntity.setPhoneNum(phoneNum);
            }
            if (detail != null && detail.has("DisplayImage")) {
                String displayImage = JSONUtil.getJSONValue(detail, "DisplayImage");
                patientEntity.setPortraitUrl(displayImage);
            }
            if (detail != null && detail.has("DisplayName")) {
                String name = JSONUtil.getJSONValue(detail, "DisplayName");
                patientEntity.setNickname(name);
            }

            // Sets both birthday and age. The age is the same year-only difference that getAge
            // uses.
            if (detail != null && detail.has("Birthday") && JSONUtil.getJSONValue(detail, "Birthday") != null && !"".equalsIgnoreCase(JSONUtil.getJSONValue(detail, "Birthday")) && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(detail, "Birthday"))) {
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(Utils.getTimeInMilli(JSONUtil.getJSONValue(detail, "Birthday")));
                patientEntity.setBirthday(ca.getTimeInMillis());
                Calendar now = Calendar.getInstance();
                int age = now.get(Calendar.YEAR) - ca.get(Calendar.YEAR);
                patientEntity.setAge(age);
            }

            if (detail != null && detail.has("Gender")) {
                int gender = Integer.parseInt(JSONUtil.getJSONValue(detail, "Gender"));
                patientEntity.setSex(gender);
            }

            // The numeric Title code goes into position, which getTitleName later turns into a
            // title name.
            if (detail != null && detail.has("Title")) {
                int title = Integer.valueOf(JSONUtil.getJSONValue(detail, "Title"));
                patientEntity.setPosition(title);
            }
            if (detail != null && detail.has("TitleGrade")) {
                int titleGrade = Integer.valueOf(JSONUtil.getJSONValue(detail, "TitleGrade"));
                patientEntity.setTitleGrade(titleGrade);
            }
            if (detail != null && detail.has("HospitalId")) {
                patientEntity.setHospitalId(JSONUtil.getJSONValue(detail, "HospitalId"));
            }
            // Hospital and Department are nested objects; only their Name values are kept, as
            // plain strings.
            if (detail != null && detail.has("Hospital")) {
                JSONObject hospital = JSONUtil.getJSONObject(detail, "Hospital");
                patientEntity.setHospital(JSONUtil.getJSONValue(hospital, "Name"));
            }
            if (detail != null && detail.has("DepartmentId")) {
                patientEntity.setDepartmentId(JSONUtil.getJSONValue(detail, "DepartmentId"));
            }
            if (detail != null && detail.has("Department")) {
                JSONObject department = JSONUtil.getJSONObject(detail, "Department");
                patientEntity.setDepartment(JSONUtil.getJSONValue(department, "Name"));
            }
        } catch (Exception e) {
            patientEntity = null;
        }

        return patientEntity;
    }

    /**
     * Reads a search hit whose details sit in a nested "Doctor" object. Exceptions are printed and
     * the entity is still returned with whatever fields were set before the failure, so the result
     * is never null.
     */
    public static DoctorEntity jsonToSearchResultEntity(JSONObject entityDict) {
        DoctorEntity entity = new DoctorEntity();
        try {
            JSONObject contactInfo = JSONUtil.getJSONObject(entityDict, "Doctor");
            entity.setId(JSONUtil.getJSONValue(contactInfo, "Id"));
            entity.setNickname(JSONUtil.getJSONValue(contactInfo, "DisplayName"));
            // Title and TitleGrade are parsed without a presence check. A failure here stops
            // parsing before the portrait and the hospital and department fields are read.
            entity.setPosition(Integer.parseInt(JSONUtil.getJSONValue(contactInfo, "Title")));
            String titleGrade = JSONUtil.getJSONValue(contactInfo, "TitleGrade");
            entity.setTitleGrade(Integer.parseInt(titleGrade));
            String img = JSONUtil.getJSONValue(contactInfo, "DisplayImage");
            // Empty and "null" portraits are skipped. Other values are stored with
            // IM_SERVER_DOMAIN already prefixed, so the stored URL is absolute.
            if (img != null && !"".equals(img) && !"null".equals(img)) {
                entity.setPortraitUrl(String.format("%s%s", Constants.IM_SERVER_DOMAIN, img));
            }

            if (contactInfo != null && contactInfo.has("HospitalId")) {
                entity.setHospitalId(JSONUtil.getJSONValue(contactInfo, "HospitalId"));
            }
            if (contactInfo != null && contactInfo.has("Hospital")) {
                JSONObject hospital = JSONUtil.getJSONObject(contactInfo, "Hospital");
                entity.setHospital(JSONUtil.getJSONValue(hospital, "Name"));
            }
            if (contactInfo != null && contactInfo.has("DepartmentId")) {
                entity.setDepartmentId(JSONUtil.getJSONValue(contactInfo, "DepartmentId"));
            }
            if (contactInfo != null && contactInfo.has("Department")) {
                JSONObject department = JSONUtil.getJSONObject(contactInfo, "Department");
                entity.setDepartment(JSONUtil.getJSONValue(department, "Name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isBind() {
        return isBind;
    }

    public void setIsBind(boolean isBind) {
        this.isBind = isBind;
    }


    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Reads a membership response: top-level Count, ScheduleTime and WatchDetail, plus a "Member"
     * object that holds EndTime, MemberStatus and nested Patient and Doctor objects. Only
     * JSONException is caught, and the partly filled entity is then returned.
     * NumberFormatException from parseInt is not caught here and reaches the caller.
     */
    public static DoctorEntity myJsonToEntity(String data) {

        DoctorEntity entity = new DoctorEntity();
        try {
            JSONObject Obj = JSONUtil.getJSONObject(data);
            JSONObject memberObj = JSONUtil.getJSONObject(Obj, "Member");
            // The member Count is stored in unReadCount, since this class has no separate field
            // for it.
            entity.setUnReadCount(Integer.parseInt(JSONUtil.getJSONValue(Obj, "Count")));
            String endTime = JSONUtil.getJSONValue(memberObj, "EndTime");
            // split("T")[0] keeps the text before the first "T"; text without a "T" is kept whole.
            endTime = endTime.split("T")[0];
            entity.setEndTime(endTime);
            // MemberStatus is turned into a label: 1 free, 2 ordinary, 4 VIP, and any other code
            // gives an empty string.
            int memberStatus = Integer.parseInt(JSONUtil.getJSONValue(memberObj, "MemberStatus"));
            if (memberStatus == 1) {
                entity.setLevel("免费");
            } else if (memberStatus == 2) {
                entity.setLevel("普通");
            } else if (memberStatus == 4) {
                entity.setLevel("VIP");
            } else {
                entity.setLevel("");
            }
            // ScheduleTime is turned into a label: 1 morning, 2 afternoon, 3 all day, any other
            // number "-". When the key is absent the field stays null.
            if (Obj.has("ScheduleTime")) {
                int scheduleTime = Integer.parseInt(JSONUtil.getJSONValue(Obj, "ScheduleTime"));
                if (scheduleTime == 1) {
                    entity.setScheduleTime("上午");
                } else if (scheduleTime == 2) {
                    entity.setScheduleTime("下午");
                } else if (scheduleTime == 3) {
                    entity.setScheduleTime("全天");
                } else {
                    entity.setScheduleTime("-");
                }
            }


            // An empty array still yields an empty list here, as opposed to null.
            if (Obj.has("WatchDetail") && JSONUtil.getJSONArray(Obj, "WatchDetail") != null) {
                JSONArray jsonArr = JSONUtil.getJSONArray(Obj, "WatchDetail");
                List<Map<String, Object>> lstWatchs = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < jsonArr.length(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject watch = JSONUtil.getJSONObjectByIndex(jsonArr, i);
                    JSONObject WatchType = JSONUtil.getJSONObject(watch, "WatchType");
                    // JSONObject.get throws JSONException for a missing key. The list is only set
                    // after the loop, so such a failure leaves lstWatchs null.
                    map.put("Id", watch.get("Id"));
                    map.put("WatchTime", watch.get("WatchTime"));
                    map.put("WatchTypeName", WatchType.get("Name"));
                    lstWatchs.add(map);
                }
                entity.setLstWatchs(lstWatchs);
            }

            // The patient's display name is kept as belongTo, the owner of this membership.
            if (memberObj.has("Patient")) {

                JSONObject patientObj = JSONUtil.getJSONObject(memberObj, "Patient");
                entity.setBelongTo(JSONUtil.getJSONValue(patientObj, "DisplayName"));
            }

            if (memberObj.has("Doctor")) {
                JSONObject doctorObj = JSONUtil.getJSONObject(memberObj, "Doctor");
                entity.setId(JSONUtil.getJSONValue(doctorObj, "Id"));
                entity.setNickname(JSONUtil.getJSONValue(doctorObj, "DisplayName"));
                // In this branch Title has no presence check but TitleGrade does.
                entity.setPosition(Integer.parseInt(JSONUtil.getJSONValue(doctorObj, "Title")));
                String img = JSONUtil.getJSONValue(doctorObj, "DisplayImage");
                if (img != null && !"".equals(img) && !"null".equals(img)) {
                    entity.setPortraitUrl(String.format("%s%s", Constants.IM_SERVER_DOMAIN, img));
                }
                if (doctorObj != null && doctorObj.has("HospitalId")) {
                    entity.setHospitalId(JSONUtil.getJSONValue(doctorObj, "HospitalId"));
                }
                if (doctorObj != null && doctorObj.has("Hospital")) {
                    JSONObject hospital = JSONUtil.getJSONObject(doctorObj, "Hospital");
                    entity.setHospital(JSONUtil.getJSONValue(hospital, "Name"));
                }
                if (doctorObj != null && doctorObj.has("DepartmentId")) {
                    entity.setDepartmentId(JSONUtil.getJSONValue(doctorObj, "DepartmentId"));
                }
                if (doctorObj != null && doctorObj.has("Department")) {
                    JSONObject department = JSONUtil.getJSONObject(doctorObj, "Department");
                    entity.setDepartment(JSONUtil.getJSONValue(department, "Name"));
                }
                if (doctorObj != null && doctorObj.has("TitleGrade")) {
                    String titleGrade = JSONUtil.getJSONValue(doctorObj, "TitleGrade");
                    entity.setTitleGrade(Integer.parseInt(titleGrade));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /*
    * 重新解析接口返回数据（与上面不同）
    * */
    public static DoctorEntity doctorDetailJsonToEntity(String data) {

        // Handles a detail response with the same Member block as myJsonToEntity. Watches are read
        // from "Watchs", with ScheduleTime stored under WatchTime and Circle under WatchCircle,
        // there is no ScheduleTime label, and TitleGrade is read without a presence check. Only
        // JSONException is caught.
        DoctorEntity entity = new DoctorEntity();
        try {
            JSONObject Obj = JSONUtil.getJSONObject(data);

            JSONObject memberObj = JSONUtil.getJSONObject(Obj, "Member");
            entity.setUnReadCount(Integer.parseInt(JSONUtil.getJSONValue(Obj, "Count")));
            String endTime = JSONUtil.getJSONValue(memberObj, "EndTime");
            endTime = endTime.split("T")[0];
            entity.setEndTime(endTime);
            int memberStatus = Integer.parseInt(JSONUtil.getJSONValue(memberObj, "MemberStatus"));
            if (memberStatus == 1) {
                entity.setLevel("免费");
            } else if (memberStatus == 2) {
                entity.setLevel("普通");
            } else if (memberStatus == 4) {
                entity.setLevel("VIP");
            } else {
                entity.setLevel("");
            }

            if (Obj.has("Watchs") && JSONUtil.getJSONArray(Obj, "Watchs") != null) {
                JSONArray watchArr = JSONUtil.getJSONArray(Obj, "Watchs");
                List<Map<String, Object>> lstWatchs = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < watchArr.length(); i++) {
                    JSONObject watchObj = JSONUtil.getJSONObjectByIndex(watchArr, i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("Id", watchObj.get("Id"));
                    map.put("WatchTime", watchObj.get("ScheduleTime"));
                    map.put("WatchCircle", watchObj.get("Circle"));
                    lstWatchs.add(map);
                    // The same list object is set on each pass, so the result equals setting it
                    // once. With an empty array, lstWatchs stays null.
                    entity.setLstWatchs(lstWatchs);

                }
            }
            if (memberObj.has("Patient")) {

                JSONObject patientObj = JSONUtil.getJSONObject(memberObj, "Patient");
                entity.setBelongTo(JSONUtil.getJSONValue(patientObj, "DisplayName"));
            }

            if (memberObj.has("Doctor")) {
                JSONObject doctorObj = JSONUtil.getJSONObject(memberObj, "Doctor");
                entity.setId(JSONUtil.getJSONValue(doctorObj, "Id"));
                entity.setNickname(JSONUtil.getJSONValue(doctorObj, "DisplayName"));
                entity.setPosition(Integer.parseInt(JSONUtil.getJSONValue(doctorObj, "Title")));
                // Integer.valueOf throws NumberFormatException for non-numeric text, and that
                // exception is not caught by this method.
                entity.setTitleGrade(Integer.valueOf(JSONUtil.getJSONValue(doctorObj, "TitleGrade")));
                String img = JSONUtil.getJSONValue(doctorObj, "DisplayImage");
                if (img != null && !"".equals(img) && !"null".equals(img)) {
                    entity.setPortraitUrl(String.format("%s%s", Constants.IM_SERVER_DOMAIN, img));
                }
                if (doctorObj != null && doctorObj.has("HospitalId")) {
                    entity.setHospitalId(JSONUtil.getJSONValue(doctorObj, "HospitalId"));
                }
                if (doctorObj != null && doctorObj.has("Hospital")) {
                    JSONObject hospital = JSONUtil.getJSONObject(doctorObj, "Hospital");
                    entity.setHospital(JSONUtil.getJSONValue(hospital, "Name"));
                }
                if (doctorObj != null && doctorObj.has("DepartmentId")) {
                    entity.setDepartmentId(JSONUtil.getJSONValue(doctorObj, "DepartmentId"));
                }
                if (doctorObj != null && doctorObj.has("Department")) {
                    JSONObject department = JSONUtil.getJSONObject(doctorObj, "Department");
                    entity.setDepartment(JSONUtil.getJSONValue(department, "Name"));
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * 获取我的家庭成员Entity
     */
    public static DoctorEntity getEntityForMyFamilyMember(JSONObject detail) {

        // Reads one family-member object in which every key is optional. Any exception, such as a
        // non-numeric Gender, yields null.
        DoctorEntity doctorEntity = new DoctorEntity();

        try {
            if (detail != null && detail.has("Id")) {
                doctorEntity.setId(JSONUtil.getJSONValue(detail, "Id"));
            }
            if (detail != null && detail.has("Birthday") && JSONUtil.getJSONValue(detail, "Birthday") != null && !"".equalsIgnoreCase(JSONUtil.getJSONValue(detail, "Birthday")) && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(detail, "Birthday"))) {
                doctorEntity.setBirthday(Utils.getTimeInMilli(JSONUtil.getJSONValue(detail, "Birthday")));
            }
            if (detail != null && detail.has("Gender")) {
                int gender = Integer.parseInt(JSONUtil.getJSONValue(detail, "Gender"));
                doctorEntity.setSex(gender);
            }
            if (detail != null && detail.has("DisplayName")) {
                doctorEntity.setNickname(JSONUtil.getJSONValue(detail, "DisplayName"));
            }
            if (detail != null && detail.has("PhoneNumber")) {
                doctorEntity.setPhoneNum(JSONUtil.getJSONValue(detail, "PhoneNumber"));
            }
            if (detail != null && detail.has("DisplayImage")) {
                // The portrait is not given the domain prefix here. String.format("%s", null)
                // produces the text "null", which getPortraitUrl then reports as null.
                doctorEntity.setPortraitUrl(String.format("%s", JSONUtil.getJSONValue(detail, "DisplayImage")));
            }
        } catch (Exception e) {
            doctorEntity = null;
        }
        return doctorEntity;
    }

    /**
     * 获取我的联系人标签下联系人Entity
     */
    public static DoctorEntity getLabelsFriendEntity(JSONObject friendItem) {

        DoctorEntity friendEntity = new DoctorEntity();
        try {

            if (friendItem != null && friendItem.has("UserId")) {
                friendEntity.setId(JSONUtil.getJSONValue(friendItem, "UserId"));
            }
            if (friendItem != null && friendItem.has("ContactId")) {
                friendEntity.setContactId(JSONUtil.getJSONValue(friendItem, "ContactId"));
            }
            if (friendItem != null && friendItem.has("DisplayName")) {
                friendEntity.setNickname(JSONUtil.getJSONValue(friendItem, "DisplayName"));
            }
            if (friendItem != null && friendItem.has("DisplayImage")) {
                friendEntity.setPortraitUrl(JSONUtil.getJSONValue(friendItem, "DisplayImage"));
            }
            if (friendItem != null && friendItem.has("Comment")) {
                friendEntity.setRequestComment(JSONUtil.getJSONValue(friendItem, "Comment"));
            }
            // The category is set after all fields, so every non-null result from this method is a
            // friend entry.
            friendEntity.setCategory(FRIEND_CATEGORY);
        } catch (Exception e) {
            friendEntity = null;
        }
        return friendEntity;
    }


    public static DoctorEntity parse(String json) {

        // The entity is created inside the try before any parsing. A JSONException therefore
        // returns an empty or partly filled entity rather than null, while other exceptions reach
        // the caller.
        DoctorEntity doctor = null;

        try {
            doctor = new DoctorEntity();
            // new JSONObject throws JSONException for malformed text, which is caught below.
            JSONObject response = new JSONObject(json);
            String id = JSONUtil.getJSONValue(response, "Id");
            doctor.setId(id);
            String name = JSONUtil.getJSONValue(response, "DisplayName");
            doctor.setNickname(name);
            String avatar = JSONUtil.getJSONValue(response, "DisplayImage");
            doctor.setPortraitUrl(avatar);
            String refererId = JSONUtil.getJSONValue(response, "RefererId");
            String agentId = JSONUtil.getJSONValue(response, "AgentId");
            String agentRelation = JSONUtil.getJSONValue(response, "AgentRelation");
            Date birthDay = new Date(Utils.getTimeInMilli(JSONUtil.getJSONValue(response, "BirthDay")));
            Date now = new Date();
            int age = now.getYear() - birthDay.getYear();
            if (now.getMonth() - birthDay.getMonth() < 0) {
                age = age - 1;
            } else if (now.getDate() - birthDay.getDate() < 0) {
                age = age - 1;
            }
            int gender = ConvertUtil.strToInt(JSONUtil.getJSONValue(response, "Gender"));
            String coins = JSONUtil.getJSONValue(response, "Coins");
            String settings = JSONUtil.getJSONValue(response, "Settings");
            String qrcode = JSONUtil.getJSONValue(response, "QRCode");
            String memberRole = JSONUtil.getJSONValue(response, "Role");

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return doctor;
    }

    /**
     * 获取职称
     */
    public String getTitleName() {
        // Maps the Title code in position to a title name: 1 resident physician, 2 attending
        // physician, 4 associate chief physician, 8 chief physician. Any other code, including the
        // default 0, gives an empty string.
        String position = "";
        switch (this.position) {
            case 1:
                position = "住院医师";
                break;
            case 2:
                position = "主治医师";
                break;
            case 4:
                position = "副主任医师";
                break;
            case 8:
                position = "主任医师";
                break;
            default:
                break;
        }
        return position;
    }

    /**
     * Holds the label set by myJsonToEntity, or null when the response had no ScheduleTime.
     */
    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }
}
