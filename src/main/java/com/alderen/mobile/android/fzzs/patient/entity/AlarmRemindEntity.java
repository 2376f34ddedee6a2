/*
 * Holds one reminder as a Realm-stored record keyed by id: its kind, an image address and
 * thumbnail, a JSON text describing the medication or visit event, medication schedule numbers,
 * display text and an on/off flag. All accessors read and write fields directly with no null or
 * range checks. No parsing of eventJson or medicationCycles happens in this class.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AlarmRemindEntity extends RealmObject{

    /**
     * Holds the same text as the name of the remindType field below.
     */
    public static final String TYPE="remindType";
    /**
     * TAKEMEDICINETYPE and VISITTYPE are fixed strings. This class never compares remindType
     * against them, so setRemindType accepts any value.
     */
    public static final String TAKEMEDICINETYPE="takeMedicineType";
    public static final String VISITTYPE="visitType";


    @PrimaryKey
    private String id ;

    private String remindType; //提醒类型
    private String url; //图片地址
    private String eventJson; //用药或就诊JSON
    /**
     * These three ints default to 0 and are stored as given. Nothing here ties medicationTimes to
     * the cycle values.
     */
    private int medicationCycleType; //服药周期类型
    private int medicationTimes; //服药次数
    private int takeMedicineCycle; //用药周期
    private String medicationCycles; //服药周期
    private String remark; //文案
    /**
     * Defaults to false, so a newly built reminder is off until setSwitch(true) is called.
     */
    private boolean isSwitch; //是否开启
    private String Thumbnail; // 缩略图


    public String getRemindType() {
        return remindType;
    }

    public void setRemindType(String remindType) {
        this.remindType = remindType;
    }

    public int getMedicationCycleType() {
        return medicationCycleType;
    }

    public void setMedicationCycleType(int medicationCycleType) {
        this.medicationCycleType = medicationCycleType;
    }

    public int getMedicationTimes() {
        return medicationTimes;
    }

    public void setMedicationTimes(int medicationTimes) {
        this.medicationTimes = medicationTimes;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMedicationCycles() {
        return medicationCycles;
    }

    public void setMedicationCycles(String medicationCycles) {
        this.medicationCycles = medicationCycles;
    }


    public String getEventJson() {
        return eventJson;
    }

    public void setEventJson(String eventJson) {
        this.eventJson = eventJson;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Unlike the account entity, the id is stored even when null.
        this.id = id;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getTakeMedicineCycle() {
        return takeMedicineCycle;
    }

    public void setTakeMedicineCycle(int takeMedicineCycle) {
        this.takeMedicineCycle = takeMedicineCycle;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        Thumbnail = thumbnail;
    }
}
