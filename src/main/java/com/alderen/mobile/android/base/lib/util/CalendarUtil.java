/*
 * Stores and reads reminders in the device calendar through the Android calendar content provider.
 * A static initializer fills three URI strings for calendars, events and reminders, and most
 * methods below parse those strings on each call. Adding an event first resolves a calendar id, by
 * account type or by account name, and creates a local calendar with initCalendars when nothing
 * matches. It then inserts the event row, takes the new event id from the returned URI and inserts
 * one alert reminder that points at it. The three ids come back as a JSON string, and the delete,
 * query and update methods take those ids back.
 */
package com.alderen.mobile.android.base.lib.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过本地日历实现事件与提醒
 */
public class CalendarUtil {

    /**
     * String forms of the calendars, events and reminders URIs, set once by initCalendarURI when
     * the class loads and parsed with Uri.parse wherever they are used.
     */
    private static String calanderURL;
    private static String calanderEventURL;
    private static String calanderRemiderURL;

    static {
        // Runs when the class loads, before any static method, so the three URI fields are never
        // null when a query or insert parses them.
        CalendarUtil.initCalendarURI();
    }

    /**
     * 检测系统是否支持日历。
     * 
     * @param context
     * @return 返回真，支持；返回假，不支持。
     */
    public static boolean  checkCalendarSupport(Context context) {
        // getCalendarId may insert a new local calendar as a side effect when no calendar matches,
        // so this check can change the device's calendars; any positive id counts as support, and
        // -1 means the lookup found nothing even after that attempt.
        long id = CalendarUtil.getCalendarId(context);
        if (id > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 在已定义的日历中添加事件。
     * 
     * @param context 当前上下文
     * @param args
     *            事件的属性值，其中 minutes 为提醒间隔。时间的类型为毫秒数，可用 {@link Utils 时间工具}实现转换。
     * @return 如果添加成功返回含 calendarId、eventId、reminderId 的 JSON 字符串，否则返回 null
     */
    public static String addEvent(Context context, ContentValues args) {
        // The caller's ContentValues is changed in place: CALENDAR_ID is added and MINUTES removed
        // for the event insert, then it is cleared and refilled with the reminder columns, so
        // after the call it holds EVENT_ID, MINUTES and METHOD rather than the event fields.
        try {
            // 返回信息
            String lastContactId = null;
            // 当参数为空，直接返回错误
            if (null == args) {
                return lastContactId;
            }
            try {
                // A calendar id of -1 leaves lastContactId null, so the method returns null
                // without inserting anything.
                long calendarId = CalendarUtil.getCalendarId(context);
                if (-1 == calendarId) {

                } else {
                    // MINUTES is read before the event insert and removed from args because it
                    // belongs to the Reminders table, not the Events table; it is put back after
                    // the clear for the reminder insert.
                    String minutes = args.getAsString(Reminders.MINUTES);
                    args.put(Events.CALENDAR_ID, calendarId);
                    args.remove(Reminders.MINUTES);

                    // Unlike the other add methods, this one inserts through Events.CONTENT_URI
                    // directly instead of the calanderEventURL field.
                    Uri eventUri = context.getContentResolver().insert(Events.CONTENT_URI, args);
                    // The provider returns the new row's URI, whose last path segment is the row
                    // id; for example, a URI ending in /events/42 gives eventId 42. A null URI or
                    // a non-numeric segment throws here and is caught below, so the method returns
                    // null even though the event row may already exist.
                    long eventId = Long.valueOf(eventUri.getLastPathSegment());
                    args.clear();
                    args.put(Reminders.EVENT_ID, eventId);
                    args.put(Reminders.MINUTES, minutes);
                    args.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                    //添加提醒
                    Uri reminderUri = context.getContentResolver().insert(Reminders.CONTENT_URI, args);
                    long reminderId = Long.valueOf(reminderUri.getLastPathSegment());

                    // The result has the form {"calendarId":3,"eventId":42,"reminderId":7}, and
                    // those are the ids deleteEvent, queryEvent and queryReminder expect.
                    try {
                        JSONObject results = new JSONObject();
                        results.put("calendarId", calendarId);
                        results.put("eventId", eventId);
                        results.put("reminderId", reminderId);
                        lastContactId = results.toString();
                    } catch (Exception ex) {
                    }
                }

            } catch (Exception e) {
                // Any provider or parsing failure is only logged, and lastContactId stays null, so
                // callers must treat null as failure.
                Log.i("error", e.toString());
                e.printStackTrace();
            }
            return lastContactId;

        } finally {
        }

    }

    /**
     * 在指定账户的日历中添加事件，其中 minutes 为提醒间隔（缺省为10分钟）。
     * 
     * @param context
     *            当前上下文
     * @param account
     *            日历账户名
     * @param args
     *            事件的属性值。其中时间的类型为毫秒数，可用 {@link Utils 时间工具}实现转换。
     * @return 如果添加成功返回含 calendarId、eventId、reminderId 的 JSON 字符串，否则返回 null
     */
    public static String addEvent(Context context, String account, ContentValues args) {
        // 返回信息
        String lastContactId = null;
        // 当参数为空，直接返回错误
        if (null == args) {
            return lastContactId;
        }
        try {
            // The calendar is searched by account name here, with the fallback chain in
            // getCalendarId(Context, String).
            long calendarId = CalendarUtil.getCalendarId(context, account);
            if (-1 == calendarId) {

            } else {
                // MINUTES is read as an Integer so it can be tested for null; an absent or
                // unparseable value gives the ten-minute default set below.
                Integer minutes = args.getAsInteger(Reminders.MINUTES);
                args.put(Events.CALENDAR_ID, calendarId);
                args.remove(Reminders.MINUTES);

                // The event row is inserted before the reminder because the reminder needs the
                // event id that this insert returns.
                Uri eventUri = context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderEventURL), args);
                long eventId = Long.valueOf(eventUri.getLastPathSegment());
                args.clear();
                args.put(Reminders.EVENT_ID, eventId);
                // 未给提醒间隔时默认提前10分钟
                args.put(Reminders.MINUTES, minutes != null ? minutes : 10);
                args.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                //添加提醒
                Uri reminderUri = context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderRemiderURL), args);
                long reminderId = Long.valueOf(reminderUri.getLastPathSegment());

                try {
                    JSONObject results = new JSONObject();
                    results.put("calendarId", calendarId);
                    results.put("eventId", eventId);
                    results.put("reminderId", reminderId);
                    lastContactId = results.toString();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            Log.i("error", e.toString());
            e.printStackTrace();
        }
        return lastContactId;
    }

