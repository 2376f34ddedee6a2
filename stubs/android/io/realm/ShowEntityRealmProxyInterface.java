/*
 * Stand-in for io.realm.ShowEntityRealmProxyInterface, which Realm's annotation processor would
 * generate for ShowEntity; written by hand because Realm cannot be had from Maven Central.
 * ShowEntity implements it; the in-memory Realm reads the fields directly and never calls it.
 */
package io.realm;

public interface ShowEntityRealmProxyInterface {
	String realmGet$agentId();

	String realmGet$content();

	long realmGet$createTime();

	String realmGet$friendId();

	boolean realmGet$hasAttach();

	String realmGet$id();

	String realmGet$nickname();

	String realmGet$otherFriendId();

	String realmGet$otherFriendNickName();

	String realmGet$parentShowId();

	int realmGet$showType();

	void realmSet$agentId(String value);

	void realmSet$content(String value);

	void realmSet$createTime(long value);

	void realmSet$friendId(String value);

	void realmSet$hasAttach(boolean value);

	void realmSet$id(String value);

	void realmSet$nickname(String value);

	void realmSet$otherFriendId(String value);

	void realmSet$otherFriendNickName(String value);

	void realmSet$parentShowId(String value);

	void realmSet$showType(int value);
}
