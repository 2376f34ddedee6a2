/*
 * Stand-in for io.realm.DynamicRealm, used because Realm cannot be had from Maven Central. Only the
 * parameter type of RealmMigration.migrate, which the in-memory Realm never calls.
 */
package io.realm;

public class DynamicRealm {
	private final RealmSchema mSchema = new RealmSchema();

	DynamicRealm() {
	}

	public RealmSchema getSchema() {
		return mSchema;
	}
}
