/*
 * Realm-persisted row for one doctor in a common-problems list. It is keyed by id and holds the
 * title grade, department, hospital, name, portrait, membership status, the latest question and
 * answer, two timestamps, a new-message flag and a display position. Every string setter skips
 * null and the text "null" and keeps the old value. Every string getter returns "" for an unset
 * field. Numeric and boolean fields are stored exactly as passed; hasNewMessage starts false and
 * the rest start at their Java defaults.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CommonProblemDoctorEntity extends RealmObject{

    private int titleGrade;
    private String belongDepartment;
    private long updateTime;
    private long freeReadTime;
    /**
     * Realm primary key; setId refuses null and "null", so a key once set cannot be cleared
     * through it.
     */
    @PrimaryKey
    private String id;
    private boolean hasNewMessage = false;
    private String hospital;
    private String lastAnswer;
    private String lastQuestion;
    private String memberStatus;
    private String accountName;
    private String portraitUrl;
    private int position;

    public int getTitleGrade() {
        return titleGrade;
    }

    public void setTitleGrade(int titleGrade) {
        this.titleGrade = titleGrade;
    }

    public String getBelongDepartment() {
        // Returns "" rather than null when no department was ever accepted by the setter.
        return belongDepartment==null?"":belongDepartment;
    }

    public void setBelongDepartment(String belongDepartment) {
        // Example: setBelongDepartment("Cardiology") then setBelongDepartment("null") leaves
        // "Cardiology" stored.
        if(belongDepartment==null||belongDepartment.equals("null")) return;
        this.belongDepartment = belongDepartment;
    }


    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getFreeReadTime() {
        return freeReadTime;
    }

    public void setFreeReadTime(long freeReadTime) {
        this.freeReadTime = freeReadTime;
    }


    public String getId() {
        // Returns "" instead of null before any id is accepted.
        return id==null?"":id;
    }

    public void setId(String id) {
        if(id==null||id.equals("null")) return;
        this.id = id;
    }

    public boolean isHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        // Stored as passed in both directions, so clearing the flag needs an explicit false.
        this.hasNewMessage = hasNewMessage;
    }

    public String getHospital() {
        return hospital==null?"":hospital;
    }

    public void setHospital(String hospital) {
        if(hospital==null||hospital.equals("null")) return;
        this.hospital = hospital;
    }

    public String getLastAnswer() {
        return lastAnswer==null?"":lastAnswer;
    }

    public void setLastAnswer(String lastAnswer) {
        if(lastAnswer==null||lastAnswer.equals("null")) return;
        this.lastAnswer = lastAnswer;
    }

    public String getLastQuestion() {
        return lastQuestion==null?"":lastQuestion;
    }

    public void setLastQuestion(String lastQuestion) {
        if(lastQuestion==null||lastQuestion.equals("null")) return;
        this.lastQuestion = lastQuestion;
    }

    public String getMemberStatus() {
        return memberStatus==null?"":memberStatus;
    }

    public void setMemberStatus(String memberStatus) {
        if(memberStatus==null||memberStatus.equals("null")) return;
        this.memberStatus = memberStatus;
    }

    public String getAccountName() {
        return accountName==null?"":accountName;
    }

    public void setAccountName(String accountName) {
        if(accountName==null||accountName.equals("null")) return;
        this.accountName = accountName;
    }

    public String getPortraitUrl() {
        return portraitUrl==null?"":portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        if(portraitUrl==null||portraitUrl.equals("null")) return;
        this.portraitUrl = portraitUrl;
    }

    public int getPosition() {
        // Stored as given, with no check against any list size.
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
