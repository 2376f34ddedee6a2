/*
 * String constants naming record fields, grouped by prefix for common problems, circle posts,
 * attachments, doctor cures, accounts, shows and the queue. Interface fields are public static
 * final whatever their modifiers, so any class can read them or implement the interface to use
 * them unqualified. Several constants share the same text, e.g. every *_ID is "id", so the text
 * alone does not tell which group a key came from.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

public interface FieldManager {

    public static final String COMMON_PROBLEM_ID = "id";
    public static final String COMMON_PROBLEM_ORDER_NUM = "orderNum";
    /**
     * Has the same text as CIRCLE_MSG_STATE, so the two are interchangeable as keys.
     */
    public static final String COMMON_PROBLEM_MSG_STATE = "msgState";

    public static final String CIRCLE_ID = "id";
    public static final String CIRCLE_ACCOUNT_NAME = "accountName";
    public static final String CIRCLE_FRIEND_ID = "friendId";
    public static final String CIRCLE_PUBLISH_TIME = "publishTime";
    public static final String CIRCLE_MSG_STATE = "msgState";

    public static final String COMMON_FRIEND_ID = "friendId";

    public static final String ATTACH_ID = "id";
    public static final String ATTACH_BELONG_TYPE = "belongType";
    public static final String ATTACH_BELONG_ID = "belongId";
    public static final String ATTACH_ORDER_NUM = "orderNum";
    /**
     * The text is spelled "attchState" and only that exact spelling matches.
     */
    public static final String ATTACH_ATTCH_STATE = "attchState";

    public static final String DOCTORCURE_ID = "id";
    public static final String DOCTORCURE_UPDATE_TIME = "updateTime";
    public static final String DOCTORCURE_HAS_NEW = "hasNewMessage";

    public static final String ACCOUNT_ID = "id";
    /**
     * The text is "lastloginTime" with a lowercase l in login; key lookups compare it exactly.
     */
    public static final String ACCOUNT_LAST_LOGIN_TIME = "lastloginTime";
    public static final String ACCOUNT_ACCOUNT_NAME = "accountName";
    public static final String ACCOUNT_PHONE_NUM = "phoneNum";

    public static final String SHOW_ID = "id";
    public static final String SHOW_FRIEND_ID = "friendId";
    public static final String SHOW_CREATE_TIME = "createTime";
    public static final String SHOW_AGENT_ID = "agentId";
    public static final String SHOW_SHOW_TYPE = "showType";
    public static final String SHOW_PARENT_SHOW_ID = "parentShowId";

    public static final String QUEUE_ID = "id";
    /**
     * A field named by text is matched case-sensitively, so renaming a constant's value changes
     * which field it refers to.
     */
    public static final String QUEUE_ACTION = "action";
}
