/*
 * Holds one person's profile data (id, display name, phone, portrait, sex, birthday) along with UI
 * and relation flags, and builds it from JSON objects or JSON text. Getters normalise missing
 * values: null or the literal text "null" become empty strings or null, and age is computed from
 * the birthday rather than read from the stored field. The copy constructor and getValues move
 * data between instances. getValues fills only blank fields, so a fresh copy can be merged with an
 * older one.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 就诊人实体类
 *
 */
public class MemberEntity implements Serializable {

	private String id;
	private String nickname;
	private String phoneNum;
	private String portraitUrl;
	private String portraitLocalPath;
	
	/**
	 * Starts at 1, so getValues only takes the older entity's sex when this value was set to 0
	 * explicitly.
	 */
	private int sex = 1;
	private int age;
	/**
	 * Milliseconds since the epoch; 0 means unknown, which makes getAge return 0.
	 */
	private long birthday = 0;
	private long dateTime;
	
	private String sortLetters;  //显示数据拼音的首字母
	private boolean isSelected = false;
	private boolean isPayedForDoctor = false;
	
	private String contactId;
	
	private boolean isAdded = false;
	private boolean isBind;
	private int requestStatus;

	public MemberEntity() {

	}

	/**
	 * Copies through the getters, so values arrive normalised: a null nickname becomes "", a
	 * "null" phone becomes "", and age is recomputed from the old entity's birthday. Birthday,
	 * isAdded and requestStatus are not copied and keep their defaults; olderEntity must be
	 * non-null.
	 */
	public MemberEntity(MemberEntity olderEntity) {
		this.id = olderEntity.getId();
		this.nickname = olderEntity.getNickname();
		this.phoneNum = olderEntity.getPhoneNum();
		this.portraitUrl = olderEntity.getPortraitUrl();
		this.portraitLocalPath = olderEntity.getPortraitLocalPath();
		this.age = olderEntity.getAge();
		this.sex = olderEntity.getSex();
		this.dateTime = olderEntity.getDateTime();
		this.sortLetters = olderEntity.getSortLetters();
		this.isSelected = olderEntity.isSelected();
		this.isPayedForDoctor = olderEntity.isPayedForDoctor();
		this.contactId = olderEntity.getContactId();
		this.isBind = olderEntity.isBind();
	}

	public MemberEntity(String id, String nickname, String portraitUrl, String phoneNum) {
		this.id = id;
		this.nickname = nickname;
		this.phoneNum = phoneNum;
		this.portraitUrl = portraitUrl;
	}

	public boolean isAdded() {
		return isAdded;
	}

	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getPortraitLocalPath() {
		return portraitLocalPath;
	}