    /**
     * 在已定义的日历中添加事件。
     * 
     * @param context
     *            当前上下文
     * @param detail
     *            含标题、内容、开始时间、提醒间隔等参数。其中时间的类型为毫秒数，可用 {@link Utils 时间工具}实现转换。
     * @return 如果添加成功返回含 calendarId、eventId、reminderId 的 JSON 字符串，否则返回 null
     */
    public static String addEvent(Context context, JSONObject detail) {
        // 返回信息
        String lastContactId = null;
        // 当参数为空，直接返回错误
        if (null == detail) {
            return lastContactId;
        }

        try {
            long calendarId = CalendarUtil.getCalendarId(context);
            if (-1 == calendarId) {

            } else {
                // Only the keys present in detail become event columns; a missing dtstart, title
                // or other key is simply left out of the insert rather than reported.
                ContentValues tmpData = new ContentValues();

                // dtEnd starts at -1 and keeps that value when detail has no dtend, and that -1 is
                // what gets passed to toOtherActivity below.
                long dtStart, dtEnd = -1;

                if (detail.has("dtstart")) {
                    // Times are epoch milliseconds; the value is turned into text and back into a
                    // long, so a JSON number and a numeric string both work, while a non-numeric
                    // string throws NumberFormatException, which is caught and leaves the result
                    // null.
                    dtStart = Long.valueOf(JSONUtil.getJSONObjectValue(detail, "dtstart").toString());
                    Utils.getDateFmtFromTime(dtStart);
                    tmpData.put(Events.DTSTART, dtStart);
                }

                if (detail.has("dtend")) {
                    dtEnd = Long.valueOf(JSONUtil.getJSONObjectValue(detail, "dtend").toString());
                    Utils.getDateFormate(dtEnd);
                    tmpData.put(Events.DTEND, dtEnd);
                }

                if (detail.has("rrule")) {
                    tmpData.put(Events.RRULE, JSONUtil.getJSONObjectValue(detail, "rrule").toString());
                }
                if (detail.has("duration")) {
                    tmpData.put(Events.DURATION, JSONUtil.getJSONObjectValue(detail, "duration").toString());
                }
                // Both start and end time zones are set to the device's default zone ID, so the
                // millisecond times are read in local time.
                tmpData.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                tmpData.put(Events.EVENT_END_TIMEZONE, TimeZone.getDefault().getID());

                if (detail.has("title")) {
                    tmpData.put(Events.TITLE, JSONUtil.getJSONObjectValue(detail, "title").toString());
                }

                // Ties the event to the calendar resolved above; without it the event row would
                // not belong to any calendar.
                tmpData.put(Events.CALENDAR_ID, calendarId);

                if (detail.has("description")) {
                    tmpData.put(Events.DESCRIPTION, JSONUtil.getJSONObjectValue(detail, "description").toString());
                }

                //添加事件
                Uri eventUri = context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderEventURL), tmpData);
                //事件Id，用来指定提醒关联的日历事件
                long eventId = Long.valueOf(eventUri.getLastPathSegment());
                tmpData.clear();
                tmpData.put(Reminders.EVENT_ID, eventId);
                // minutes is stored as text when present; without it the reminder row is inserted
                // with no MINUTES value.
                if (detail.has("minutes")) {
                    tmpData.put(Reminders.MINUTES, JSONUtil.getJSONObjectValue(detail, "minutes").toString());
                }
                // Each reminder created here uses the alert method, that is, a notification on the
                // device.
                tmpData.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                Uri reminderUri = context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderRemiderURL), tmpData);
                long reminderId = Long.valueOf(reminderUri.getLastPathSegment());
                // A reminder id of zero or less leaves the result null even though the event and
                // reminder rows were already inserted, so the caller gets no ids with which to
                // delete them.
                if (reminderId > 0) {
                    if (detail.has("needStartApplication")) {
                        // Boolean.valueOf on the text is true only for "true" in any letter case;
                        // any other text, including "1", counts as false.
                        boolean needStartApplication = Boolean.valueOf(JSONUtil.getJSONObjectValue(detail, "needStartApplication").toString());
                        if (needStartApplication) {
                            //需要启动相应应用
                            FZZSApplication.getInstance().toOtherActivity(context, Constants.TO_REMIND_TO_SPLASH_ACTIVITY, dtEnd);
                        }
                    }

                    try {
                        JSONObject results = new JSONObject();
                        results.put("calendarId", calendarId);
                        results.put("eventId", eventId);
                        results.put("reminderId", reminderId);
                        lastContactId = results.toString();
                    } catch (Exception ex) {
                    }
                }

            }
        } catch (Exception e) {
            Log.i("error", e.toString());
            e.printStackTrace();
        }

        return lastContactId;
    }

    /**
     * 在指定账户的日历中添加事件。
     * 
     * @param context
     *            当前上下文
     * @param account
     *            日历账户名
     * @param detail
     *            含标题、内容、开始时间、提醒间隔等参数。其中时间的类型为毫秒数，可用 {@link Utils 时间工具}实现转换。
     * @return 如果添加成功返回含 calendarId、eventId、reminderId 的 JSON 字符串，否则返回 null
     */
    public static String addEvent(Context context, String account, JSONObject detail) {
        // 返回信息
        String lastContactId = null;
        // 当参数为空，直接返回错误
        if (null == detail) {
            return lastContactId;
        }

        try {
            // The calendar is looked up by account name first; the rest of this method builds the
            // event and reminder in the same way as addEvent(Context, JSONObject).
            long calendarId = CalendarUtil.getCalendarId(context, account);
            if (-1 == calendarId) {

            } else {
                ContentValues tmpData = new ContentValues();

                // When detail has no dtend, dtEnd keeps -1, and that value is what toOtherActivity
                // receives when needStartApplication is true.
                long dtStart, dtEnd = -1;

                if (detail.has("dtstart")) {
                    dtStart = Long.valueOf(JSONUtil.getJSONObjectValue(detail, "dtstart").toString());
                    Utils.getDateFmtFromTime(dtStart);
                    tmpData.put(Events.DTSTART, dtStart);
                }

                if (detail.has("dtend")) {
                    dtEnd = Long.valueOf(JSONUtil.getJSONObjectValue(detail, "dtend").toString());
                    Utils.getDateFormate(dtEnd);
                    tmpData.put(Events.DTEND, dtEnd);
                }

                if (detail.has("rrule")) {
                    tmpData.put(Events.RRULE, JSONUtil.getJSONObjectValue(detail, "rrule").toString());
                }
                if (detail.has("duration")) {
                    tmpData.put(Events.DURATION, JSONUtil.getJSONObjectValue(detail, "duration").toString());
                }
                tmpData.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                tmpData.put(Events.EVENT_END_TIMEZONE, TimeZone.getDefault().getID());

                if (detail.has("title")) {
                    tmpData.put(Events.TITLE, JSONUtil.getJSONObjectValue(detail, "title").toString());
                }

                tmpData.put(Events.CALENDAR_ID, calendarId);

                if (detail.has("description")) {
                    tmpData.put(Events.DESCRIPTION, JSONUtil.getJSONObjectValue(detail, "description").toString());
                }

                //添加事件
                Uri eventUri = context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderEventURL), tmpData);
                //事件Id，用来指定提醒关联的日历事件
                long eventId = Long.valueOf(eventUri.getLastPathSegment());
                tmpData.clear();
                tmpData.put(Reminders.EVENT_ID, eventId);
                // As in the account-free variant, minutes is stored as the string form of the JSON
                // value and is left out entirely when the key is absent.
                if (detail.has("minutes")) {
                    tmpData.put(Reminders.MINUTES, JSONUtil.getJSONObjectValue(detail, "minutes").toString());
                }

                tmpData.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                Uri reminderUri = context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderRemiderURL), tmpData);
                long reminderId = Long.valueOf(reminderUri.getLastPathSegment());
                // The JSON result is built only when the reminder insert returns a positive id;
                // otherwise null is returned while both rows remain.
                if (reminderId > 0) {
                    if (detail.has("needStartApplication")) {
                        boolean needStartApplication = Boolean.valueOf(JSONUtil.getJSONObjectValue(detail, "needStartApplication").toString());
                        if (needStartApplication) {
                            //需要启动相应应用
                            FZZSApplication.getInstance().toOtherActivity(context, Constants.TO_REMIND_TO_SPLASH_ACTIVITY, dtEnd);
                        }
                    }

                    try {
                        JSONObject results = new JSONObject();
                        results.put("calendarId", calendarId);
                        results.put("eventId", eventId);
                        results.put("reminderId", reminderId);
                        lastContactId = results.toString();
                    } catch (Exception ex) {
                    }
                }

            }
        } catch (Exception e) {
            Log.i("error", e.toString());
            e.printStackTrace();
        }

        return lastContactId;
    }

    /**
     * 获取日历Id
     * 
     * @return 日历Id
     */
    @SuppressWarnings("deprecation")
    public static long getCalendarId(Context context) {
        // Tries three account types in a fixed order, LOCAL, then com.google, then
        // com.android.exchange, and returns the _id of the first row the first matching query
        // gives; no sort order is given, so which calendar wins among several of one type is up to
        // the provider.
        String calendarURL = CalendarUtil.calanderURL;
        String[] projection = new String[] { "_id" };

        String selection = Calendars.ACCOUNT_TYPE + " = ? ";
        String[] selectionArgs2 = new String[] { "LOCAL" };
        Cursor calendarCursor = context.getContentResolver().query(Uri.parse(calendarURL), projection, selection, selectionArgs2, null);
        // Only the first query checks for a null cursor; a null result there means the provider
        // could not be queried, and -1 is returned.
        if (calendarCursor == null) {
            return -1;
        }
        if (calendarCursor.moveToFirst()) {
            long calID = calendarCursor.getLong(0);
            calendarCursor.close();
            return calID;
        } else {
            calendarCursor.close();
            selection = Calendars.ACCOUNT_TYPE + " = ? ";
            String[] selectionArgs = new String[] { "com.google" };
            Cursor cursor = context.getContentResolver().query(Uri.parse(calendarURL), projection, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                long calID = cursor.getLong(0);
                cursor.close();
                return calID;
            } else {
                cursor.close();
                selection = Calendars.ACCOUNT_TYPE + " = ? ";
                String[] sels = new String[] { "com.android.exchange" };
                cursor = context.getContentResolver().query(Uri.parse(calendarURL), projection, selection, sels, null);
                if (cursor.moveToFirst()) {
                    long calID = cursor.getLong(0);
                    cursor.close();
                    return calID;
                } else {
                    cursor.close();
                    // No calendar of any of the three account types exists, so one is created and
                    // looked up once more through the LOCAL type that initCalendars registers. If
                    // it is still not found, -1 is returned.
                    CalendarUtil.initCalendars(context);
                    cursor = context.getContentResolver().query(Uri.parse(calendarURL), projection, selection, selectionArgs2, null);
                    long calID = -1;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            calID = cursor.getLong(0);
                        }
                        cursor.close();
                    }
                    return calID;
                }

            }
        }

    }

    /**
     * 获取日历Id
     * 
     * @return 日历Id
     */
    @SuppressWarnings("deprecation")
    public static long getCalendarId(Context context, String account1) {
        // Looks calendars up by ACCOUNT_NAME rather than type: first the given account name, then
        // the fixed account name that initCalendars writes, then a second fixed name, returning
        // the _id of the first row of the first query that has one.
        String calendarURL = CalendarUtil.calanderURL;
        String[] projection = new String[] { "_id" };

        String selection = Calendars.ACCOUNT_NAME + " = ? ";
        String[] selectionArgs2 = new String[] { account1 };
        Cursor calendarCursor = context.getContentResolver().query(Uri.parse(calendarURL), projection, selection, selectionArgs2, null);
        if (calendarCursor.moveToFirst()) {
            long calID = calendarCursor.getLong(0);
            if (calendarCursor != null && !calendarCursor.isClosed()) {
                calendarCursor.close();
            }
            return calID;
        } else {
            selection = Calendars.ACCOUNT_NAME + " = ? ";
            String[] selectionArgs = new String[] { "calendar.owner@example.com" };
            calendarCursor.close();
            calendarCursor = context.getContentResolver().query(Uri.parse(calendarURL), projection, selection, selectionArgs,
                    null);
            if (calendarCursor.moveToFirst()) {
                long calID = calendarCursor.getLong(0);
                if (calendarCursor != null && !calendarCursor.isClosed()) {
                    calendarCursor.close();
                }
                return calID;
            } else {
                selection = Calendars.ACCOUNT_NAME + " = ? ";
                String[] sels = new String[] { "calendarowner" };
                calendarCursor.close();
                calendarCursor = context.getContentResolver().query(Uri.parse(calendarURL), projection, selection, sels, null);
                if (calendarCursor.moveToFirst()) {
                    long calID = calendarCursor.getLong(0);
                    if (calendarCursor != null && !calendarCursor.isClosed()) {
                        calendarCursor.close();
                    }
                    return calID;
                } else {
                    // When no name matches, a local calendar is inserted first and the id then
                    // comes from the type-based search, so this path can add a calendar even if a
                    // calendar of one of the three searched types already exists.
                    CalendarUtil.initCalendars(context);
                    long calID = CalendarUtil.getCalendarId(context);
                    if (calendarCursor != null && !calendarCursor.isClosed()) {
                        calendarCursor.close();
                    }
                    return calID;
                }

            }
        }
    }

    /**
     * 删除之前的提醒和事件
     * 
     * @param reminderId
     * @param eventId
     * @return 如果删除成功返回真，否则返回假
     */
    public static boolean deleteEvent(Context context, long reminderId, long eventId) {
        // rowNum keeps -1 unless a delete actually runs, so an exception from either delete or two
        // non-positive ids makes the method return false.
        boolean result = true;
        int rowNum = -1;
        try {
            // Each positive id has its row deleted; with an event id the result is that of the
            // event delete. Both ids <= 0 returns false.
            if (reminderId > 0) {
                String where = Reminders._ID + " = ? ";
                String[] selectionArgs2 = new String[] { String.valueOf(reminderId) };
                // For example, reminderId 7 with eventId 0 deletes only the reminder and returns
                // that delete's result; with eventId 42 as well, the event delete overwrites
                // rowNum, so a failed reminder delete is hidden by a successful event delete.
                rowNum = context.getContentResolver().delete(Uri.parse(CalendarUtil.calanderRemiderURL), where, selectionArgs2);
            }
            if (eventId > 0) {
                String where = Events._ID + " = ? ";
                String[] selectionArgs2 = new String[] { String.valueOf(eventId) };
                rowNum = context.getContentResolver().delete(Uri.parse(CalendarUtil.calanderEventURL), where, selectionArgs2);
            }
        } catch (Exception e) {

        }

        if (rowNum <= 0) {
            result = false;
        }
        return result;
    }

    /**
     * 删除之前创建的日历事件
     * 
     * @param eventId
     *            事件的Id
     * @return 如果删除成功返回真，否则返回假
     */
    public static boolean deleteEvent(Context context, long eventId) {
        // Only a positive eventId does anything; zero or a negative id returns false without
        // touching the provider.
        boolean result = true;
        int rowNum = -1;
        if (eventId > 0) {

            try {
                // Every reminder linked to the event is deleted before the event itself; the
                // result of that step is ignored, so an event without reminders is still deleted
                // and reported by the event delete alone.
                deleteReminder(context, eventId);

                String where = Events._ID + " = ? ";
                String[] selectionArgs2 = new String[] { String.valueOf(eventId) };
                rowNum = context.getContentResolver().delete(Uri.parse(CalendarUtil.calanderEventURL), where, selectionArgs2);
            } catch (Exception e) {

            }

        }

        if (rowNum <= 0) {
            result = false;
        }
        return result;
    }

    /**
     * 删除之前创建的提醒
     * 
     * @param eventId
     *            事件的Id
     * @return 如果删除成功返回真，否则返回假
     */
    public static boolean deleteReminder(Context context, long eventId) {
        // Deletes by EVENT_ID rather than reminder _id, so every reminder of the event goes, and
        // true means at least one row was removed.
        boolean result = true;
        int rowNum = -1;
        if (eventId > 0) {
            String where = Reminders.EVENT_ID + " = ? ";
            try {
                String[] selectionArgs2 = new String[] { String.valueOf(eventId) };
                rowNum = context.getContentResolver().delete(Uri.parse(CalendarUtil.calanderRemiderURL), where, selectionArgs2);
            } catch (Exception e) {

            }
        }

        if (rowNum <= 0) {
            result = false;
        }
        return result;
    }

    /**
     * 查询事件
     * 
     * @param eventID
     *            事件的Id
     * @return
     */
    public static JSONObject queryEvent(Context context, long eventID) {
        // The keys are the provider's column names, such as _id, title and dtstart, not the keys
        // addEvent reads; an unknown id or any error gives an empty object rather than null.
        JSONObject obj = new JSONObject();
        try {
            String[] selectionArgs = new String[] { String.valueOf(eventID) };
            Cursor event = context.getContentResolver().query(Uri.parse(CalendarUtil.calanderEventURL), null, Events._ID + " = ? ", selectionArgs, null);

            if ((event != null) && event.moveToFirst()) {
                // getColumnIndexOrThrow throws if a column is absent from the cursor; the
                // exception is caught below, and the object may then hold only the fields read
                // before it.
                obj.put(Events._ID, event.getInt(event.getColumnIndexOrThrow(Events._ID)));
                obj.put(Events.TITLE, event.getString(event.getColumnIndexOrThrow(Events.TITLE)));
                obj.put(Events.DTSTART, event.getLong(event.getColumnIndexOrThrow(Events.DTSTART)));
                obj.put(Events.DTEND, event.getLong(event.getColumnIndexOrThrow(Events.DTEND)));
                obj.put(Events.DESCRIPTION, event.getString(event.getColumnIndexOrThrow(Events.DESCRIPTION)));
                obj.put(Events.CALENDAR_ID, event.getInt(event.getColumnIndexOrThrow(Events.CALENDAR_ID)));
                obj.put(Events.RRULE, event.getString(event.getColumnIndexOrThrow(Events.RRULE)));
            }
            if (event != null) {
                event.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * 查询事件
     * 
     * @param context
     * @param calendarId 日历Id
     * @return
     */
    public static JSONArray queryEventByCalendarId(Context context, long calendarId) {
        // Each event row of the calendar becomes one JSON object in provider order, and no match
        // or any error gives an empty array.
        JSONArray arrays = new JSONArray();
        try {

            String[] selectionArgs = new String[] { String.valueOf(calendarId) };
            Cursor event = context.getContentResolver().query(Uri.parse(CalendarUtil.calanderEventURL), null, Events.CALENDAR_ID + " = ? ", selectionArgs, null);

            if ((event != null) && event.moveToFirst()) {
                do {
                    JSONObject obj = new JSONObject();
                    obj.put(Events._ID, event.getInt(event.getColumnIndexOrThrow(Events._ID)));
                    obj.put(Events.TITLE, event.getString(event.getColumnIndexOrThrow(Events.TITLE)));
                    obj.put(Events.DTSTART, event.getLong(event.getColumnIndexOrThrow(Events.DTSTART)));
                    obj.put(Events.DTEND, event.getLong(event.getColumnIndexOrThrow(Events.DTEND)));
                    obj.put(Events.DESCRIPTION, event.getString(event.getColumnIndexOrThrow(Events.DESCRIPTION)));
                    obj.put(Events.CALENDAR_ID, event.getInt(event.getColumnIndexOrThrow(Events.CALENDAR_ID)));
                    obj.put(Events.RRULE, event.getInt(event.getColumnIndexOrThrow(Events.RRULE)));
                    arrays.put(obj);
                } while (event.moveToNext());
            }
            if (event != null) {
                event.close();
            }

        } catch (Exception e) {

        }

        return arrays;
    }

    /**
     * 查询提醒
     * 
     * @param reminderID
     *            提醒Id
     * @return
     */
    public static JSONObject queryReminder(Context context, long reminderID) {
        // Returns one reminder's _id, event id, minutes and method keyed by column name, or an
        // empty object when no row matches or reading fails.
        JSONObject obj = new JSONObject();
        try {
            String[] selectionArgs = new String[] { String.valueOf(reminderID) };
            Cursor reminder = context.getContentResolver().query(Uri.parse(CalendarUtil.calanderRemiderURL), null, Reminders._ID + " = ? ", selectionArgs, null);

            if ((reminder != null) && reminder.moveToFirst()) {
                obj.put(Reminders._ID, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders._ID)));
                obj.put(Reminders.EVENT_ID, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders.EVENT_ID)));
                obj.put(Reminders.MINUTES, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders.MINUTES)));
                obj.put(Reminders.METHOD, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders.METHOD)));
            }
            if (reminder != null) {
                reminder.close();
            }

        } catch (Exception e) {

        }

        return obj;
    }

    /**
     * 查询提醒
     * 
     * @param eventID
     *            事件Id
     * @return
     */
    public static JSONArray queryReminderByEventId(Context context, long eventID) {
        // Lists every reminder of one event, such as the one addEvent created, each with the same
        // four fields as queryReminder.
        JSONArray arrays = new JSONArray();
        try {
            String[] selectionArgs = new String[] { String.valueOf(eventID) };
            Cursor reminder = context.getContentResolver().query(Uri.parse(CalendarUtil.calanderRemiderURL), null, Reminders.EVENT_ID + " = ? ", selectionArgs, null);

            if ((reminder != null) && reminder.moveToFirst()) {
                do {
                    JSONObject obj = new JSONObject();
                    obj.put(Reminders._ID, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders._ID)));
                    obj.put(Reminders.EVENT_ID, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders.EVENT_ID)));
                    obj.put(Reminders.MINUTES, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders.MINUTES)));
                    obj.put(Reminders.METHOD, reminder.getInt(reminder.getColumnIndexOrThrow(Reminders.METHOD)));
                    arrays.put(obj);
                } while (reminder.moveToNext());
            }
            if (reminder != null) {
                reminder.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrays;
    }

    /**
     * 更新事件
     * 
     * @param context
     *            当前上下文
     * @param detail
     *            指定事件Id，并设置需要更新的属性和值
     * @return 如果更新成功返回真，否则返回假
     */
    public static boolean updateEvent(Context context, JSONObject detail) {
        // detail must carry _id, title, dtstart, dtend and description, since all four event
        // columns are always overwritten; a failure while reading or parsing them is caught and
        // returns false.
        boolean result = true;
        int rowNum = -1;
        try {
            String where = Events._ID + " = ? ";
            String[] selectionArgs = new String[] { String.valueOf(JSONUtil.getJSONObjectValue(detail, "_id")) };
            ContentValues cv = new ContentValues();
            cv.put(Events.TITLE, JSONUtil.getJSONObjectValue(detail, "title").toString());
            // dtstart and dtend go through Long.valueOf, so a non-numeric value throws and no
            // update runs.
            cv.put(Events.DTSTART, Long.valueOf(JSONUtil.getJSONObjectValue(detail, "dtstart").toString()));
            cv.put(Events.DTEND, Long.valueOf(JSONUtil.getJSONObjectValue(detail, "dtend").toString()));
            cv.put(Events.DESCRIPTION, JSONUtil.getJSONObjectValue(detail, "description").toString());
            rowNum = context.getContentResolver().update(Uri.parse(CalendarUtil.calanderEventURL), cv, where, selectionArgs);
        } catch (Exception e) {

        }

        if (rowNum <= 0) {
            result = false;
        }
        return result;
    }

    /**
     * 更新提醒
     * 
     * @param context
     *            当前上下文
     * @param detail
     *            指定提醒Id，并设置需要更新的属性和值
     * @return 如果更新成功返回真，否则返回假
     */
    public static boolean updateReminder(Context context, JSONObject detail) {
        // Reminder update needs _id, minutes, method and event_id in detail; all three values must
        // parse as integers, or the update is skipped and false returned.
        boolean result = true;
        int rowNum = -1;
        try {
            String where = Reminders._ID + " = ? ";
            String[] selectionArgs = new String[] { String.valueOf(JSONUtil.getJSONObjectValue(detail, "_id")) };
            ContentValues cv = new ContentValues();
            cv.put(Reminders.MINUTES, Integer.valueOf(JSONUtil.getJSONObjectValue(detail, "minutes").toString()));
            cv.put(Reminders.METHOD, Integer.valueOf(JSONUtil.getJSONObjectValue(detail, "method").toString()));
            // event_id is written back too, so passing a different id moves the reminder to
            // another event.
            cv.put(Reminders.EVENT_ID, Integer.valueOf(JSONUtil.getJSONObjectValue(detail, "event_id").toString()));
            rowNum = context.getContentResolver().update(Uri.parse(CalendarUtil.calanderRemiderURL), cv, where, selectionArgs);
        } catch (Exception e) {

        }

        if (rowNum <= 0) {
            result = false;
        }
        return result;
    }

    /**
     * 根据Android版本初始化URI
     */
    @SuppressLint("NewApi")
    public static void initCalendarURI() {
        try {
            if (Build.VERSION.SDK_INT >= 14) {
                CalendarUtil.calanderURL = Calendars.CONTENT_URI.toString();
                CalendarUtil.calanderEventURL = Events.CONTENT_URI.toString();
                CalendarUtil.calanderRemiderURL = Reminders.CONTENT_URI.toString();
            } else {
                CalendarUtil.calanderURL = "content://calendar/calendars";
                CalendarUtil.calanderEventURL = "content://calendar/events";
                CalendarUtil.calanderRemiderURL = "content://calendar/reminders";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one calendar owned by a fixed local account; getCalendarId calls it when no calendar
     * matches and looks the new calendar up again afterwards, so every call adds another row.
     */
    @SuppressLint("NewApi")
    public static void initCalendars(Context context) {

        // 默认时区
        TimeZone timeZone = TimeZone.getDefault();

        ContentValues value = new ContentValues();
        value.put(Calendars.NAME, "fzzs");//必填字段
        value.put(Calendars.ACCOUNT_NAME, "calendar.owner@example.com");//必填字段
        // getCalendarId(Context) looks for this account type in its first query, which is how a
        // calendar created here is found on the retry.
        value.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);//必填字段
        value.put(Calendars.CALENDAR_DISPLAY_NAME, "复诊助手");//日历在列表界面上的显示名称
        value.put(Calendars.VISIBLE, 1);//可见
        // CALENDAR_COLOR is an ARGB int with full alpha in its top byte.
        value.put(Calendars.CALENDAR_COLOR, 0xff738359);
        value.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);//所有者权限
        value.put(Calendars.SYNC_EVENTS, 1);//可同步
        value.put(Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(Calendars.OWNER_ACCOUNT, "calendar.owner@example.com");//账户，用来设置谁可以看到和编辑此日历和事件

        value.put(Calendars.CAN_ORGANIZER_RESPOND, 0);
        // The insert goes through Calendars.CONTENT_URI directly rather than the calanderURL
        // field, because the sync-adapter query parameters are appended to it.
        Uri calendarUri = Calendars.CONTENT_URI;

        //指定账户
        calendarUri = calendarUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar.owner@example.com")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        context.getContentResolver().insert(calendarUri, value);

    }

    /**
     * Returns true when at least one calendar has the given account name; a null cursor or any
     * exception gives false.
     */
    public static boolean hasExistAccount(Context context, String accountName) {
        boolean result = false;
        try {
            String where = Calendars.ACCOUNT_NAME + " = ? ";
            // String.valueOf turns a null accountName into the text "null", so the query then
            // looks for an account with that literal name.
            String[] selectionArgs = new String[] { String.valueOf(accountName) };
            Cursor calendars = context.getContentResolver().query(Uri.parse(calanderURL), null, where, selectionArgs, null);

            if (calendars != null && calendars.getCount() > 0) {
                result = true;
            }

            if (calendars != null && !calendars.isClosed()) {
                calendars.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
