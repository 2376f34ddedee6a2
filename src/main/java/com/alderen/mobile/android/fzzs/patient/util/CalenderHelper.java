/*
 * Converts reminder lists received as JSON strings into reminder entities on a background thread,
 * and writes take-medicine reminders into the device calendar as daily repeating events. The tag
 * given to the constructor picks which parser doInBackground runs on the string passed to execute.
 * The resulting list, or null when the tag matches nothing or parsing throws, goes to the
 * registered TaskFinishedListener on the main thread. addToCalendar works in the opposite
 * direction: it turns one RemindTakeMedicineEntity into one event per daily dose and records each
 * returned event id in the entity's event JSON. The take-medicine parser rebuilds the dose count
 * from that event JSON and the dose times from MedicationCycles, and these are the values
 * addToCalendar reads.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;
import android.os.AsyncTask;

import com.alderen.mobile.android.base.lib.util.CalendarUtil;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindOtherEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindTakeMedicineEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindVisitEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日历帮助类
 *
 */
public class CalenderHelper extends AsyncTask<Object, Integer, Object>{
    /**
     * Used for string resources in addToCalendar and handed to CalendarUtil.addEvent.
     */
    private Context context;
    /**
     * Set only in the constructor; unless it equals one of the REQUEST_ constants, doInBackground
     * parses nothing and returns null.
     */
    private int tag;

    /**
     * Tag values compared in doInBackground. They differ from the RemindType codes the parsers
     * filter on: the visit parser keeps RemindType 2 and the other-reminder parser keeps
     * RemindType 3.
     */
    public static int REQUEST_TAKE_MEDICINE_REMINDER = 1;
    public static int REQUEST_OTHER_REMINDER = 2;
    public static int REQUEST_VISIT_REMINDER = 3;

    /**
     * Lengths of the parsed MedicationCycles array that setTakeMedicineTime tells apart: 2, 4 and
     * 6 integers mean one, two and three hour/minute pairs.
     */
    private final int TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_TWO = 2;

    private final int TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_FOUR = 4;

    private final int TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_SIX = 6;

    /**
     * Optional; when it is null the parsed result is dropped.
     */
    private TaskFinishedListener taskFinishedListener;

    /**
     * back receives the List built by the chosen parser, or null if no parser ran or parsing
     * threw.
     */
    public interface TaskFinishedListener {
        void back(Object object);
    }

    public CalenderHelper(Context context, int tag) {
        this.context = context;
        this.tag = tag;
    }

    public void setTaskFinishedListener(TaskFinishedListener taskFinishedListener) {
        this.taskFinishedListener = taskFinishedListener;
    }

