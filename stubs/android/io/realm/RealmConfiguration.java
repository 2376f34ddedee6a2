/*
 * Stand-in for io.realm.RealmConfiguration (0.88-era API), used because Realm cannot be had from
 * Maven Central. The in-memory Realm keeps its data by the configuration name; the schema version,
 * migration and delete flag are kept, but memory starts empty, so no migration is ever needed.
 */
package io.realm;

import android.content.Context;

public class RealmConfiguration {
	final String mName;
	final long mSchemaVersion;
	final RealmMigration mMigration;
	final boolean mDeleteRealmIfMigrationNeeded;

	private RealmConfiguration(Builder builder) {
		mName = builder.mName;
		mSchemaVersion = builder.mSchemaVersion;
		mMigration = builder.mMigration;
		mDeleteRealmIfMigrationNeeded = builder.mDeleteRealmIfMigrationNeeded;
	}

	public static class Builder {
		private String mName = "default.realm";
		private long mSchemaVersion;
		private RealmMigration mMigration;
		private boolean mDeleteRealmIfMigrationNeeded;

		public Builder(Context context) {
		}

		public Builder name(String filename) {
			mName = filename;
			return this;
		}

		public Builder schemaVersion(long schemaVersion) {
			mSchemaVersion = schemaVersion;
			return this;
		}

		public Builder migration(RealmMigration migration) {
			mMigration = migration;
			return this;
		}

		public Builder deleteRealmIfMigrationNeeded() {
			mDeleteRealmIfMigrationNeeded = true;
			return this;
		}

		public RealmConfiguration build() {
			return new RealmConfiguration(this);
		}
	}
}
