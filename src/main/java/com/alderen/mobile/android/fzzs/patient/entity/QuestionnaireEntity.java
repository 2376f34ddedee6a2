/*
 * Models a questionnaire sent to a patient, filled from server JSON and turned back into JSON for
 * creating a questionnaire or submitting answers. parseList hands each array element to parse,
 * which reads either a plain questionnaire or an answer record that wraps one under
 * "Questionnaire", fills stored answers into the matching questions by id, and derives a single
 * status code from the completed, read and sent flags. The questions list is mutable and is edited
 * in place by the add and delete methods. isEmpty and hasSame check the content, and serialize
 * turns the whole object graph into Java serialization bytes.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireEntity implements Serializable {

	/**
	 * Status codes stored in status and set by parse. When several flags are true, the higher
	 * value wins: COMPLETE over READ over SEND over NONE.
	 */
	public static final int NONE = 0;

	public static final int SEND = 1;

	public static final int READ = 2;

	public static final int COMPLETE = 3;

	private String id;

	private String title;
	/**
	 * 副主任医师等
	 */
	private String titleGrade;
	private String keyWords;
	/**
	 * Set to an empty LinkedList by the no-argument constructor so that addQuestion works at once.
	 * The full constructor stores whatever list it is given, which may be null.
	 */
	private List<QuestionnaireItemEntity> questions;
	private long createTime;
	private String creatorId;
	private MemberEntity creator;

	private String ownerId;

	private MemberEntity owner;

	private long answerTime;

	private int status;

	private boolean hasCompleted;

	private boolean hasSend;

	private boolean isRead;

	private String docotorName;

	public QuestionnaireEntity() {
		this.questions = new LinkedList<QuestionnaireItemEntity>();

	}

	public QuestionnaireEntity(String id, String title, String titleGrade, String keyWords,
							   List<QuestionnaireItemEntity> questions, long createTime,
							   String creatorId, MemberEntity creator, String ownerId,
							   MemberEntity owner, long answerTime, int status) {
		this.id = id;
		this.title = title;
		this.titleGrade = titleGrade;
		this.keyWords = keyWords;
		this.questions = questions;
		this.createTime = createTime;
		this.creatorId = creatorId;
		this.creator = creator;
		this.ownerId = ownerId;
		this.owner = owner;
		this.answerTime = answerTime;
		this.status = status;
	}

	/**
	 * Elements that fail to parse come back as null from parse and are skipped. If the string is
	 * not a JSON array, the exception is printed and an empty list is returned.
	 */
	public static List<QuestionnaireEntity> parseList(String str) {
		List<QuestionnaireEntity> entities = new ArrayList<QuestionnaireEntity>();
		try {
			JSONArray jsonArray = new JSONArray(str);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = JSONUtil.getJSONObjectByIndex(jsonArray, i);
				QuestionnaireEntity entity = parse(jsonObject.toString());
				if (entity != null) {
					entities.add(entity);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entities;
	}

	/**
	 * Returns null if any JSONException escapes. For example, an "Owner" object without
	 * "TitleGrade" makes getString throw, and no entity is built.
	 */
	public static QuestionnaireEntity parse(String str) {
		QuestionnaireEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject(str);
			String id = JSONUtil.getJSONValue(jsonObject, "Id");
			boolean hasCompleted = false;
			if (jsonObject.has("HasCompleted")) {
				hasCompleted = Boolean.parseBoolean(JSONUtil.getJSONValue(jsonObject, "HasCompleted"));
			}
			// "IsRead" takes precedence. Otherwise "IsNew" is inverted, so IsNew=false means read.
			// With neither key the questionnaire counts as unread.
			boolean isRead = false;
			if (jsonObject.has("IsRead")) {
				isRead = Boolean.parseBoolean(JSONUtil.getJSONValue(jsonObject, "IsRead"));
			} else if (jsonObject.has("IsNew")) {
				if (!Boolean.parseBoolean(JSONUtil.getJSONValue(jsonObject, "IsNew"))) {
					isRead = true;
				} else {
					isRead = false;
				}
			}
			// Answers are parsed as full question entities, each carrying its answer value. Below
			// they are copied into the questionnaire's own questions by id.
			List<QuestionnaireItemEntity> answers = new LinkedList<QuestionnaireItemEntity>();
			if (jsonObject.has("QuestionAnswers")) {
				JSONArray jsonArray = (JSONArray) JSONUtil.getJSONObjectValue(jsonObject, "QuestionAnswers");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObjectQuestion = JSONUtil.getJSONObjectByIndex(jsonArray, i);
					QuestionnaireItemEntity quesitonEntity = QuestionnaireItemEntity
							.parse(JSONUtil.getJSONValue(jsonObjectQuestion, "Question"));
					quesitonEntity
							.setValue(QuestionnaireItemEntity.toLocalStrings(JSONUtil
									.getJSONValue(jsonObjectQuestion, "Value")));
					answers.add(quesitonEntity);
				}
			}
			long createTime = Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "CreateTime"));
			// Both ids default to "0" when no source key is present. titleGrade is only filled
			// when the creator comes from the nested "Owner" object.
			String creatorId = "0";
			String titleGrade = "";
			if (jsonObject.has("CreatorId")) {
				creatorId = JSONUtil.getJSONValue(jsonObject, "CreatorId");
			} else if (jsonObject.has("Owner")) {
				JSONObject owner = JSONUtil.getJSONObject(jsonObject, "Owner");
				creatorId = JSONUtil.getJSONValue(owner, "Id");
				titleGrade = owner.getString("TitleGrade");

			}
			String ownerId = "0";
			if (jsonObject.has("OwnerId")) {
				ownerId = JSONUtil.getJSONValue(jsonObject, "OwnerId");
			} else if (jsonObject.has("Patient")) {
				ownerId = JSONUtil.getJSONValue(jsonObject, "Patient");
			}
			MemberEntity creator = null;
			MemberEntity owner = null;
			// When a "Patient" is present, the patient is the owner and the "Owner" member is
			// treated as the creator. Without a patient, "Creator" and "Owner" map directly.
			if (jsonObject.has("Patient")) {
				owner = MemberEntity.parse(JSONUtil.getJSONObject(jsonObject, "Patient").toString());
				if (jsonObject.has("Owner")) {
					creator = MemberEntity.parse(JSONUtil.getJSONObject(jsonObject, "Owner").toString());
				}
			} else {
				if (jsonObject.has("Creator")) {
					creator = MemberEntity.parse(JSONUtil.getJSONObject(jsonObject, "Creator").toString());
				}
				if (jsonObject.has("Owner")) {
					owner = MemberEntity.parse(JSONUtil.getJSONObject(jsonObject, "Owner").toString());
				}
			}
			// 主要信息
			long answerTime = 0;
			// In an answer record, the outer CreateTime becomes answerTime. Title, keywords,
			// HasSend and Questions are then read from the nested questionnaire. createTime above
			// was already taken from that same outer CreateTime.
			if (jsonObject.has("Questionnaire")) {
				answerTime = Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "CreateTime"));
				jsonObject = JSONUtil.getJSONObject(jsonObject, "Questionnaire");
			}
			String title = JSONUtil.getJSONValue(jsonObject, "Title");
			String keyWords = null;
			if (jsonObject.has("KeyWords")) {
				keyWords = JSONUtil.getJSONValue(jsonObject, "KeyWords");
			}
			// Defaults to true, so a questionnaire without a "HasSend" key gets status SEND unless
			// it is completed or read.
			boolean hasSend = true;
			if (jsonObject.has("HasSend")) {
				hasSend = Boolean.parseBoolean(JSONUtil.getJSONValue(jsonObject, "HasSend"));
			}
			List<QuestionnaireItemEntity> questions = new LinkedList<QuestionnaireItemEntity>();
			// 将答案填入对应的问题
			if (jsonObject.has("Questions")) {
				// Answers whose id has no matching question are dropped. Questions without an
				// answer keep the value that parseMap gave them. The result list follows the
				// iteration order of the returned map.
				Map<String, QuestionnaireItemEntity> questionMap = QuestionnaireItemEntity
						.parseMap(JSONUtil.getJSONValue(jsonObject, "Questions"));
				for (QuestionnaireItemEntity answer : answers) {
					QuestionnaireItemEntity question = questionMap.get(answer.getId());
					if (question != null) {
						question.setValue(answer.getValue());
					}
				}
				questions = new LinkedList<QuestionnaireItemEntity>(questionMap.values());
			}

			int status;
			if (hasCompleted) {
				status = COMPLETE;
			} else if (isRead) {
				status = READ;
			} else if (hasSend) {
				status = SEND;
			} else {
				status = NONE;
			}

			entity = new QuestionnaireEntity(id, title, titleGrade, keyWords, questions, createTime, creatorId,
					creator, ownerId, owner, answerTime, status);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Builds the request body for creating a questionnaire. creatorId is sent as the integer
	 * "UserId" through ConvertUtil.strToInt.
	 */
	public JSONObject toAddQuestionnaireJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Title", title);
			jsonObject.put("Keywords", keyWords);
			jsonObject.put("Questions", QuestionnaireItemEntity.toAddQuestionJSON(questions));

			jsonObject.put("UserId",ConvertUtil.strToInt(creatorId));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Builds the body for submitting answers. userId is the answering user and is passed in rather
	 * than taken from ownerId.
	 */
	public JSONObject toAnswerJSON(String userId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("UserId", ConvertUtil.strToInt(userId));
			jsonObject.put("QuestionAnswers", QuestionnaireItemEntity.toAnswerJSON(questions));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Serialized bytes
	 */
	public byte[] serialize() {
		ByteArrayOutputStream byteOut = null;
		ObjectOutputStream objectOut = null;
		byte[] bytes = null;
		try {
			byteOut = new ByteArrayOutputStream();
			objectOut = new ObjectOutputStream(byteOut);
			objectOut.writeObject(this);
			bytes = byteOut.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (objectOut != null) {
					objectOut.close();
				}
				if (byteOut != null) {
					byteOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * 问卷内容是否为空
	 */
	public boolean isEmpty() {

		// A title that is only whitespace also counts as empty.
		if (title == null || title.trim().length() <= 0) {
			return true;
		} else if (questions == null || questions.size() == 0) {
			return true;

		} else {
			// A single empty question is enough to make the whole questionnaire count as empty.
			for (QuestionnaireItemEntity entity : questions) {
				if (entity.isEmpty()) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * 问卷中是否有问题重复
	 */
	public boolean hasSame() {
		HashSet<String> questionSet = new HashSet<String>();
		for (QuestionnaireItemEntity entity : questions) {
			if (entity.hasSame()) {
				return true;
			}
			questionSet.add(entity.getTitle());
		}
		if (questionSet.size() != questions.size()) {
			return true;
		}
		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleGrade() {
		return titleGrade;
	}

	public void setTitleGrade(String titleGrade) {
		this.titleGrade = titleGrade;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	public List<QuestionnaireItemEntity> getQuestions() {
		return questions;
	}

	public void setQuestions(List<QuestionnaireItemEntity> questions) {
		this.questions = questions;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public MemberEntity getCreator() {
		return creator;
	}

	public void setCreator(MemberEntity creator) {
		this.creator = creator;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public MemberEntity getOwner() {
		return owner;
	}

	public void setOwner(MemberEntity owner) {
		this.owner = owner;
	}

	public long getAnswerTime() {
		return answerTime;
	}

	public void setAnswerTime(long answerTime) {
		this.answerTime = answerTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void addQuestion(QuestionnaireItemEntity question) {
		questions.add(question);

	}

	public void addQuestions(List<QuestionnaireItemEntity> questions) {
		this.questions.addAll(questions);
	}

	/**
	 * Removes by index, so it throws if position is outside the list. The overload below removes
	 * by equality instead.
	 */
	public void deleteQuestion(int position) {
		questions.remove(position);
	}

	public void deleteQuestion(QuestionnaireItemEntity question) {
		questions.remove(question);
	}

	@Override
	public String toString() {
		return "QuestionnaireEntity [id=" + id + ", title=" + title + ", keyWords=" + keyWords + ", questions="
				+ questions + ", createTime=" + createTime + ", creatorId=" + creatorId + ", creator=" + creator
				+ ", ownerId=" + ownerId + ", owner=" + owner + ", answerTime=" + answerTime + ", status=" + status
				+ "]";
	}

	public String getDocotorName() {
		return docotorName;
	}

	public void setDocotorName(String docotorName) {
		this.docotorName = docotorName;
	}

}
