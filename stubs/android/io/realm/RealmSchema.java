/*
 * Stand-in for io.realm.RealmSchema, used because Realm cannot be had from Maven Central. The app
 * only holds it in a local variable inside a migration.
 */
package io.realm;

public class RealmSchema {
	RealmSchema() {
	}
}
