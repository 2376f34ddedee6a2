/*
 * Realm-persisted question-and-answer item keyed by id, with an order number, question and answer
 * text, attachments, a pinned flag, an expanded flag, a message state and a friend id. The id,
 * question and answer setters skip null and "null", and their getters return "". friendId is
 * stored and returned as given.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CommonProblemEntity extends RealmObject{

    @PrimaryKey
    private String id;
    private int orderNum;
    private String question;
    private String answerText;
    private RealmList<AttachEntity> attachs;
    private boolean isTop;
    private boolean isExPaned;
    private int msgState = 0;//消息状态
    private String friendId;

    /**
     * Realm needs a no-argument constructor; it also gives attachs an empty list because the field
     * has no initializer.
     */
    public CommonProblemEntity(){
        attachs = new RealmList<>();
    }

    public RealmList<AttachEntity> getAttachs() {
        return attachs;
    }

    /**
     * Null is ignored, so the list made in the constructor stays in place.
     */
    public void setAttachs(RealmList<AttachEntity> attachs) {
        if(attachs!=null){
            this.attachs = attachs;
        }
    }


    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public String getId() {
        return id==null?"":id;
    }

    public void setId(String id) {
        if(id==null||id.equals("null")) return;
        this.id = id;
    }

    public String getQuestion() {
        return question==null?"":question;
    }

    public void setQuestion(String question) {
        if(question==null||question.equals("null")) return;
        this.question = question;
    }

    public String getAnswerText() {
        return answerText==null?"":answerText;
    }

    public void setAnswerText(String answerText) {
        if(answerText==null||answerText.equals("null")) return;
        this.answerText = answerText;
    }

    public int getMsgState() {
        return msgState;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    public String getFriendId() {
        // May return null, unlike getId, getQuestion and getAnswerText.
        return friendId;
    }

    public void setFriendId(String friendId) {
        // No null or "null" filtering, unlike the other string setters.
        this.friendId = friendId;
    }

    public boolean isExPaned() {
        return isExPaned;
    }

    public void setExPaned(boolean exPaned) {
        isExPaned = exPaned;
    }
}
