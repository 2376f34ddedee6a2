/*
 * Stand-in for io.realm.RealmMigration, used because Realm cannot be had from Maven Central. The
 * in-memory Realm starts empty each run, so it never calls migrate.
 */
package io.realm;

public interface RealmMigration {
	void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
