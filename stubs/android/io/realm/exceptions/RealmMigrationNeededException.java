/*
 * Stand-in for io.realm.exceptions.RealmMigrationNeededException, used because Realm cannot be had
 * from Maven Central. The app catches it around Realm.getInstance; the in-memory Realm starts
 * empty and never throws it.
 */
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}
