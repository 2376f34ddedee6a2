/*
 * Application subclass that, on startup, creates and registers the IWXAPI handle, stores itself as
 * a process-wide singleton and builds two Realm configurations, one for accounts and one for
 * system data. The Realm getters open databases from those configurations and the clear methods
 * use the getters, so buildDBConfig must run first, which onCreate does. toOtherActivity turns an
 * integer flag into a screen launch or an alarm. A tag-keyed map of Activity references lets
 * callers finish registered screens one at a time or all at once.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemDoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.FamilyMemberEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindTakeMedicineEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindVisitEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ShowEntity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FZZSPApplication extends FZZSApplication {
	/**
	 * Shared static handle; the null check in onCreate keeps an existing handle rather than
	 * creating a second one.
	 */
	public static IWXAPI api;
	/**
	 * Null until onCreate reaches its assignment, so getInstance() returns null before that.
	 */
	private static FZZSPApplication instance;
	private RealmConfiguration mAccountsRealmConfiguration, mSystemRealmConfiguration;
	/**
	 * Keyed by caller-chosen tags; putting an existing tag replaces the stored Activity without
	 * finishing the old one.
	 */
	private Map<String, Activity> activitysMap = new HashMap<String, Activity>();

	public static FZZSPApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			if (api == null) {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
			}
			api.registerApp("YOUR_WECHAT_APP_ID");
			// The assignment comes after the SDK calls, so an exception from them leaves instance
			// null and both configurations unbuilt.
			instance = this;
			buildDBConfig();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void buildDBConfig() {
		try {
			// Realm calls migrate when the stored file's schema version is below 3; oldVersion is
			// advanced one step at a time so later checks see the updated value.
			mAccountsRealmConfiguration = new RealmConfiguration.Builder(this).name("accounts_database").schemaVersion(3).migration(new RealmMigration() {
				@Override
				public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
					RealmSchema schema = realm.getSchema();
					if (oldVersion == 1) {
						oldVersion++;
					}
				}
			}).build();
			mSystemRealmConfiguration = new RealmConfiguration.Builder(this).name("system_database").schemaVersion(5).migration(new RealmMigration() {
				@Override
				public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
					RealmSchema schema = realm.getSchema();
					// The checks are separate ifs, not else-if, so one call can pass several: a
					// stored version 1 becomes 2 here and then 3 below.
					if (oldVersion == 1) {
						oldVersion++;
					}
					if (oldVersion == 2) {
						oldVersion++;
					}
				}
			}).build();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns an open Realm that the caller must close, as clearAccountRealm does in its finally
	 * block.
	 */
	public Realm getAccountsRealm() {
		Realm mRealm = null;
		try {
			mRealm = Realm.getInstance(mAccountsRealmConfiguration);
		} catch (RealmMigrationNeededException e) {
			// The field is replaced, so every later call also uses the config that deletes and
			// recreates the file when the schema differs; stored accounts are lost in that case.
			mAccountsRealmConfiguration = new RealmConfiguration.Builder(this).name("accounts_database").schemaVersion(3).deleteRealmIfMigrationNeeded().build();
			mRealm = Realm.getInstance(mAccountsRealmConfiguration);
		}
		return mRealm;
	}

	/**
	 * 清除账号
	 */
	public void clearAccountRealm() {
		Realm mRealm = getAccountsRealm();
		try {
			// Realm allows writes only inside a transaction, so the clear is wrapped in begin and
			// commit.
			mRealm.beginTransaction();
			mRealm.clear(AccountEntity.class);
			mRealm.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// If clear or commit throws, the open transaction is cancelled so the Realm is not
			// closed with a pending write.
			if (mRealm != null && mRealm.isInTransaction()) {
				mRealm.cancelTransaction();
			}
		} finally {
			// Closing here releases the instance opened at the top, on both the success and the
			// failure paths.
			if (mRealm != null) {
				mRealm.close();
			}
		}
	}

	public Realm getSystemRealm() {
		Realm mRealm = null;
		try {
			mRealm = Realm.getInstance(mSystemRealmConfiguration);
		} catch (RealmMigrationNeededException e) {
			mSystemRealmConfiguration = new RealmConfiguration.Builder(this).name("system_database").schemaVersion(5).deleteRealmIfMigrationNeeded().build();
			mRealm = Realm.getInstance(mSystemRealmConfiguration);
		}
		return mRealm;
	}

	/**
	 * All seven entity tables are cleared in one transaction: either every clear is committed or,
	 * on an exception, none are. AccountEntity is held in the accounts Realm and is cleared only
	 * by clearAccountRealm.
	 */
	public void clearSystemRealm() {
		Realm mRealm = getSystemRealm();
		try {
			mRealm.beginTransaction();
			mRealm.clear(AttachEntity.class);
			mRealm.clear(CircleEntity.class);
			mRealm.clear(CommonProblemEntity.class);
			mRealm.clear(FamilyMemberEntity.class);
			mRealm.clear(CommonProblemDoctorEntity.class);
			mRealm.clear(ShowEntity.class);
			mRealm.clear(AlarmRemindEntity.class);
			mRealm.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			if (mRealm != null && mRealm.isInTransaction()) {
				mRealm.cancelTransaction();
			}

		} finally {
			if (mRealm != null) {
				mRealm.close();
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void loadImageConfig(HttpURLConnection arg0) {

	}

	@Override
	public void toOtherActivity(Object arg0) {

	}

	@Override
	public void toOtherActivity(Context context, int activityFlag, Object obj) {
		Intent intent = new Intent();
		switch (activityFlag) {
			// This case starts the login screen through the Application itself rather than through
			// context, which requires FLAG_ACTIVITY_NEW_TASK; setFlags replaces any earlier flags,
			// and CLEAR_TASK finishes the task's other activities. obj, when present, is passed in
			// its string form.
			case 16402:
				intent.setClass(context, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				if (obj != null) {
					intent.putExtra("extra_data", obj.toString());
				}
				startActivity(intent);
				break;
			// Also started through the Application; CLEAR_TOP reuses an existing login screen and
			// drops the activities above it.
			case Constants.TO_LOGIN_PAGE:
				intent.setClass(context, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			// obj must be a boxed Long holding epoch milliseconds for RTC_WAKEUP; a null or
			// Integer obj throws at the cast. With request code 0 and the same intent, getActivity
			// returns the same PendingIntent, so a new call replaces any pending splash alarm.
			case Constants.TO_REMIND_TO_SPLASH_ACTIVITY:
				intent.setClass(context, SplashActivity.class);
				PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
				AlarmManager aManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				// 在指定时间开启欢迎界面
				aManager.set(AlarmManager.RTC_WAKEUP, (long) obj, pi);
				break;
			// context must be an Activity because of the cast; the result returns to it with the
			// flag value as request code, and obj, when present, must be a
			// RemindTakeMedicineEntity.
			case Constants.TO_TAKE_MEDICINE_TO_REMIND:
				intent.setClass(context, AddTakeMedicineActivity.class);
				intent.setAction("patient_add_medicine_action");
				if (obj != null)
					intent.putExtra("extra_data", (RemindTakeMedicineEntity) obj);
				((Activity) context).startActivityForResult(intent, Constants.TO_TAKE_MEDICINE_TO_REMIND);
				break;
			// Same pattern as the medicine case: an Activity context and, when present, a
			// RemindVisitEntity.
			case Constants.TO_VISIT_DOCTOR_TO_REMIND:
				intent.setClass(context, AddVisitRemindActivity.class);
				intent.setAction("patient_add_visit_remind_action");
				if (obj != null)
					intent.putExtra("extra_data", (RemindVisitEntity) obj);
				((Activity) context).startActivityForResult(intent, Constants.TO_VISIT_DOCTOR_TO_REMIND);
				break;
			case Constants.TO_QUESTIONNAIRE_SURVEY:
				intent.setClass(context, DoctorQuestionnaireActivity.class);
				context.startActivity(intent);
				break;
			case Constants.TO_DOCTOR_CALENDAR:
				intent.setClass(context, DoctorWatchActivity.class);
				intent.putExtra("extra_data", (Serializable) obj);
				context.startActivity(intent);
				break;
			case 16386:
				intent.setClass(context, PersonCaseHistoryTreeActivity.class);
				context.startActivity(intent);
				break;
			case Constants.TO_COLLECTION:
				intent.setClass(context, PatientCollectionActivity.class);
				if (obj != null)
					intent.putExtra("extra_data", obj.toString());
				context.startActivity(intent);
				break;
			default:
				break;
		}
	}

	public void addToActivityPool(Activity activity, String activityTag) {
		activitysMap.put(activityTag, activity);
	}

	/**
	 * Matching ignores case, so "Main" and "main" both match; removal goes through the iterator to
	 * avoid ConcurrentModificationException. activityTag must not be null.
	 */
	public void destroyOneActivity(String activityTag) {
		for (Iterator<String> it = activitysMap.keySet().iterator(); it.hasNext();) {
			String activitytemp = it.next();
			if (activityTag.equalsIgnoreCase(activitytemp)) {
				Activity ActivityTemp = activitysMap.get(activitytemp);
				if (ActivityTemp != null) {
					ActivityTemp.finish();
				}
				it.remove();
			}
		}
	}

	/**
	 * 关闭所有曾经保存的Activity
	 */
	public void clearAllSaveActvities() {
		for (Activity ActivityTemp : activitysMap.values()) {
			if (ActivityTemp != null) {
				ActivityTemp.finish();
			}
		}
		// The map is cleared after the loop because removing entries during the for-each would
		// throw.
		activitysMap.clear();
	}

	@Override
	public void toLoginActivity(Context context){
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// handlers made without a screen hand the Application here
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (context instanceof Activity) ((Activity) context).finish();
	}
}
