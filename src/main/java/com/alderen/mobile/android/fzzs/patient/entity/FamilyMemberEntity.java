/*
 * Realm-persisted record of one family member, with the id as the primary key. It stores portrait
 * locations both remote and local, relation details, counters and contact data, and a sex code
 * that starts at 1 for a new object. Because it extends RealmObject, an instance read from a Realm
 * is managed by it, and by the well-known Realm rule it may only be used on the thread that opened
 * that Realm; its getters and setters then read and write the stored row. Unread count and coins
 * are kept as strings, so callers must parse them before doing arithmetic.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * @description: 家庭成员
 */
public class FamilyMemberEntity extends RealmObject {
    /**
     * Realm allows only one row per id: copyToRealm throws when the id already exists, while
     * copyToRealmOrUpdate replaces the existing row.
     */
    @PrimaryKey
    private String id;
    /**
     * Remote portrait address; portraitLocalPath is kept separately, so both can be present for
     * the same member.
     */
    private String portraitUrl;
    private String portraitLocalPath;
    private String accountName;
    private String agentId;
    private String agentRelation;
    private String contactId;
    /**
     * Stored as text rather than a number; a caller that counts must convert it and handle null.
     */
    private String unReadCount;
    private String lastMessage;
    private String coins;
    /**
     * Timestamps are plain longs and stay 0 when never set.
     */
    private long dateTime;
    private long birthday;
    private String phoneNum;
    private String qrCodeUrl;
    /**
     * The initial 1 applies to objects created in code; a row loaded from Realm takes its stored
     * value.
     */
    private int sex = 1;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAgentRelation() {
        return agentRelation;
    }

    public void setAgentRelation(String agentRelation) {
        this.agentRelation = agentRelation;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPortraitLocalPath() {
        return portraitLocalPath;
    }

    public void setPortraitLocalPath(String portraitLocalPath) {
        this.portraitLocalPath = portraitLocalPath;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(String unReadCount) {
        this.unReadCount = unReadCount;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }
}
