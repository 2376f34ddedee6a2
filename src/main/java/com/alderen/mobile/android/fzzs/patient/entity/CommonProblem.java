/*
 * Holds one FAQ entry in a form that can be serialised. The setters for id, question and answer
 * ignore null and the text "null", and their getters return "" instead of null, so callers need no
 * null checks.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A FAQ entry quoted in a consultation reply. Plain Serializable copy of the Realm entity
 * CommonProblemEntity, so it can travel as an Intent extra.
 */
public class CommonProblem implements Serializable {

    private String id;
    private int orderNum;
    private String question;
    private String answerText;
    private boolean isTop;
    private int msgState = 0;//消息状态
    /**
     * The list starts empty, and getAttachs returns this same list, so callers add attachments
     * through it.
     */
    private ArrayList<AttachEntity> attachs = new ArrayList<AttachEntity>();

    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        // A rejected value keeps the previous id; if no id was ever accepted, getId gives "".
        if (id == null || id.equals("null")) return;
        this.id = id;
    }

    public String getQuestion() {
        return question == null ? "" : question;
    }

    public void setQuestion(String question) {
        if (question == null || question.equals("null")) return;
        this.question = question;
    }

    public String getAnswerText() {
        return answerText == null ? "" : answerText;
    }

    public void setAnswerText(String answerText) {
        if (answerText == null || answerText.equals("null")) return;
        this.answerText = answerText;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    public List<AttachEntity> getAttachs() {
        return attachs;
    }
}
