/*
 * Holds one member's profile and latest-consultation summary, built from server JSON by two static
 * factories and merged with an older copy of the same member. getEntityForFamilyMember reads a
 * consultation-list item, and parse reads a profile object and derives age from its birthday.
 * getValues and the copy constructor carry profile fields between instances, but neither touches
 * the consultation fields. Most string setters ignore null and the text "null", and their getters
 * return "" in place of null.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so every field below, including UI flags such as isChecked, travels with a
 * serialized instance.
 */
public class MemberConsultingEntity implements Serializable{

	/**
	 * Each key's text equals the name of the matching instance field declared in this class.
	 */
	public static final String DB_DBID = "dbID";
	public static final String DB_ID = "id";
	public static final String DB_CONTACT_ID = "contactId";
	public static final String DB_REFERER_ID = "refererId";
	public static final String DB_AGENT_ID = "agentId";
	public static final String DB_AGENT_RELATION = "agentRelation";
	public static final String DB_COINS = "coins";
	public static final String DB_SETTINGS = "settings";
	public static final String DB_QR_CODE = "qrCode";
	public static final String DB_NICKNAME = "nickname";
	public static final String DB_PHONENUM = "phoneNum";
	public static final String DB_PORTRAIT_URL = "portraitUrl";
	public static final String DB_PORTRAIT_LOCAL_PATH = "portraitLocalPath";
	public static final String DB_AGE = "age";
	public static final String DB_SEX = "sex";
	public static final String DB_REQUEST_COMMENT = "requestComment";
	public static final String DB_REQUEST_STATUS = "requestStatus";

	/**
	 * Filled from Consulting.UpdateTime through Utils.getTimeInMilli, and only when the
	 * consultation has a ProblemDescription; otherwise it stays 0.
	 */
	private long updateTime;
	/**
	 * 病友上次咨询的时间
	 */
	private long CreateTime;
	private String CType;
	/**
	 * 最后一次咨询的疾病描述
	 */
	private String ProblemDescription;
	/**
	 * 最后一次咨询的名字
	 */
	private String ConsultingTypeName;
	/**
	 * ID
	 */
	private String id;
	/*
	 * 名字
	 */
	private String nickname;
	/**
	 * Kept as the raw JSON text, never parsed; it is separate from the isUnRead and isHasNewMsg
	 * flags.
	 */
	private String UnReadCount;
	/**
	 * 年龄
	 */
	private int age;
	/**
	 * 性别
	 */
	private int sex = 1;
	/**
	 * 头像路径
	 */
	private String portraitUrl;
	/**
	 * No parser, constructor or merge sets this; only setOwner does.
	 */
	private int owner;

	/**
	 * 是否展示未读消息
	 */
	private boolean isHasNewMsg;

	/**
	 * Starts with dbID -1, sex 1 and every other field null, 0 or false, which is the state that
	 * getValues treats as unset.
	 */
	public MemberConsultingEntity() {
	}

	/**
	 * Reads through the getters, so a null string in olderEntity becomes "" here, and a later
	 * getValues will no longer refill it. Consultation fields, owner, isHasNewMsg and isChecked
	 * are not copied. A null olderEntity throws NullPointerException.
	 */
	public MemberConsultingEntity(MemberConsultingEntity olderEntity) {
		dbID = olderEntity.getDbID();
		id = olderEntity.getId();
		contactId = olderEntity.getContactId();
		refererId = olderEntity.getRefererId();
		agentId = olderEntity.getAgentId();
		agentRelation = olderEntity.getAgentRelation();
		coins = olderEntity.getCoins();
		settings = olderEntity.getSettings();
		qrCode = olderEntity.getQrCode();
		nickname = olderEntity.getNickname();
		phoneNum = olderEntity.getPhoneNum();
		portraitUrl = olderEntity.getPortraitUrl();
		portraitLocalPath = olderEntity.getPortraitLocalPath();
		age = olderEntity.getAge();
		sex = olderEntity.getSex();
		requestComment = olderEntity.getRequestComment();
		requestStatus = olderEntity.getRequestStatus();
		lastMessage = olderEntity.getLastMessage();
		dateTime = olderEntity.getDateTime();
		isUnRead = olderEntity.isUnRead();
	}

