/*
 * Realm-stored record keyed by id, linking to another record through parentShowId and carrying
 * nickname, friend ids, content, a type code, an attachment flag and a creation time. Public
 * getters and setters go through the realmGet$/realmSet$ accessor pairs instead of touching
 * fields. For most String fields the setters drop null and the literal text "null", and the
 * getters turn a stored null into an empty string. This lets callers copy raw server values in
 * without blanking existing data; agentId is passed through unchanged.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.RealmObject;
import io.realm.ShowEntityRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class ShowEntity extends RealmObject implements ShowEntityRealmProxyInterface {

	/**
	 * Primary key; setId ignores null or "null", so a new object keeps a null id until a real
	 * value is given.
	 */
	@PrimaryKey
	private String id;
	private String parentShowId;
	private boolean hasAttach;
	private int showType;
	private long createTime;
	private String agentId;
	private String nickname;
	private String friendId;
	private String content;
	private String otherFriendId;
	private String otherFriendNickName;

	public boolean isHasAttach() {
		return realmGet$hasAttach();
	}

	public void setHasAttach(boolean hasAttach) {
		realmSet$hasAttach(hasAttach);
	}

	public int getShowType() {
		return realmGet$showType();
	}

	public void setShowType(int showType) {
		realmSet$showType(showType);
	}

	public String getParentShowId() {
		// A stored null comes back as "", so callers never see null from this getter.
		return realmGet$parentShowId() == null ? "" : realmGet$parentShowId();
	}

	/**
	 * A null or "null" argument leaves the earlier value in place instead of clearing it, so this
	 * setter cannot reset the field; the other filtered setters behave the same way.
	 */
	public void setParentShowId(String parentShowId) {
		if (parentShowId != null && !parentShowId.equals("null")) {
			realmSet$parentShowId(parentShowId);
		}
	}

	public String getId() {
		return realmGet$id() == null ? "" : realmGet$id();
	}

	public void setId(String id) {
		if (id != null && !id.equals("null")) {
			realmSet$id(id);
		}
	}

	public String getNickname() {
		return realmGet$nickname() == null ? "" : realmGet$nickname();
	}

	public void setNickname(String nickname) {
		if (nickname != null && !nickname.equals("null")) {
			realmSet$nickname(nickname);
		}
	}

	public String getFriendId() {
		return realmGet$friendId() == null ? "" : realmGet$friendId();
	}

	public void setFriendId(String friendId) {
		if (friendId != null && !friendId.equals("null")) {
			realmSet$friendId(friendId);
		}
	}

	public String getContent() {
		return realmGet$content() == null ? "" : realmGet$content();
	}

	public void setContent(String content) {
		if (content != null && !content.equals("null")) {
			realmSet$content(content);
		}
	}

	public long getCreateTime() {
		return realmGet$createTime();
	}

	public void setCreateTime(long createTime) {
		realmSet$createTime(createTime);
	}

	public String getOtherFriendId() {
		return realmGet$otherFriendId() == null ? "" : realmGet$otherFriendId();
	}

	public void setOtherFriendId(String otherFriendId) {
		if (otherFriendId != null && !otherFriendId.equals("null")) {
			realmSet$otherFriendId(otherFriendId);
		}
	}

	public String getOtherFriendNickName() {
		return realmGet$otherFriendNickName() == null ? "" : realmGet$otherFriendNickName();
	}

	public void setOtherFriendNickName(String otherFriendNickName) {
		if (otherFriendNickName != null && !otherFriendNickName.equals("null")) {
			realmSet$otherFriendNickName(otherFriendNickName);
		}
	}

	/**
	 * Unlike the other String getters, this one returns null when unset, and setAgentId stores
	 * null or "null" as given.
	 */
	public String getAgentId() {
		return realmGet$agentId();
	}

	public void setAgentId(String agentId) {
		realmSet$agentId(agentId);
	}

	/**
	 * The public methods call these accessors instead of the fields, so a Realm proxy overriding
	 * them reads and writes the stored object.
	 */
	@Override
	public String realmGet$agentId() {
		return agentId;
	}

	@Override
	public String realmGet$content() {
		return content;
	}

	@Override
	public long realmGet$createTime() {
		return createTime;
	}

	@Override
	public String realmGet$friendId() {
		return friendId;
	}

	@Override
	public boolean realmGet$hasAttach() {
		return hasAttach;
	}

	@Override
	public String realmGet$id() {
		return id;
	}

	@Override
	public String realmGet$nickname() {
		return nickname;
	}

	@Override
	public String realmGet$otherFriendId() {
		return otherFriendId;
	}

	@Override
	public String realmGet$otherFriendNickName() {
		return otherFriendNickName;
	}

	@Override
	public String realmGet$parentShowId() {
		return parentShowId;
	}

	@Override
	public int realmGet$showType() {
		return showType;
	}

	/**
	 * These setters do no filtering; the null and "null" checks live only in the public setters.
	 */
	@Override
	public void realmSet$agentId(String agentId) {
		this.agentId = agentId;
	}

	@Override
	public void realmSet$content(String content) {
		this.content = content;
	}

	@Override
	public void realmSet$createTime(long createTime) {
		this.createTime = createTime;
	}

	@Override
	public void realmSet$friendId(String friendId) {
		this.friendId = friendId;
	}

	@Override
	public void realmSet$hasAttach(boolean hasAttach) {
		this.hasAttach = hasAttach;
	}

	@Override
	public void realmSet$id(String id) {
		this.id = id;
	}

	@Override
	public void realmSet$nickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	public void realmSet$otherFriendId(String otherFriendId) {
		this.otherFriendId = otherFriendId;
	}

	@Override
	public void realmSet$otherFriendNickName(String otherFriendNickName) {
		this.otherFriendNickName = otherFriendNickName;
	}

	@Override
	public void realmSet$parentShowId(String parentShowId) {
		this.parentShowId = parentShowId;
	}

	@Override
	public void realmSet$showType(int showType) {
		this.showType = showType;
	}
}
