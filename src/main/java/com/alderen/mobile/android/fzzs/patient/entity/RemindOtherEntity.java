/*
 * Holds an other-type reminder. The four setters store its id, name, time and event id, and the
 * class has no getters.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

/**
 * 其他提醒 (RemindType 3), read from the reminder list by CalenderHelper.
 */
public class RemindOtherEntity {

    private String id;
    private String remindName;
    private long dateTime;
    private long eventId;

    public void setId(String id) {
        this.id = id;
    }

    public void setRemindName(String remindName) {
        this.remindName = remindName;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
}