	/**
	 * Assigns directly and skips the setters' filter, so a null or "null" argument is stored as
	 * given; parse passes null for the phone number.
	 */
	public MemberConsultingEntity(String Id, String DisplayName, String DisplayImage, String phoneNumber,
			String agentId, String agentRelation, String coins, String settings, String QRCode) {
		this.id = Id;
		this.nickname = DisplayName;
		this.phoneNum = phoneNumber;
		this.portraitUrl = DisplayImage;
		this.agentId = agentId;
		this.agentRelation = agentRelation;
		this.coins = coins;
		this.settings = settings;
		this.qrCode = QRCode;
	}

	/**
	 * 最后一次咨询的更新时间
	 */
	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getConsultingTypeName() {
		return ConsultingTypeName;
	}

	public void setConsultingTypeName(String consultingTypeName) {
		ConsultingTypeName = consultingTypeName;
	}

	public long getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(long createTime) {
		CreateTime = createTime;
	}

	public String getProblemDescription() {
		return ProblemDescription;
	}

	public void setProblemDescription(String problemDescription) {
		ProblemDescription = problemDescription;
	}

	public String getCType() {
		return CType;
	}

	public void setCType(String cType) {
		CType = cType;
	}

	public String getUnReadCount() {
		return UnReadCount;
	}

