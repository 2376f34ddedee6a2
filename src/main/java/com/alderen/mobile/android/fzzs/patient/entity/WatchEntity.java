/*
 * Maps a reminder-schedule JSON object onto a plain holder of four fields: a weekday circle, a
 * time-of-day slot, an ID and a creation time. jsonToEntity fills each field only when its key is
 * present and treats the text "null" as 0. On any failure it leaves the remaining fields at their
 * defaults.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.json.JSONObject;

public class WatchEntity {

    /**
     * 手表提醒循环（星期日为首）
     * 未知
     */
    public static final int CIRCLE_OF_SUNDAY = 0;
    /**
     * 手表提醒循环（周一）
     */
    public static final int CIRCLE_OF_MONDAY = 1;
    /**
     * 手表提醒循环（周二）
     */
    public static final int CIRCLE_OF_TUESDAY = 2;
    /**
     * 手表提醒循环（周三）
     */
    public static final int CIRCLE_OF_WEDNESDAY = 3;
    /**
     * 手表提醒循环（周四）
     */
    public static final int CIRCLE_OF_THURSDAY = 4;
    /**
     * 手表提醒循环（周五）
     */
    public static final int CIRCLE_OF_FRIDAY = 5;
    /**
     * 手表提醒循环（周六）
     */
    public static final int CIRCLE_OF_SATURDAY = 6;


    /**
     * 手表提醒一天中的循环时间（未知）
     */
    public static final int SCHEDULE_TIME_OF_UNKNOW = 0;
    /**
     * 手表提醒一天中的循环时间（上午）
     */
    public static final int SCHEDULE_TIME_OF_MORNING = 1;
    /**
     * 手表提醒一天中的循环时间（下午）
     */
    public static final int SCHEDULE_TIME_OF_AFTERNOON = 2;
    /**
     * 手表提醒一天中的循环时间（全天）
     */
    public static final int SCHEDULE_TIME_OF_ALL_DAY = 3;


    private int id;
    /**
     * 手表提醒循环
     */
    private int circle;
    /**
     * 手表提醒一天中的循环时间
     */
    private int scheduleTime;
    /**
     * 创建时间
     */
    private long createTime;


    public int getCircle() {
        return circle;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }

    public int getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(int scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createDate) {
        this.createTime = createDate;
    }

    /**
     * A null jobTemp yields an entity with every field 0.
     */
    public static WatchEntity jsonToEntity(JSONObject jobTemp) {
        WatchEntity watchEntity = new WatchEntity();
        // One try covers four fields, read in the order Circle, ScheduleTime, Id, CreateTime, so a
        // parse failure skips the rest. Example: {"Circle":"3","ScheduleTime":"x","Id":"5"} gives
        // circle 3 but scheduleTime and id 0.
        try {
            //手表提醒循环
            if (jobTemp != null && jobTemp.has(("Circle"))) {
                String Circle = JSONUtil.getJSONValue(jobTemp, "Circle");
                // A "null" value in any letter case maps to 0, which equals CIRCLE_OF_SUNDAY here
                // and SCHEDULE_TIME_OF_UNKNOW for the next field. Other text goes through
                // Integer.valueOf, so non-numeric text throws.
                watchEntity.setCircle("null".equalsIgnoreCase(Circle) ? 0 : Integer.valueOf(Circle));
            }
            //手表提醒一天中的循环时间
            if (jobTemp != null && jobTemp.has("ScheduleTime")) {
                String ScheduleTime = JSONUtil.getJSONValue(jobTemp, "ScheduleTime");
                watchEntity.setScheduleTime("null".equalsIgnoreCase(ScheduleTime) ? 0 : Integer.valueOf(ScheduleTime));
            }
            if (jobTemp != null && jobTemp.has("Id")) {
                String Id = JSONUtil.getJSONValue(jobTemp, "Id");
                watchEntity.setId("null".equalsIgnoreCase(Id) ? 0 : Integer.valueOf(Id));
            }
            //创建时间
            if (jobTemp != null && jobTemp.has("CreateTime")) {
                String CreateTime = JSONUtil.getJSONValue(jobTemp, "CreateTime");
                // CreateTime has no "null" check and goes straight to Utils.getTimeInMilli.
                watchEntity.setCreateTime(Utils.getTimeInMilli(CreateTime));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Never null; returns whatever was filled before any exception.
        return watchEntity;
    }
}
