/*
 * Stand-in for io.realm.QueueEntityRealmProxyInterface, which Realm's annotation processor would
 * generate for QueueEntity; written by hand because Realm cannot be had from Maven Central.
 * QueueEntity implements it; the in-memory Realm reads the fields directly and never calls it.
 */
package io.realm;

public interface QueueEntityRealmProxyInterface {
	int realmGet$action();

	String realmGet$id();

	void realmSet$action(int value);

	void realmSet$id(String value);
}
