/*
 * Schedules and cancels reminder broadcasts to AlarmClockReceiver through AlarmManager. Both add
 * methods go through registerAlarmManager, which truncates the time to the minute, moves a past
 * time forward by a day (daily) or a year (once), and builds a PendingIntent keyed by that trigger
 * time. cancelAlarmEvent rebuilds a matching PendingIntent from the same time. cancelAlarmAction
 * cancels every time stored in a JSON object and deletes the matching AlarmRemindEntity inside one
 * Realm transaction.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.receiver.AlarmClockReceiver;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public class AlarmUtils {
    /**
     * Cached lazily from the first context passed in and reused by every later call.
     */
    private static AlarmManager alarmManager;

    /**
     * Holds only the PendingIntent from the latest registerAlarmManager call; each call overwrites
     * it.
     */
    private static PendingIntent pi;
    /**
     * Type codes for registerAlarmManager; any other value still adjusts the calendar but
     * schedules nothing.
     */
    private static final int REPEATALARMTYPE = 17;
    private static final int ONCEALARMTYPE = 18;
    private static Calendar calendar = Calendar.getInstance();

    /**
     * 取得AlarmManager 事件
     *
     * @param mContext
     * @return
     */
    public static AlarmManager getAlarmManagerInstance(Context mContext) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    /**
     * 添加一个每天重复提醒的事件
     *
     * @param mContext
     * @param calendar
     * @param remark
     */
    public static void addAlarmEvent(Context mContext, Calendar calendar, String remark) {
        registerAlarmManager(mContext, calendar, remark, REPEATALARMTYPE);
    }

    /**
     * 添加一次性提醒事件
     * @param mContext
     * @param calendar
     * @param remark
     */
    public static void addOnceAlarmEvent(Context mContext, Calendar calendar, String remark) {
        registerAlarmManager(mContext, calendar, remark, ONCEALARMTYPE);
    }

    /**
     * Mutates the caller's Calendar, so after the call it holds the adjusted trigger time that
     * callers can save for cancelling.
     */
    public static void registerAlarmManager(Context mContext, Calendar calendar, String remark, int alarmType) {
        Calendar curCalendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 如果当前时间已过设定的提醒时间，重复提醒顺延一天，一次性提醒顺延一年
        if (curCalendar.getTimeInMillis() > calendar.getTimeInMillis()) {
            if (alarmType == REPEATALARMTYPE) {
                // Calendar is lenient by default, so day 365 or 366 plus one rolls into January 1
                // of the next year.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            } else {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            }
        }
        // The request code is the low 32 bits of the (shifted) time that callers save, so
        // cancelAlarmEvent is passed that time. With flags 0, the same minute reuses the existing
        // PendingIntent, which keeps its first extras.
        int id = (int) calendar.getTimeInMillis();
        Intent intent = new Intent(mContext, AlarmClockReceiver.class);
        intent.putExtra("Calendar", calendar.getTimeInMillis());
        intent.putExtra("Remark", remark);
        pi = PendingIntent.getBroadcast(mContext, id, intent, 0);
        pi.getIntentSender();
        if (alarmType == REPEATALARMTYPE) {
            // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm then repeats every
            // 24 hours from the first trigger.
            getAlarmManagerInstance(mContext).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        } else if (alarmType == ONCEALARMTYPE) {
            getAlarmManagerInstance(mContext).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
    }

    /**
     * 取消预约提醒
     *
     * @param mContext
     */
    public static void cancelAlarmEvent(Context mContext, long alarmId) {
        // Intent matching ignores extras, so this bare intent matches the scheduled one when
        // alarmId is the same trigger time and its cast gives the same request code.
        getAlarmManagerInstance(mContext).cancel(PendingIntent.getBroadcast(mContext, (int) alarmId, new Intent(mContext, AlarmClockReceiver.class), 0));
    }

    /**
     * 取消提醒事件
     *
     * @param mContext
     * @param eventJson
     * @param alarmRemindId
     */
    public static void cancelAlarmAction(Context mContext, String eventJson, String alarmRemindId) {
        // The transaction is opened first so that cancelling and deleting run under one try, and
        // any failure is rolled back in finally.
        Realm realm = FZZSPApplication.getInstance().getSystemRealm();
        realm.beginTransaction();
        try {
            JSONObject event = JSONUtil.getJSONObject(eventJson);
            // A null or empty JSON skips cancelling but still deletes the entity.
            if (event != null && event.length() > 0) {
                Iterator<String> entityValueIterator = event.keys();
                while (entityValueIterator.hasNext()) {
                    // The values, not the keys, are the trigger times; a non-numeric value throws,
                    // which skips the remaining alarms and the deletion.
                    long eventId = event.getLong(entityValueIterator.next());
                    cancelAlarmEvent(mContext, eventId);
                }
            }
            AlarmRemindEntity alarmRemindEntity = realm.where(AlarmRemindEntity.class).equalTo("id", alarmRemindId).findFirst();
            // When no entity has this id, findFirst returns null and the exception leads to
            // rollback; alarms already cancelled stay cancelled, since AlarmManager is outside the
            // transaction.
            alarmRemindEntity.removeFromRealm();
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After a successful commit the realm is no longer in a transaction, so this rollback
            // runs only after a failure.
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (realm != null) {
                realm.close();
            }
        }
    }
}
