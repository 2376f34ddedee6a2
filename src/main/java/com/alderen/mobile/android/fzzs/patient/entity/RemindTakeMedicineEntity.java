/*
 * Holds one medication reminder: drug name, dose, start and end dates, meal timing, a repeat
 * pattern and up to four intake times, plus server ids and a raw event JSON string.
 * getRemindTakeMedicineEntity builds an instance from a JSON object string in three steps. It
 * copies the flat fields, derives takeMedicineCycle from the key count of Extra.eventJson, and
 * then hands MedicationCycles to setTakeMedicineTime, which splits the parsed integers into
 * two-element time arrays. The public constructor instead parses two date strings with ConvertUtil
 * and stores a single intake time. Fields that a path does not set keep their defaults, such as
 * takeMedicineCycle at -1.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindTakeMedicineEntity implements Serializable {

	/**
	 * Stored in takeMedicineCycle when the event JSON has exactly one key.
	 */
	public static final int UNLIMITED_TAB = 0; // 用药周期无时间限制
	/**
	 * Daily-frequency values are 0-based, so N times a day maps to N - 1; for example, three times
	 * a day is 2.
	 */
	public static final int THE_DAY_OF_ONE_TIME_TAB = 0; // 每天一次
	public static final int THE_DAY_OF_TWO_TIME_TAB = 1; // 每天两次
	public static final int THE_DAY_OF_THREE_TIME_TAB = 2; // 每天三次
	public static final int THE_DAY_OF_FOUR_TIME_TAB = 3; // 每天四次

	public static final int BEFORE_EAT_TAB = 1; // 饭前
	public static final int AFTER_EAT_TAB = 2; // 饭后

	public static final String DB_ID = "id"; // 数据库表ID
	private int dbID;

	private boolean remindSwitch;

	/**
	 * Stays -1 until set; getRemindTakeMedicineEntity sets only 0, 1 or 2, from an event JSON with
	 * 1, 2 or 3 keys, and leaves -1 for any other key count.
	 */
	private int takeMedicineCycle = -1;// 用药次数周期

	/**
	 * Each time point is a two-element int array built from consecutive values of
	 * MedicationCycles; the public constructor stores its caller's array here by reference.
	 */
	private int[] firstTakeMedicineTime; // 用药时间点1

	private int[] secondTakeMedicineTime;// 用药时间点2

	private int[] thirdTakeMedicineTime; // 用药时间点3

	/**
	 * setTakeMedicineTime never fills this fourth slot; only setFourTakeMedicineTime does.
	 */
	private int[] FourTakeMedicineTime; // 用药时间点4

	private String numOfEachTime;// 每次吃多少克，片，支

	/**
	 * Millisecond timestamps: the constructor takes getTime() of the Date from
	 * ConvertUtil.stringToDate, while the JSON parser uses Utils.getTimeInMilli.
	 */
	private long startTakeMedicineDate;// 开始服药日期

	private long endTakeMedicineDate;// 结束服药日期

	/**
	 * Starts at 0, which is neither BEFORE_EAT_TAB nor AFTER_EAT_TAB; the JSON parser fills it
	 * from MedicationCycleType.
	 */
	private int eatMedicineType = UNLIMITED_TAB; // 饭前还是饭后

	private String medicineName; // 药物名字
	private String alarmId;
	private String id;
	private String calendarId;
	private long reminderId;

	private String thumbnail;
	private String url;

	private String remark;

	private long createTime;

	private String medicationCycles;

	private int medicationTimes;

	/**
	 * Compact re-serialization of Extra.eventJson, set only by getRemindTakeMedicineEntity when
	 * that key is present and parses.
	 */
	private String eventJson;

	/**
	 * Array lengths that setTakeMedicineTime recognises as one or two time points; any other
	 * length is read as three pairs.
	 */
	private static final int TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_FOUR = 4;

	private static final int TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_TWO = 2;

	public int[] getFourTakeMedicineTime() {
		return FourTakeMedicineTime;
	}

	public void setFourTakeMedicineTime(int[] fourTakeMedicineTime) {
		FourTakeMedicineTime = fourTakeMedicineTime;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public boolean isRemindSwitch() {
		return remindSwitch;
	}

	public void setRemindSwitch(boolean remindSwitch) {
		this.remindSwitch = remindSwitch;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getMedicationTimes() {
		return medicationTimes;
	}

	public void setMedicationTimes(int medicationTimes) {
		this.medicationTimes = medicationTimes;
	}

	public String getMedicationCycles() {
		return medicationCycles;
	}

	public void setMedicationCycles(String medicationCycles) {
		this.medicationCycles = medicationCycles;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public long getReminderId() {
		return reminderId;
	}

	public void setReminderId(long reminderId) {
		this.reminderId = reminderId;
	}

	public int getEatMedicineType() {
		return eatMedicineType;
	}

	public void setEatMedicineType(int eatMedicineType) {
		this.eatMedicineType = eatMedicineType;
	}

	public String getMedicineName() {
		return medicineName;
	}

	public void setMedicineName(String medicineName) {
		this.medicineName = medicineName;
	}

	public int getTakeMedicineCycle() {
		return takeMedicineCycle;
	}

	public void setTakeMedicineCycle(int takeMedicineCycle) {
		this.takeMedicineCycle = takeMedicineCycle;
	}

	public int[] getFirstTakeMedicineTime() {
		return firstTakeMedicineTime;
	}

	public void setFirstTakeMedicineTime(int[] firstTakeMedicineTime) {
		this.firstTakeMedicineTime = firstTakeMedicineTime;
	}

	public int[] getSecondTakeMedicineTime() {
		return secondTakeMedicineTime;
	}

	public void setSecondTakeMedicineTime(int[] secondTakeMedicineTime) {
		this.secondTakeMedicineTime = secondTakeMedicineTime;
	}

	public int[] getThirdTakeMedicineTime() {
		return thirdTakeMedicineTime;
	}

	public void setThirdTakeMedicineTime(int[] thirdTakeMedicineTime) {
		this.thirdTakeMedicineTime = thirdTakeMedicineTime;
	}

	public String getNumOfEachTime() {
		return numOfEachTime;
	}

	public void setNumOfEachTime(String numOfEachTime) {
		this.numOfEachTime = numOfEachTime;
	}

	public long getStartTakeMedicineDate() {
		return startTakeMedicineDate;
	}

	public void setStartTakeMedicineDate(long startTakeMedicineDate) {
		this.startTakeMedicineDate = startTakeMedicineDate;
	}

	public long getEndTakeMedicineDate() {
		return endTakeMedicineDate;
	}

	public void setEndTakeMedicineDate(long endTakeMedicineDate) {
		this.endTakeMedicineDate = endTakeMedicineDate;
	}

	public int getDbID() {
		return dbID;
	}

	public void setDbID(int dbID) {
		this.dbID = dbID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getEventJson() {
		return eventJson;
	}

	public void setEventJson(String eventJson) {
		this.eventJson = eventJson;
	}

	public RemindTakeMedicineEntity() {

	}

	/**
	 * Stores takeMedicineTime as the first time point only and leaves takeMedicineCycle at -1 and
	 * the other time points null.
	 */
	public RemindTakeMedicineEntity(String medicineName, String startDate,
									String endTime, int[] takeMedicineTime, String numOfEachTime,
									int eatMedicineType) {
		this.medicineName = medicineName;
		this.startTakeMedicineDate = ConvertUtil.stringToDate(startDate)
				.getTime();
		this.endTakeMedicineDate = ConvertUtil.stringToDate(endTime).getTime();
		this.firstTakeMedicineTime = takeMedicineTime;
		this.numOfEachTime = numOfEachTime;
		this.eatMedicineType = eatMedicineType;
	}

	/**
	 * Never returns null: a JSONException at any step is printed, and the entity comes back with
	 * whatever fields were set before it. Integer.valueOf throws NumberFormatException for a
	 * non-numeric MedicationCycleType or MedicationTimes, and that exception is not caught here.
	 */
	public static RemindTakeMedicineEntity getRemindTakeMedicineEntity(
			String json) {
		RemindTakeMedicineEntity entity = new RemindTakeMedicineEntity();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			entity.setMedicineName(JSONUtil
					.getJSONValue(jsonObject, "MedicineName"));
			entity.setNumOfEachTime(JSONUtil.getJSONValue(jsonObject, "Dose"));
			// The meal-timing field is taken from the MedicationCycleType key.
			entity.setEatMedicineType(Integer.valueOf(JSONUtil.getJSONValue(
					jsonObject, "MedicationCycleType")));
			entity.setStartTakeMedicineDate(Utils.getTimeInMilli(JSONUtil
					.getJSONValue(jsonObject, "StartDate")));
			entity.setEndTakeMedicineDate(Utils.getTimeInMilli(JSONUtil
					.getJSONValue(jsonObject, "EndDate")));
			// Extra is fetched here but only used after the flat fields, for the event JSON.
			JSONObject extra = JSONUtil.getJSONObject(jsonObject, "Extra");
			entity.setUrl(JSONUtil.getJSONValue(jsonObject, "Url"));
			entity.setMedicationTimes(Integer.valueOf(JSONUtil.getJSONValue(
					jsonObject, "MedicationTimes")));
			entity.setThumbnail(JSONUtil.getJSONValue(jsonObject, "Thumbnail"));
			entity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(
					jsonObject, "CreateTime")));
			entity.setRemark(JSONUtil.getJSONValue(jsonObject, "Remark"));
			// Boolean.valueOf yields true only for the text "true" in any letter case; anything
			// else, including null, gives false.
			entity.setRemindSwitch(Boolean.valueOf(JSONUtil.getJSONValue(
					jsonObject, "Switch")));
			
			if(extra!=null){
				if(extra.has("eventJson")){
					// Any exception in this block is printed and swallowed, so the
					// MedicationCycles step below still runs.
					try{
					JSONObject eventJsonObject = JSONUtil.getJSONObject(extra.getString("eventJson"));
					entity.setEventJson(eventJsonObject.toString());
					// The key count picks the cycle; for example, an event object with two keys
					// gives THE_DAY_OF_TWO_TIME_TAB (1), and four or more keys leave the -1
					// default.
					int length = eventJsonObject.length();
					if(length == 1){
						entity.setTakeMedicineCycle(UNLIMITED_TAB);
					}else if(length == 2){
						entity.setTakeMedicineCycle(THE_DAY_OF_TWO_TIME_TAB);
					}else if(length == 3){
						entity.setTakeMedicineCycle(THE_DAY_OF_THREE_TIME_TAB);
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The same value is read twice: once for the stored string and once to split into time
			// points.
			String medicationCycles = JSONUtil.getJSONValue(jsonObject,
					"MedicationCycles");
			entity.setMedicationCycles(JSONUtil.getJSONValue(
					jsonObject, "MedicationCycles"));
			// Runs last, so time points are set even when the eventJson handling above failed.
			setTakeMedicineTime(medicationCycles, entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * Splits the integers from Utils.StrToIntArray into consecutive pairs. Two values fill the
	 * first time point, four fill the first and second, and any other length is read as six values
	 * filling three. For example, [8, 0, 20, 0] gives first {8, 0} and second {20, 0}. Time fields
	 * not covered by the length keep their earlier values. The caller must pass a non-null string.
	 */
	public static void setTakeMedicineTime(String medicationCycles,
			RemindTakeMedicineEntity entity) {
		int[] cycles_intArray = null;
		if (medicationCycles != null) {
			cycles_intArray = Utils.StrToIntArray(medicationCycles);
		}
		if (cycles_intArray.length == TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_TWO) {
			int[] cycles_first = new int[] { cycles_intArray[0],
					cycles_intArray[1] };
			entity.setFirstTakeMedicineTime(cycles_first);
		} else if (cycles_intArray.length == TAKE_MEDICINE_CYCLES_INTARRAY_LENGTH_FOUR) {
			int[] cycles_first = new int[] { cycles_intArray[0],
					cycles_intArray[1] };
			entity.setFirstTakeMedicineTime(cycles_first);
			int[] cycles_second = new int[] { cycles_intArray[2],
					cycles_intArray[3] };
			entity.setSecondTakeMedicineTime(cycles_second);
		} else {
			int[] cycles_first = new int[] { cycles_intArray[0],
					cycles_intArray[1] };
			entity.setFirstTakeMedicineTime(cycles_first);
			int[] cycles_second = new int[] { cycles_intArray[2],
					cycles_intArray[3] };
			entity.setSecondTakeMedicineTime(cycles_second);
			int[] cycles_third = new int[] { cycles_intArray[4],
					cycles_intArray[5] };
			entity.setThirdTakeMedicineTime(cycles_third);
		}
	}

}