	public void setPortraitLocalPath(String portraitLocalPath) {
		this.portraitLocalPath = portraitLocalPath;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname != null ? nickname : "";
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhoneNum() {
		// The comparison ignores case, so "NULL" also yields "". getPortraitUrl differs: it maps
		// only the exact lowercase "null", and it returns null instead of an empty string.
		return phoneNum != null && !"null".equalsIgnoreCase(phoneNum) ? phoneNum : "";
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long date) {
		this.dateTime = date;
	}

	public String getPortraitUrl() {
		return portraitUrl != null && !"null".equals(portraitUrl) ? portraitUrl : null;
	}
	
	public String getPortraitUrlForDownLoad() {
		 return portraitUrl != null && (portraitUrl.contains("http://") || portraitUrl.contains("https://")) ?
				  portraitUrl : (portraitUrl != null && !"null".equals(portraitUrl)) ? 
						  String.format("%s%s", Constants.IM_SERVER_DOMAIN , portraitUrl) : ""; 
	
		    
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}

	/**根据出生日期计算病人年龄**/
	public int getAge() {
		// Subtracts the birth year from the current year, less one if the birthday has not yet
		// come this year. Someone born in December of year Y and asked in January of Y+20 gets
		// 19. The stored age field is not read here.
		if (getBirthday() != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(this.birthday);
			Calendar _cal = Calendar.getInstance();
			cal.setTimeInMillis(getBirthday());
			int years = _cal.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
			if (_cal.get(Calendar.MONTH) < cal.get(Calendar.MONTH)
					|| (_cal.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
					&& _cal.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)))
				years--;
			return years;
		}else{
			return 0;
		}
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public boolean isPayedForDoctor() {
		return isPayedForDoctor;
	}

	public void setPayedForDoctor(boolean isPayedForDoctor) {
		this.isPayedForDoctor = isPayedForDoctor;
	}

	public int getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(int requestStatus) {
		this.requestStatus = requestStatus;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}
	
	/**
	 * Merges into this entity: each field that is null, blank after trimming, zero or false takes
	 * the older entity's value, and every field already set keeps its own. For example, a
	 * contactId of "  " is replaced, while a nickname of "Ann" stays. Birthday is not merged, and
	 * age comes from olderEntity.getAge(), which is derived from its birthday.
	 */
	public void getValues(MemberEntity olderEntity){
		
		if(this.age <= 0)
			this.age = olderEntity.getAge();
		if(!this.isPayedForDoctor)
			this.isPayedForDoctor = olderEntity.isPayedForDoctor();
		if(this.contactId == null || this.contactId.trim().length() == 0)
			this.contactId = olderEntity.getContactId();
		if(dateTime <= 0)
			this.dateTime = olderEntity.getDateTime();
		if(this.id == null || this.id.trim().length() == 0)
			this.id = olderEntity.getId();
		if(this.nickname == null || this.nickname.trim().length() == 0)
			this.nickname = olderEntity.getNickname();
		if(this.phoneNum == null || this.phoneNum.trim().length() == 0)
			this.phoneNum = olderEntity.getPhoneNum();
		if(this.portraitLocalPath == null || this.portraitLocalPath.trim().length() == 0)
			this.portraitLocalPath = olderEntity.getPortraitLocalPath();
		if(this.portraitUrl == null || this.portraitUrl.trim().length() == 0)
			this.portraitUrl = olderEntity.getPortraitUrl();
		if(this.sex == 0)
			this.sex = olderEntity.getSex();
			
	}

	public boolean isBind() {
		return isBind;
	}

	public void setIsBind(boolean isBind) {
		this.isBind = isBind;
	}

	/**
	 * Each key is read only if it is present, so a missing key leaves the default value, and a
	 * null object yields an empty entity rather than null. Any exception, such as a Gender value
	 * that Integer.parseInt cannot read, discards the partial result and returns null.
	 */
	public static MemberEntity getEntityForMyFamilyMember(JSONObject doctorEntityObj) {
		MemberEntity doctorEntity = new MemberEntity();
		try {
			if (doctorEntityObj != null && doctorEntityObj.has("Id"))
				doctorEntity.setId(JSONUtil.getJSONValue(doctorEntityObj, "Id"));
			// Empty or "null" birthday text is skipped, leaving birthday at 0 so getAge reports 0.
			if (doctorEntityObj != null && doctorEntityObj.has("Birthday") && JSONUtil.getJSONValue(doctorEntityObj, "Birthday") != null && !"".equalsIgnoreCase(JSONUtil.getJSONValue(doctorEntityObj, "Birthday")) && !"null".equalsIgnoreCase(JSONUtil.getJSONValue(doctorEntityObj, "Birthday")))
				doctorEntity.setBirthday(Utils.getTimeInMilli(JSONUtil.getJSONValue(doctorEntityObj, "Birthday")));
			if (doctorEntityObj != null && doctorEntityObj.has("Gender"))
				doctorEntity.setSex(Integer.parseInt(JSONUtil.getJSONValue(doctorEntityObj, "Gender")));
			if (doctorEntityObj != null && doctorEntityObj.has("DisplayName"))
				doctorEntity.setNickname(JSONUtil.getJSONValue(doctorEntityObj, "DisplayName"));
			if (doctorEntityObj != null && doctorEntityObj.has("PhoneNumber"))
				doctorEntity.setPhoneNum(JSONUtil.getJSONValue(doctorEntityObj, "PhoneNumber"));
			if (doctorEntityObj != null && doctorEntityObj.has("DisplayImage"))
				doctorEntity.setPortraitUrl(String.format("%s", JSONUtil.getJSONValue(doctorEntityObj, "DisplayImage")));
			
		} catch (Exception e) {
			doctorEntity = null;
		}
		return doctorEntity;
	}

	/**
	 * Sets only id, display name and portrait from the JSON text. The entity is created before
	 * parsing, so text that JSONObject rejects prints a stack trace and still returns an empty
	 * entity rather than null.
	 */
	public static MemberEntity parse(String doctorInfoStr) {
		MemberEntity member = null;
		try {
			member = new MemberEntity();
			JSONObject doctorInfo = new JSONObject(doctorInfoStr);
			String id = JSONUtil.getJSONValue(doctorInfo, "Id");
			member.setId(id);
			String nickName = JSONUtil.getJSONValue(doctorInfo, "DisplayName");
			member.setNickname(nickName);
			String portraitUrl = JSONUtil.getJSONValue(doctorInfo, "DisplayImage");
			member.setPortraitUrl(portraitUrl);

			String refererId = JSONUtil.getJSONValue(doctorInfo, "RefererId");
			String agentId = JSONUtil.getJSONValue(doctorInfo, "AgentId");
			String agentRelation = JSONUtil.getJSONValue(doctorInfo, "AgentRelation");
			
			String birthDay = JSONUtil.getJSONValue(doctorInfo, "BirthDay");
			
			final Date birthDate = new Date(Utils.getTimeInMilli(birthDay));
			final Date nowDate = new Date();


			int age = nowDate.getYear() - birthDate.getYear();


			if (nowDate.getMonth() - birthDate.getMonth() < 0) {
				int adjustedAge = age - 1;
			} else if (nowDate.getDate() - birthDate.getDate() < 0) {
				int adjustedAge = age - 1;
			}

			String sex = JSONUtil.getJSONValue(doctorInfo, "Gender");
			int sexInt = ConvertUtil.strToInt(sex);
			String coins = JSONUtil.getJSONValue(doctorInfo, "Coins");
			String setting = JSONUtil.getJSONValue(doctorInfo, "Settings");
			String qrCode = JSONUtil.getJSONValue(doctorInfo, "QRCode");
			String role = JSONUtil.getJSONValue(doctorInfo, "Role");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return member;
	}
}
