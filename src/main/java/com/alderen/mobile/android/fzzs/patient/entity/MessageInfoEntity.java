/*
 * Wraps one entry for a message list. The entry holds either an attachment object or a main
 * message object, with flags telling which kind it holds and whether it is a list, plus a type
 * code, a state code and two database ids. Every constructor except the no-argument one goes
 * through the four-flag constructor, then stores the objects and state it was given.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

public class MessageInfoEntity {
	
	/**
	 * Starts at -1 until setDbID assigns a value; entityDBId has no such default and starts at 0.
	 */
	private long dbID = -1;

	private boolean isUploadAttach; // 是否是上传的附件

	private Object attachObj; // 附件对象

	private boolean isAttachList; // 是否是附件列表

	private Object mainMessageObj; // 列表对象

	private boolean isMainMessageList; // 是否是列表对象
	
	private int mainMessageType; // 列表对象类型
	
	private int msgState = 0; // 消息状态
	
	private long entityDBId; // 实体DB ID

	public long getDbID() {
		return dbID;
	}

	public void setDbID(long id) {
		this.dbID = id;
	}

	public MessageInfoEntity() {
	}
	
	public MessageInfoEntity(boolean isUploadAttach, boolean isAttachList, boolean isMainMessageList, int mainMessageType) {
		this.isUploadAttach = isUploadAttach;
		this.isAttachList = isAttachList;
		this.isMainMessageList = isMainMessageList;
		this.mainMessageType = mainMessageType;
	}

	public MessageInfoEntity(boolean isUploadAttach, Object attachObj, boolean isAttachList, Object mainMessageObj, boolean isMainMessageList, int mainMessageType) {
		this(isUploadAttach, isAttachList, isMainMessageList, mainMessageType);
		this.attachObj = attachObj;
		this.mainMessageObj = mainMessageObj;
	}
	
	/**
	 * Builds an uploaded-attachment entry: isUploadAttach is true, both list flags are false, and
	 * the attachment goes in attachObj while mainMessageObj stays null.
	 */
	public MessageInfoEntity(int mainMessageType, int msgState, AttachEntity attachEntity) {
		this(true, false, false, mainMessageType);
		this.msgState = msgState;
		this.attachObj = attachEntity;
	}

	public MessageInfoEntity(Object mainMessageObj, boolean isMainMessageList, int mainMessageType) {
		this(false, false, isMainMessageList, mainMessageType);
		this.mainMessageObj = mainMessageObj;
	}
	
	/**
	 * 构造消息
	 * @param message
	 */
	public MessageInfoEntity(Object message, int mainMessageType) {
		this(false, false, false, mainMessageType);
		this.mainMessageObj = message;
	}

	public int getMainMessageType() {
		return mainMessageType;
	}

	public void setMainMessageType(int mainMessageType) {
		this.mainMessageType = mainMessageType;
	}

	public Object getAttachObj() {
		return attachObj;
	}

	public void setAttachObj(Object chatAttachObj) {
		this.attachObj = chatAttachObj;
	}

	public Object getMainMessageObj() {
		return mainMessageObj;
	}

	public void setMainMessageObj(Object listObj) {
		this.mainMessageObj = listObj;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	public long getEntityDBId() {
		return entityDBId;
	}

	public void setEntityDBId(long entityDBId) {
		this.entityDBId = entityDBId;
	}

	public boolean isUploadAttach() {
		return isUploadAttach;
	}

	/**
	 * Writes the same flag that isUploadAttach() reads and that the attachment constructor sets to
	 * true.
	 */
	public void setIsUploadAttachh(boolean isUploadAttachh) {
		this.isUploadAttach = isUploadAttachh;
	}
	
	public boolean isAttachList() {
		return isAttachList;
	}

	public void setAttachList(boolean isAttachList) {
		this.isAttachList = isAttachList;
	}

	public boolean isMainMessageList() {
		return isMainMessageList;
	}

	public void setMainMessageList(boolean isMainMessageList) {
		this.isMainMessageList = isMainMessageList;
	}

}