	public void setUnReadCount(String unReadCount) {
		UnReadCount = unReadCount;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public boolean isHasNewMsg() {
		return isHasNewMsg;
	}

	public void setIsHasNewMsg(boolean isHasNewMsg) {
		this.isHasNewMsg = isHasNewMsg;
	}

	/**
	 * Never returns null: a null object yields a default entity, and any exception is printed and
	 * leaves whatever fields were already set. Each top-level key is copied only when present and
	 * non-null, and the setters then also drop the text "null".
	 */
	public static MemberConsultingEntity getEntityForFamilyMember(JSONObject afterParseObj) {

		MemberConsultingEntity entity = new MemberConsultingEntity();
		try {

			if (afterParseObj != null) {
				if (afterParseObj.has("PatientId") && JSONUtil.getJSONValue(afterParseObj, "PatientId") != null) {
					entity.setId(JSONUtil.getJSONValue(afterParseObj, "PatientId"));
				}
				// PatientName
				if (afterParseObj.has("PatientName") && JSONUtil.getJSONValue(afterParseObj, "PatientName") != null) {
					entity.setNickname(JSONUtil.getJSONValue(afterParseObj, "PatientName"));
				}
				if (afterParseObj.has("CType") && JSONUtil.getJSONValue(afterParseObj, "CType") != null) {
					entity.setCType(JSONUtil.getJSONValue(afterParseObj, "CType"));
				}

				// PatientPicture
				if (afterParseObj != null && afterParseObj.has("PatientPicture")
						&& JSONUtil.getJSONValue(afterParseObj, "PatientPicture") != null) {

					entity.setPortraitUrl(JSONUtil.getJSONValue(afterParseObj, "PatientPicture"));
				}

				// 咨询内容解析
				if (afterParseObj != null && afterParseObj.has("Consulting")
						&& JSONUtil.getJSONValue(afterParseObj, "Consulting") != null
						&& !"null".equalsIgnoreCase(JSONUtil.getJSONValue(afterParseObj, "Consulting"))) {
					// Consulting is read as a nested object only when its value is neither
					// missing, null nor the text "null".
					JSONObject consulting = JSONUtil.getJSONObject(afterParseObj, "Consulting");
					// ProblemDescription gates the whole block: CreateTime, ConsultingTypeName and
					// UpdateTime are read only when it exists.
					if (consulting != null && consulting.has("ProblemDescription")
							&& JSONUtil.getJSONValue(consulting, "ProblemDescription") != null) {
						// ProblemDescription
						entity.setProblemDescription(JSONUtil.getJSONValue(consulting, "ProblemDescription"));

						// 创建时间
						entity.setCreateTime(
								Utils.getTimeInMilli(JSONUtil.getJSONValue(consulting, "CreateTime")));
						// A missing ConsultingType leaves consultingTypeName null, and the Name
						// check below then skips it.
						JSONObject consultingType = JSONUtil.getJSONObject(consulting, "ConsultingType");

						if (consultingType != null && consultingType.has("Name")
								&& JSONUtil.getJSONValue(consultingType, "Name") != null) {
							entity.setConsultingTypeName(JSONUtil.getJSONValue(consultingType, "Name"));
						}
						if (consulting != null && JSONUtil.getJSONValue(consulting, "UpdateTime") != null) {
							entity.setUpdateTime(
									Utils.getTimeInMilli(JSONUtil.getJSONValue(consulting, "UpdateTime")));
						}
					} else {
						// Reached when Consulting is not an object or has no ProblemDescription;
						// the times stay 0 and the description becomes "".
						entity.setProblemDescription("");
					}
				}

				// 咨询总未读信息
				if (afterParseObj != null && afterParseObj.has("UnReadCount")
						&& JSONUtil.getJSONValue(afterParseObj, "UnReadCount") != null) {

					entity.setUnReadCount(JSONUtil.getJSONValue(afterParseObj, "UnReadCount"));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Returns null when jsonString is not valid JSON, because only JSONException is caught; any
	 * other exception reaches the caller.
	 */
	public static MemberConsultingEntity parse(String jsonString) {
		MemberConsultingEntity entity = null;

		try {

			JSONObject afterParseObj = new JSONObject(jsonString);
			String id, displayName, displayImage, agentId,
			agentRelation,
			role, refererId, birthDay, gender, coins, settings, qrCode;
			int age;
			id = JSONUtil.getJSONValue(afterParseObj, "Id");
			displayName = JSONUtil.getJSONValue(afterParseObj, "DisplayName");
			displayImage = JSONUtil.getJSONValue(afterParseObj, "DisplayImage");
			refererId = JSONUtil.getJSONValue(afterParseObj, "RefererId");
			agentId = JSONUtil.getJSONValue(afterParseObj, "AgentId");
			agentRelation = JSONUtil.getJSONValue(afterParseObj, "AgentRelation");
			birthDay = JSONUtil.getJSONValue(afterParseObj, "BirthDay");
			// The age is computed even without a birthday, but it is kept only under the check
			// further down.
			Date oldAge = new Date(Utils.getTimeInMilli(birthDay));
			Date now = new Date();
			// getYear counts from 1900 for both dates, so the difference is whole calendar years;
			// a year difference of 24 starts age at 24.
			age = now.getYear() - oldAge.getYear();
			int month = now.getMonth() - oldAge.getMonth();
			// A birthday later in the year than today's month has not come yet: for a current
			// month index of 2 and a birth month index of 7, month is -5 and the age drops to 23.
			if (month < 0) {
				age = age - 1;
			} else if (month == 0 && now.getDate() - oldAge.getDate() < 0) {
				age = age - 1;
			}
			gender = JSONUtil.getJSONValue(afterParseObj, "Gender");
			// The Gender text is converted by ConvertUtil.strToInt, and the result always replaces
			// the default sex of 1.
			int sex = ConvertUtil.strToInt(gender);
			coins = JSONUtil.getJSONValue(afterParseObj, "Coins");
			settings = JSONUtil.getJSONValue(afterParseObj, "Settings");
			qrCode = JSONUtil.getJSONValue(afterParseObj, "QRCode");
			role = JSONUtil.getJSONValue(afterParseObj, "Role");

			entity = new MemberConsultingEntity(id, displayName, displayImage, null, agentId, agentRelation,
					coins, settings, qrCode);
			// Set through the setter, so unlike the constructor arguments a "null" RefererId is
			// dropped.
			entity.setRefererId(refererId);
			// Without a real BirthDay, age stays 0, which getValues treats as unset.
			if (birthDay != null && !"null".equals(birthDay)) {
				entity.setAge(age);
			}
			entity.setSex(sex);

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return entity;

	}

	/**
	 * Merges in place: the current values win, and a field is taken from olderEntity only while it
	 * still holds its unset value. Unset means a null string, dbID below 0, age, sex or
	 * requestStatus at or below 0, dateTime 0, or isUnRead false. Strings come through the
	 * getters, so a field missing on both sides ends as "" rather than null.
	 */
	public void getValues(MemberConsultingEntity olderEntity) {
		if (dbID < 0) {
			dbID = olderEntity.getDbID();
		}
		if (id == null) {
			id = olderEntity.getId();
		}
		if (contactId == null) {
			contactId = olderEntity.getContactId();
		}
		if (refererId == null) {
			refererId = olderEntity.getRefererId();
		}
		if (agentId == null) {
			agentId = olderEntity.getAgentId();
		}
		if (agentRelation == null) {
			agentRelation = olderEntity.getAgentRelation();
		}
		if (coins == null) {
			coins = olderEntity.getCoins();
		}
		if (settings == null) {
			settings = olderEntity.getSettings();
		}
		if (qrCode == null) {
			qrCode = olderEntity.getQrCode();
		}
		if (nickname == null) {
			nickname = olderEntity.getNickname();
		}
		if (phoneNum == null) {
			phoneNum = olderEntity.getPhoneNum();
		}
		if (portraitUrl == null) {
			portraitUrl = olderEntity.getPortraitUrl();
		}
		if (portraitLocalPath == null) {
			portraitLocalPath = olderEntity.getPortraitLocalPath();
		}
		if (age <= 0) {
			age = olderEntity.getAge();
		}
		if (sex <= 0) {
			sex = olderEntity.getSex();
		}
		if (requestComment == null) {
			requestComment = olderEntity.getRequestComment();
		}
		if (requestStatus <= 0) {
			requestStatus = olderEntity.getRequestStatus();
		}
		if (lastMessage == null) {
			lastMessage = olderEntity.getLastMessage();
		}
		if (dateTime == 0) {
			dateTime = olderEntity.getDateTime();
		}
		// This acts as a logical OR, so an unread flag on either instance survives the merge.
		if (!isUnRead) {
			isUnRead = olderEntity.isUnRead();
		}
	}

	/**
	 * 最新消息
	 */
	private String lastMessage;
	/**
	 * 最后一次聊天时间
	 */
	private long dateTime;

	public boolean isUnRead() {
		return isUnRead;
	}

	public void setUnRead(boolean isUnRead) {
		this.isUnRead = isUnRead;
	}

	/**
	 * 是否未读
	 */
	private boolean isUnRead;

	/**
	 * -1 means no local database row yet; getValues relies on any negative value to mean unset.
	 */
	private int dbID = -1;// sqlite表里的id

	public int getDbID() {
		return dbID;
	}

	public void setDbID(int dbID) {
		this.dbID = dbID;
	}

	/**
	 * Never returns null, so callers can compare it without a null check.
	 */
	public String getId() {
		return id == null ? "" : id;
	}

	public void setId(String id) {
		// The literal text "null" is rejected along with null, so this setter cannot clear an id
		// once it is set; the same rule holds for the other string setters below.
		if (id != null && !id.equals("null")) {
			this.id = id;
		}
	}

	public String getContactId() {
		return contactId == null ? "" : contactId;
	}

	public void setContactId(String contactId) {
		if (contactId != null && !contactId.equals("null")) {
			this.contactId = contactId;
		}
	}

	public String getRefererId() {
		return refererId == null ? "" : refererId;
	}

	public void setRefererId(String refererId) {
		if (refererId != null && !refererId.equals("null")) {
			this.refererId = refererId;
		}
	}

	public String getAgentId() {
		return agentId == null ? "" : agentId;
	}

	public void setAgentId(String agentId) {
		if (agentId != null && !agentId.equals("null")) {
			this.agentId = agentId;
		}
	}

	public String getAgentRelation() {
		return agentRelation == null ? "" : agentRelation;
	}

	public void setAgentRelation(String agentRelation) {
		if (agentRelation != null && !agentRelation.equals("null")) {
			this.agentRelation = agentRelation;
		}
	}

	public String getCoins() {
		return coins == null ? "" : coins;
	}

	public void setCoins(String coins) {
		if (coins != null && !coins.equals("null")) {
			this.coins = coins;
		}
	}

	public String getSettings() {
		return settings == null ? "" : settings;
	}

	public void setSettings(String settings) {
		if (settings != null && !settings.equals("null")) {
			this.settings = settings;
		}
	}

	public String getQrCode() {
		return qrCode == null ? "" : qrCode;
	}

	public void setQrCode(String qrCode) {
		if (qrCode != null && !qrCode.equals("null")) {
			this.qrCode = qrCode;
		}
	}

	public String getNickname() {
		return nickname == null ? "" : nickname;
	}

	public void setNickname(String nickname) {
		if (nickname != null && !nickname.equals("null")) {
			this.nickname = nickname;
		}
	}

	public String getPhoneNum() {
		return phoneNum == null ? "" : phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		if (phoneNum != null && !phoneNum.equals("null")) {
			this.phoneNum = phoneNum;
		}
	}

	public String getPortraitUrl() {
		return portraitUrl == null ? "" : portraitUrl;
	}

	/**
	 * Unlike getPortraitUrl, this returns null when no portrait is set. Otherwise it joins
	 * Constants.IM_SERVER_DOMAIN and the stored path with no separator, so a path of "/a.png" is
	 * appended to the domain exactly as stored.
	 */
	public String getPortraitUrlForDownLoad() {
		return portraitUrl == null ? null : String.format("%s%s", Constants.IM_SERVER_DOMAIN, portraitUrl);
	}

	public void setPortraitUrl(String portraitUrl) {
		if (portraitUrl != null && !portraitUrl.equals("null")) {
			this.portraitUrl = portraitUrl;
		}

	}

	public String getPortraitLocalPath() {
		return portraitLocalPath == null ? "" : portraitLocalPath;
	}

	public void setPortraitLocalPath(String portraitLocalPath) {
		if (portraitLocalPath != null && !portraitLocalPath.equals("null")) {

			this.portraitLocalPath = portraitLocalPath;
		}

	}

	public int getAge() {
		return age;
	}

	/**
	 * No range check; parse stores only the computed birthday age, and getValues refills any value
	 * at or below 0.
	 */
	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getRequestComment() {
		return requestComment == null ? "" : requestComment;
	}

	public void setRequestComment(String requestComment) {
		if (requestComment != null && !requestComment.equals("null")) {
			this.requestComment = requestComment;
		}

	}

	public int getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(int requestStatus) {
		this.requestStatus = requestStatus;
	}

	/**
	 * Unlike the profile getters, this can return null.
	 */
	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * These ten fields follow the same null-to-"" getter and "null"-filtering setter pattern as
	 * id.
	 */
	private String contactId,
			refererId,
			agentId, agentRelation, coins,settings, qrCode, phoneNum, portraitLocalPath, requestComment;

	/**
	 * 审核状态
	 */
	private int requestStatus;

	/**
	 * A selection flag that the copy constructor, getValues and toString all leave out.
	 */
	public boolean isChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * 选中
	 */
	private boolean isChecked = false;

	/**
	 * Prints the raw fields, so unset strings show as null rather than "", and the consultation
	 * fields and UI flags are not included.
	 */
	@Override
	public String toString() {
		return "MemberEntity [dbID=" + dbID + ", id=" + id + ", contactId=" + contactId + ", refererId=" + refererId
				+ ", agentId=" + agentId + ", agentRelation=" + agentRelation + ", coins=" + coins + ", settings="
				+ settings + ", qrCode=" + qrCode + ", nickname=" + nickname + ", phoneNum=" + phoneNum + ", portraitUrl="
				+ portraitUrl + ", portraitLocalPath=" + portraitLocalPath + ", age=" + age + ", sex=" + sex
				+ ", requestComment=" + requestComment + ", requestStatus=" + requestStatus + ", lastMessage="
				+ lastMessage + ", dateTime=" + dateTime + ", isUnRead=" + isUnRead + "]";
	}
}
