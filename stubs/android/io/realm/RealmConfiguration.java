/*
 * Stand-in for io.realm.RealmConfiguration (0.88-era API), used because Realm cannot be had from
 * Maven Central. The in-memory Realm keeps its data by the file the configuration names (the name in
 * the app's files folder, where Realm keeps its file, so a new app data folder starts empty); the schema version,
 * migration and delete flag are kept, but memory starts empty, so no migration is ever needed.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
	final String mPath;
	final long mSchemaVersion;
	final RealmMigration mMigration;
	final boolean mDeleteRealmIfMigrationNeeded;

	private RealmConfiguration(Builder builder) {
		mPath = new File(builder.mDir, builder.mName).getAbsolutePath();
		mSchemaVersion = builder.mSchemaVersion;
		mMigration = builder.mMigration;
		mDeleteRealmIfMigrationNeeded = builder.mDeleteRealmIfMigrationNeeded;
	}

	public static class Builder {
		private final File mDir;
		private String mName = "default.realm";
		private long mSchemaVersion;
		private RealmMigration mMigration;
		private boolean mDeleteRealmIfMigrationNeeded;

		public Builder(Context context) {
			mDir = context.getFilesDir();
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
