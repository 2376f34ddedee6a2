/*
 * Holds a follow-up visit reminder and is Serializable, so it can be passed as a whole. The Extra
 * fields eventId, eventJson, calendarId and reminderId are kept flat beside the id, title and
 * time.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import java.io.Serializable;

/**
 * 随访提醒 (RemindType 2). Server JSON: {Id, Title, RemindDateTime, Extra: {eventId, eventJson,
 * calendarId, reminderId}}; eventJson maps "0" to the alarm id of the local alarm.
 */
public class RemindVisitEntity implements Serializable {

    private String id;
    private String remindName;
    private long dateTime;
    private long eventId;
    /**
     * Only a getter is declared for this field.
     */
    private long reminderId;
    /**
     * Stored as raw JSON text; a reader has to parse it to find the alarm id under the key "0".
     */
    private String eventJson;
    private String calendarId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRemindName() {
        return remindName;
    }

    public void setRemindName(String remindName) {
        this.remindName = remindName;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getReminderId() {
        return reminderId;
    }

    public String getEventJson() {
        return eventJson;
    }

    public void setEventJson(String eventJson) {
        this.eventJson = eventJson;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }
}