    /**
     * params[0] must be the JSON string. A missing or non-String argument throws, and the catch
     * here turns that into a null result. getRemindOtherEventArr lets its own exceptions escape,
     * so for that tag one bad item makes the whole result null rather than a partial list.
     */
    @Override
    protected Object doInBackground(Object... params) {
        Object obj = null;
        try {
            String json = (String) params[0];
            if (tag == REQUEST_TAKE_MEDICINE_REMINDER) {
                obj = getTakeMedicineEventArr(json);
            } else if (tag == REQUEST_OTHER_REMINDER) {
                obj = getRemindOtherEventArr(json);
            } else if (tag == REQUEST_VISIT_REMINDER) {
                obj = getRemindVisitArr(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Runs on the main thread once doInBackground returns; anything the listener throws is caught
     * and printed here.
     */
    @Override
    protected void onPostExecute(Object obj) {
        try {
            if (taskFinishedListener != null) {
                taskFinishedListener.back(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * 添加提醒到日历
     * 根据用药周期添加提醒到相应的时间
     * 格式为JSON格式
     * dtstart:开始时间
     * dtend:结束时间
     * title:标题
     * rrule:定时格式
     * @param alarmRemindEntity
     */
    public void addToCalendar(RemindTakeMedicineEntity alarmRemindEntity){
        // takeMedicineCycle sets how many events are made. Index i from 0 to 3 reads the first to
        // fourth time pair, so a pair must be set for every index up to takeMedicineCycle;
        // setTakeMedicineTime does this when the entity comes from getTakeMedicineEventArr.
        JSONObject jsonObject;
        // i runs from 0 to takeMedicineCycle inclusive, so a cycle of 2 creates three events and
        // a cycle of 3 (four doses a day) creates four.
        for (int i = 0; i < alarmRemindEntity.getTakeMedicineCycle() + 1; i++) {
            jsonObject = new JSONObject();
            // Each dose has its own try, so a failing insert or a malformed reply skips only that
            // dose and the loop goes on with the next.
            try {
                jsonObject.put("dtstart", alarmRemindEntity.getStartTakeMedicineDate());
                jsonObject.put("minutes",5);//提前5分钟
                jsonObject.put("dtend", alarmRemindEntity.getEndTakeMedicineDate());
                jsonObject.put("title", alarmRemindEntity.getMedicineName());
                // For i above 3 no rrule is put, and that event carries only its start, end, title
                // and description.
                switch (i) {
                    case 0:
                        // UNTIL repeats the rule daily up to the end date. The hour/minute pair
                        // comes from setTakeMedicineTime, e.g. {8,30} gives BYHOUR=8;BYMINUTE=30.
                        jsonObject.put("rrule", String.format("FREQ=DAILY;UNTIL=%s;BYHOUR=%s;BYMINUTE=%s", untilOf(alarmRemindEntity),
                                alarmRemindEntity.getFirstTakeMedicineTime()[0], alarmRemindEntity.getFirstTakeMedicineTime()[1]));
                        break;
                    case 1:
                        jsonObject.put("rrule", String.format("FREQ=DAILY;UNTIL=%s;BYHOUR=%s;BYMINUTE=%s", untilOf(alarmRemindEntity),
                                alarmRemindEntity.getSecondTakeMedicineTime()[0], alarmRemindEntity.getSecondTakeMedicineTime()[1]));
                        break;
                    case 2:
                        jsonObject.put("rrule", String.format("FREQ=DAILY;UNTIL=%s;BYHOUR=%s;BYMINUTE=%s", untilOf(alarmRemindEntity),
                                alarmRemindEntity.getThirdTakeMedicineTime()[0], alarmRemindEntity.getThirdTakeMedicineTime()[1]));
                        break;
                    case 3:
                        jsonObject.put("rrule", String.format("FREQ=DAILY;UNTIL=%s;BYHOUR=%s;BYMINUTE=%s", untilOf(alarmRemindEntity),
                                alarmRemindEntity.getFourTakeMedicineTime()[0], alarmRemindEntity.getFourTakeMedicineTime()[1]));
                        break;
                    default:
                        break;
                }

                // Joins two string resources with the number of doses per day and the amount per
                // dose; a takeMedicineCycle of 2 puts 3 after the first resource.
                jsonObject.put("description", String.format("%s%s%s%s",
                        context.getString(R.string.the_one_day_take_medicine),
                        alarmRemindEntity.getTakeMedicineCycle() + 1,
                        context.getString(R.string.the_amount_of_time),
                        alarmRemindEntity.getNumOfEachTime()));

                jsonObject.put("needStartApplication", false);

                // CalendarUtil.addEvent returns a JSON string with calendarId and eventId; when it
                // returns null nothing is recorded for this dose.
                String json = CalendarUtil.addEvent(context, jsonObject);
                if (json != null) {
                    JSONObject tempObj = JSONUtil.getJSONObject(json);
                    // Each successful insert overwrites calendarId, so the entity keeps the id
                    // from the last dose added.
                    String calendarId = JSONUtil.getJSONObjectValue(tempObj, "calendarId").toString();
                    long eventId = Long.valueOf(JSONUtil.getJSONObjectValue(tempObj, "eventId").toString());
                    alarmRemindEntity.setCalendarId(calendarId);
                    JSONObject jsonObj = null;
                    // Any existing event JSON is merged rather than replaced. Keys are the dose
                    // index as a string, e.g. {"0":id0,"1":id1}, so a second call for the same
                    // entity overwrites those keys. getTakeMedicineEventArr later turns the number
                    // of keys back into takeMedicineCycle.
                    if (alarmRemindEntity.getEventJson() != null) {
                        jsonObj = JSONUtil.getJSONObject(alarmRemindEntity.getEventJson());
                    }
                    if (jsonObj == null) {
                        jsonObj = new JSONObject();
                    }
                    jsonObj.put(String.valueOf(i), eventId);
                    //event json ,设置成String 类型
                    alarmRemindEntity.setEventJson(jsonObj.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Formats the end date as the rrule UNTIL value in the compact yyyyMMddTHHmmssZ form. The zone
     * is set to UTC because the pattern ends in a literal Z; without it, local time would be
     * labelled as UTC and the last occurrence would move by the device offset. Locale.US keeps the
     * digits ASCII whatever the device language.
     */
    private String untilOf(RemindTakeMedicineEntity entity) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(entity.getEndTakeMedicineDate());
    }

    /**
     * Builds AlarmRemindEntity objects, taking the id from the calendarId inside each item's
     * Extra.eventJson and the dose count from the number of keys in that object. An exception
     * outside the eventJson block ends the loop quietly and returns the items parsed so far. When
     * JSONUtil.getJSONArray returns null the list is empty.
     */
    private List<AlarmRemindEntity> getRemindForLocal(String json) {
        List<AlarmRemindEntity> lstAlarmRemindEntity = new ArrayList<AlarmRemindEntity>();
        JSONArray medicineRemindArray = JSONUtil.getJSONArray(json);
        if (medicineRemindArray != null) {
            try {
                if (medicineRemindArray.length() > 0) {
                    for (int i = 0; i < medicineRemindArray.length(); i++) {
                        JSONObject medicineRemindJson = JSONUtil.getJSONObjectByIndex(medicineRemindArray, i);

                        AlarmRemindEntity alarmRemindEntity = new AlarmRemindEntity();
                        alarmRemindEntity.setRemark(JSONUtil.getJSONValue(medicineRemindJson, "MedicineName"));
                        alarmRemindEntity.setMedicationCycleType(Integer.valueOf(JSONUtil.getJSONValue(medicineRemindJson, "MedicationCycleType")));

                        JSONObject extraObj = JSONUtil.getJSONObject(medicineRemindJson,"Extra");
                        alarmRemindEntity.setUrl(JSONUtil.getJSONValue(medicineRemindJson, "Url"));
                        alarmRemindEntity.setMedicationTimes(Integer.valueOf(JSONUtil.getJSONValue(medicineRemindJson, "MedicationTimes")));
                        alarmRemindEntity.setThumbnail(JSONUtil.getJSONValue(medicineRemindJson, "Thumbnail"));
                        alarmRemindEntity.setRemark(JSONUtil.getJSONValue(medicineRemindJson, "Remark"));
                        alarmRemindEntity.setSwitch(Boolean.valueOf(JSONUtil.getJSONValue(medicineRemindJson, "Switch")));

                        // A failure inside this block skips only the fields taken from eventJson;
                        // the item is still added.
                        if (extraObj != null && extraObj.has("eventJson")) {
                            try {
                                JSONObject eventJson = JSONUtil.getJSONObject(extraObj.getString("eventJson"));
                                alarmRemindEntity.setEventJson(eventJson.toString());
                                alarmRemindEntity.setId(eventJson.getString("calendarId"));
                                if (eventJson.length() == 1) {
                                    alarmRemindEntity.setTakeMedicineCycle(0);
                                } else if (eventJson.length() == 2) {
                                    alarmRemindEntity.setTakeMedicineCycle(1);
                                } else if (eventJson.length() == 3) {
                                    alarmRemindEntity.setTakeMedicineCycle(2);
                                }  else if (eventJson.length() == 4) {
                                    alarmRemindEntity.setTakeMedicineCycle(3);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        JSONUtil.getJSONValue(medicineRemindJson, "MedicationCycles");

                        alarmRemindEntity.setMedicationCycles(JSONUtil.getJSONValue(medicineRemindJson, "MedicationCycles"));
                        lstAlarmRemindEntity.add(alarmRemindEntity);
                    }
                }
            } catch (Exception e) {

            }
        }
        return lstAlarmRemindEntity;
    }

    /**
     * Keeps only items whose RemindType is 2 and reads their time, title and the calendar ids
     * stored under Extra. One try covers the whole loop. An item that throws, such as one with a
     * non-numeric RemindType, ends parsing, and the items collected before it are returned.
     */
    public List<RemindVisitEntity> getRemindVisitArr(String json){
        List<RemindVisitEntity> remindVisitEntities = new ArrayList<>();
        JSONArray visitRemindArray = JSONUtil.getJSONArray(json);
        if (visitRemindArray != null) {
            try {
                if (visitRemindArray.length() > 0) {
                    for (int i = 0; i < visitRemindArray.length(); i++) {
                        JSONObject visitRemindObj = JSONUtil.getJSONObjectByIndex(visitRemindArray, i);
                        if (Integer.valueOf(JSONUtil.getJSONValue(visitRemindObj, "RemindType")) == 2) {
                            RemindVisitEntity visitEntity = new RemindVisitEntity();
                            visitEntity.setId(JSONUtil.getJSONValue(visitRemindObj,"Id"));
                            visitEntity.setDateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(visitRemindObj,"RemindDateTime")));
                            visitEntity.setRemindName(JSONUtil.getJSONValue(visitRemindObj,"Title"));
                            JSONObject extraObj = JSONUtil.getJSONObject(visitRemindObj, "Extra");
                            // eventId is set only when Extra has that key; eventJson and
                            // calendarId below are read without this check.
                            if (extraObj != null && extraObj.has("eventId")) {
                                long eventId = Long.valueOf(JSONUtil.getJSONObjectValue(extraObj,"eventId").toString());
                                visitEntity.setEventId(eventId);
                            }
                            visitEntity.setEventJson(JSONUtil.getJSONValue(extraObj,"eventJson"));
                            visitEntity.setCalendarId(JSONUtil.getJSONValue(extraObj, "calendarId"));
                            String.format("%s=?", "id");
                            remindVisitEntities.add(visitEntity);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return remindVisitEntities;
    }

    /**
     * Keeps only items whose RemindType is 3. This parser has no try, so a bad item throws out of
     * the method; when it runs under doInBackground, the whole result then becomes null.
     */
    public List<RemindOtherEntity> getRemindOtherEventArr(String json) {
        List<RemindOtherEntity> remindOtherEntities = new ArrayList<>();
        JSONArray RemindOtherArr = JSONUtil.getJSONArray(json);
        if(RemindOtherArr != null&&RemindOtherArr.length()>0){
            for(int i = 0; i<RemindOtherArr.length();i++){
                JSONObject otherRemindObj = JSONUtil.getJSONObjectByIndex(RemindOtherArr,i);
                if(Integer.valueOf(JSONUtil.getJSONValue(otherRemindObj,"RemindType")) == 3){
                    RemindOtherEntity otherEntity = new RemindOtherEntity();
                    otherEntity.setId(JSONUtil.getJSONValue(otherRemindObj,"Id"));
                    otherEntity.setDateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(otherRemindObj,"RemindDateTime")));
                    otherEntity.setRemindName(JSONUtil.getJSONValue(otherRemindObj,"Title"));
                    JSONObject extraObj = JSONUtil.getJSONObject(otherRemindObj,"Extra");
                    if(extraObj != null && extraObj.has("eventId")){
                        long eventId = Long.valueOf(JSONUtil.getJSONObjectValue(extraObj,"eventId").toString());
                        otherEntity.setEventId(eventId);
                    }
                    String.format("%s=?", "id");
                    remindOtherEntities.add(otherEntity);
                }
            }

        }
        return remindOtherEntities;
    }

    /**
     * Builds one RemindTakeMedicineEntity per array item, with no RemindType filter. Dates pass
     * through Utils.getTimeInMilli, the dose count is rebuilt from Extra.eventJson, and the dose
     * times come from MedicationCycles via setTakeMedicineTime. An exception outside the eventJson
     * block ends the loop and returns the items parsed so far.
     */
    public List<RemindTakeMedicineEntity> getTakeMedicineEventArr(String json) {
        JSONArray medicineRemindArray = JSONUtil.getJSONArray(json);
        List<RemindTakeMedicineEntity> medicineList = new ArrayList<>();
        if (medicineRemindArray != null) {
            try {
                if (medicineRemindArray.length() > 0) {
                    for (int i = 0; i < medicineRemindArray.length(); i++) {
                        JSONObject medicineRemindJson = JSONUtil.getJSONObjectByIndex(medicineRemindArray, i);
                        RemindTakeMedicineEntity takeMedicineEntity = new RemindTakeMedicineEntity();
                        takeMedicineEntity.setId(JSONUtil.getJSONValue(medicineRemindJson,"Id"));
                        takeMedicineEntity.setMedicineName(JSONUtil.getJSONValue(medicineRemindJson,"MedicineName"));
                        takeMedicineEntity.setNumOfEachTime(JSONUtil.getJSONValue(medicineRemindJson,"Dose"));
                        takeMedicineEntity.setEatMedicineType(Integer.valueOf(JSONUtil.getJSONValue(medicineRemindJson,"MedicationCycleType")));

                        takeMedicineEntity.setStartTakeMedicineDate(Utils.getTimeInMilli(JSONUtil.getJSONValue(medicineRemindJson,"StartDate")));
                        takeMedicineEntity.setEndTakeMedicineDate(Utils.getTimeInMilli(JSONUtil.getJSONValue(medicineRemindJson,"EndDate")));
                        JSONObject extraObj = JSONUtil.getJSONObject(medicineRemindJson,"Extra");
                        takeMedicineEntity.setUrl(JSONUtil.getJSONValue(medicineRemindJson, "Url"));
                        takeMedicineEntity.setMedicationTimes(Integer.valueOf(JSONUtil.getJSONValue(medicineRemindJson, "MedicationTimes")));
                        takeMedicineEntity.setThumbnail(JSONUtil.getJSONValue(medicineRemindJson, "Thumbnail"));
                        takeMedicineEntity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(medicineRemindJson, "CreateTime")));
                        takeMedicineEntity.setRemark(JSONUtil.getJSONValue(medicineRemindJson, "Remark"));
                        takeMedicineEntity.setRemindSwitch(Boolean.valueOf(JSONUtil.getJSONValue(medicineRemindJson, "Switch")));
                        //取得extra内的eventJson元素
                        if (extraObj != null && extraObj.has("eventJson")) {
                            try {
                                JSONObject eventJson =JSONUtil.getJSONObject(extraObj.getString("eventJson"));
                                takeMedicineEntity.setEventJson(eventJson.toString());
                                // eventJson holds one key per calendar event written by
                                // addToCalendar, so the key count minus one is the cycle: 1 key
                                // gives 0 and 4 keys give 3. Counts outside 1 to 4 leave
                                // takeMedicineCycle as the entity had it.
                                if (eventJson.length() == 1) {
                                    takeMedicineEntity.setTakeMedicineCycle(0);
                                } else if (eventJson.length() == 2) {
                                    takeMedicineEntity.setTakeMedicineCycle(1);
                                } else if (eventJson.length() == 3) {
                                    takeMedicineEntity.setTakeMedicineCycle(2);
                                }  else if (eventJson.length() == 4) {
                                    takeMedicineEntity.setTakeMedicineCycle(3);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (extraObj != null && extraObj.has("calendarId")) {
                            takeMedicineEntity.setCalendarId(extraObj.getString("calendarId"));
                        }

                        // setTakeMedicineTime needs a non-null value here; if it throws, the outer
                        // catch ends the loop and drops this item and every later one.
                        String cycle =  JSONUtil.getJSONValue(medicineRemindJson,"MedicationCycles");
                        takeMedicineEntity.setMedicationCycles(JSONUtil.getJSONValue(medicineRemindJson, "MedicationCycles"));

                        setTakeMedicineTime(cycle,takeMedicineEntity);

                        String.format("%s=?", "id");
                        medicineList.add(takeMedicineEntity);
                    }
                }
            } catch (Exception e) {

            }
        }
        return medicineList;
    }

    /**
     * Splits the integers parsed from cycle into hour/minute pairs, in order. For example, values
     * 8, 0, 20, 30 give a first pair of {8,0} and a second of {20,30}. Lengths 2, 4 and 6 set one,
     * two and three pairs. Any other length is read as four pairs from indices 0 to 7, so it must
     * hold at least eight values, and cycle must be non-null because its length is read without a
     * check.
     */
    public void setTakeMedicineTime(String cycle,RemindTakeMedicineEntity takeMedicineEntity){
        int[] cycles_intArray = null;
        if (cycle != null) {
            cycles_intArray = Utils.StrToIntArray(cycle);
        }
        if (cycles_intArray.length == TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_TWO) {

            int[] firstTime = new int[] {cycles_intArray[0], cycles_intArray[1]};
            takeMedicineEntity.setFirstTakeMedicineTime(firstTime);
        } else if (cycles_intArray.length == TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_FOUR) {

            int[] firstTime = new int[] {cycles_intArray[0], cycles_intArray[1]};
            takeMedicineEntity.setFirstTakeMedicineTime(firstTime);
            int[] secondTime = new int[] {cycles_intArray[2], cycles_intArray[3]};
            takeMedicineEntity.setSecondTakeMedicineTime(secondTime);
        } else if (cycles_intArray.length == TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_SIX) {
            int[] firstTime = new int[] {cycles_intArray[0], cycles_intArray[1]};
            takeMedicineEntity.setFirstTakeMedicineTime(firstTime);
            int[] secondTime = new int[] {cycles_intArray[2], cycles_intArray[3]};
            takeMedicineEntity.setSecondTakeMedicineTime(secondTime);
            int[] thirdTime = new int[] {cycles_intArray[4], cycles_intArray[5]};
            takeMedicineEntity.setThirdTakeMedicineTime(thirdTime);
        } else {
            int[] firstTime = new int[] {cycles_intArray[0], cycles_intArray[1]};
            takeMedicineEntity.setFirstTakeMedicineTime(firstTime);
            int[] secondTime = new int[] {cycles_intArray[2], cycles_intArray[3]};
            takeMedicineEntity.setSecondTakeMedicineTime(secondTime);
            int[] thirdTime = new int[] {cycles_intArray[4], cycles_intArray[5]};
            takeMedicineEntity.setThirdTakeMedicineTime(thirdTime);
            int[] fourTime = new int[] {cycles_intArray[6], cycles_intArray[7]};
            takeMedicineEntity.setFourTakeMedicineTime(fourTime);
        }
    }

}
