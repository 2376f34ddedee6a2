/*
 * Holds app-wide constants: request and result codes, intent extra keys, broadcast action strings,
 * message and question type codes, and REST endpoint URLs. The URLs are built by appending fixed
 * paths to two base domains that are read from system properties when the class initializes. Five
 * static methods build storage directory paths from the same three steps: choose external storage
 * when CommonHelper.checkSDCard() is true and the app's internal files directory otherwise, add a
 * folder name taken from string resources, then add a subfolder. The class has no mutable state,
 * but the directory methods need FZZSApplication.getInstance() to return a running application.
 */
package com.alderen.mobile.android.base.lib.common;

import android.os.Environment;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.lib.util.CommonHelper;

@Deprecated
public class Constants {
	//启动页需要跳转的界面
	public static final int TO_DOCTOR_CALENDAR = 16385;
	public static final int TO_TAKE_MEDICINE_TO_REMIND = 16387;
	public static final int TO_VISIT_DOCTOR_TO_REMIND = 16388;
	public static final int TO_QUESTIONNAIRE_SURVEY = 16389;
	public static final int TO_COLLECTION = 16390;
	public static final int TO_QUICK_REPLY = 16391;
	public static final int TO_REMIND_TO_SPLASH_ACTIVITY = 16400;
	public static final int TO_LOGIN_PAGE = 16401;
    // 两个服务器地址: 系统属性 fzzs.server.health / fzzs.server.im 可改为其他地址
    public static final String HEALTHIM_SERVER_DOMAIN = java.lang.System.getProperty("fzzs.server.health", "http://203.0.113.10/");
    public static final String HEALTHIM_LOGOFF = HEALTHIM_SERVER_DOMAIN + "Account/LogOff";
    public static final String HEALTHIM_MEMBER = HEALTHIM_SERVER_DOMAIN + "api/Member";
    public static final String HEALTHIM_COLLECTION = HEALTHIM_SERVER_DOMAIN + "api/Collection";
    public static final String HEALTHIM_SMS = HEALTHIM_SERVER_DOMAIN + "api/SmsCode";
    public static final String HEALTHIM_MEDICINE_REMIND = HEALTHIM_SERVER_DOMAIN + "api/MedicineReminder";
    public static final String HEALTHIM_FEEDBACK = HEALTHIM_SERVER_DOMAIN + "api/feedbacks";
    public static final String HEALTHIM_ACCOUNT_DOCTOR = HEALTHIM_SERVER_DOMAIN + "api/Account/Doctor";
    public static final String HEALTHIM_CASE_LIBRARY = HEALTHIM_SERVER_DOMAIN + "api/CaseLibrary";
    public static final String HEALTHIM_COINS_DOCTORLASTWEEKCOINS = HEALTHIM_SERVER_DOMAIN + "api/Coins/DoctorLastWeekCoins";
    public static final String HEALTHIM_COINS = HEALTHIM_SERVER_DOMAIN + "api/Coins";
    public static final String HEALTHIM_ACCOUNT = HEALTHIM_SERVER_DOMAIN + "api/Account";
    public static final String HEALTHIM_ACCOUNT_PATIENT = HEALTHIM_SERVER_DOMAIN + "api/Account/Patient";
    public static final String HEALTHIM_LOGIN = HEALTHIM_SERVER_DOMAIN + "Account/Login";
    public static final String HEALTHIM_FAQ = HEALTHIM_SERVER_DOMAIN + "api/faq";
    public static final String HEALTHIM_QUESTIONNAIRE = HEALTHIM_SERVER_DOMAIN + "api/Questionnaire";
    public static final String HEALTHIM_QUESTIONNAIRE_FOR_PATIENT = HEALTHIM_SERVER_DOMAIN + "api/QuestionnaireAnswer";
    public static final String HEALTHIM_REMIND = HEALTHIM_SERVER_DOMAIN + "api/Remind";
    public static final String HEALTHIM_UNREADCOUNT = HEALTHIM_SERVER_DOMAIN + "api/UnreadCount";
    /**
     * The IM endpoints use this second base, which can be overridden on its own. Its default
     * differs from the health base by port only.
     */
    public static final String IM_SERVER_DOMAIN = java.lang.System.getProperty("fzzs.server.im", "http://203.0.113.10:8080/");
    public static final String IM_LOGIN = IM_SERVER_DOMAIN + "Account/Login";

    /**
     * The version endpoint uses the health base, not the IM base.
     */
    public static final String SYSTEM_VERSION = HEALTHIM_SERVER_DOMAIN + "api/versions";


    /**
     * 该应用的角色值（0-> 医生）
     */
    public static final String FZZS_APPVALUE_DOCTOR = "0";


	/**
	 * The three question type codes are declared out of numeric order: text is 1, single is 2 and
	 * multi is 3.
	 */
	public static final int SINGLE_QUESTION_TYPE = 0x02;
	public static final int TEXT_QUESTION_TYPE = 0x01;
	public static final int MULTI_QUESTION_TYPE = 0x03;
	public static final String THE_TOTAL_NUMBER_OF_THE_OPTIONAL = "The_total_number_of_the_optional";
	public static final float MAX_SOUND_RECORD_TIME = 60f;
	public static final int ATTACHMENT_TYPE_PICTURE = 2;
	public static final int GENERAL_PATIENT = 2;
	public static final String NEW_FRIEND_MODULE = "Contact";
	public static final String CIRCLE_MODULE = "Show";
	// 聊天消息模块
	public static final String CHAT_MESSAGE_MODULE = "IM";
	public static final String COMMON_PROBLEM_MODULE = "CommonProblem";
	public static final String MEMBERSHIP_EXPIRES_MODULE = "My";
	public static final String QUESTIONNAIRE_MODULE = "Questionnaire";
	public static final int CIRCLE_CONTENT_MAX_LINE = 6;

	public static final int CONTACTS_TYPE_DOCTOR = 1;
	public static final int CONTACTS_TYPE_PATIENT = 2;

	public static final int PHOTO_COUNT_OF_LINE = 3;


	/**
	 * Only IM_SHOW, IM_CONTACT and IM_CONTACT_LABEL resolve against IM_SERVER_DOMAIN.
	 */
	public static final String IM_SHOW = IM_SERVER_DOMAIN + "api/Show";
	/**
	 * In spite of its IM_ prefix, this endpoint is built on HEALTHIM_SERVER_DOMAIN, so it follows
	 * the fzzs.server.health property.
	 */
	public static final String IM_SETTING_CHECK_PROJECT = HEALTHIM_SERVER_DOMAIN + "api/ConsultingType";

	public static final String IM_CONTACT = IM_SERVER_DOMAIN + "api/Contact";
	public static final String IM_CONTACT_LABEL = IM_SERVER_DOMAIN + "api/Label";

	/**
	 * The four IM_DOCTOR_FUZHEN_* endpoints are also built on the health base. The remind and
	 * reply paths are separate resources, not sub-paths of api/Consulting, except for
	 * Consulting/RemindDoctor.
	 */
	public static final String IM_DOCTOR_FUZHEN_SERVICE_PRICE = HEALTHIM_SERVER_DOMAIN + "api/ServicePrice";
	public static final String IM_DOCTOR_FUZHEN_CONSULTING = HEALTHIM_SERVER_DOMAIN + "api/Consulting";
	public static final String IM_DOCTOR_FUZHEN_REMIND_DOCTOR_CONSULTING = HEALTHIM_SERVER_DOMAIN + "api/Consulting/RemindDoctor";
	public static final String IM_DOCTOR_FUZHEN_REPLY_CONSULTING = HEALTHIM_SERVER_DOMAIN + "api/ReplyConsulting";
	//user role value
	public static final String SERVER_DOCTOR_ROLE= "doctor";
	public static final String SERVER_PATIENT_ROLE = "patient";

	public static final int MALE_SEX = 0x01;
	public static final String DEFAULT_AUDIO_SUFFIX = ".amr";
	public static final String ATTACH_TYPE_IMAGE_POSTFIX_JPEG = ".jpg";
	/**
	 * This int field is named System, so inside this class the simple name System refers to the
	 * field. That is why the domain lookups above spell out java.lang.System. The values 1, 2 and
	 * 4 are distinct bits, so they can be OR-ed into a mask: Doctor | Patient is 6.
	 */
	public static final int System = 0x01;
	public static final int Doctor = 0x02;
	public static final int Patient = 0x04;

	// server message type
	public static final String SERVER_TAKE_MEDICINE_MESSAGE_TYPE = "6";
	public static final String SERVER_AUDIO_MESSAGE_TYPE = "2";
	public static final String SERVER_IMAGE_MESSAGE_TYPE = "3";
	public static final String SERVER_FILE_MESSAGE_TYPE = "4";
	public static final String SERVER_QUESTIONNAIRE_MESSAGE_TYPE = "7";
	public static final String SERVER_VISIT_REMIND_MESSAGE_TYPE = "8";

	/**
	 * The result always ends in "/", so callers can append a file name directly. For example, an
	 * external path P and folder resource F give P/F/. The method only builds the string and never
	 * creates the directory.
	 */
	public static String getRootDir() {
		String rootDir = null;
		if (CommonHelper.checkSDCard()) {
			rootDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			// The fallback is the app-private files directory, which is a different tree from
			// external storage. Files written while a card was reported present will not be found
			// here after checkSDCard() turns false.
			rootDir = FZZSApplication.getInstance().getFilesDir().getPath();
		}
		String root_folder = FZZSApplication.getInstance().getResources()
				.getString(R.string.fzzs_root_folder);
		return rootDir + "/" + root_folder + "/";
	}

	/**
	 * Audio cache path: the same storage choice as getRootDir() with "audioCache/" added.
	 * checkSDCard() is evaluated again on every call, so two calls can return different roots if
	 * the storage state changes between them.
	 */
	public static String getAudioCacheDir() {
		String rootDir = null;
		if (CommonHelper.checkSDCard()) {
			rootDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			rootDir = FZZSApplication.getInstance().getFilesDir().getPath();
		}
		String root_folder = FZZSApplication.getInstance().getResources()
				.getString(R.string.fzzs_root_folder);
		return rootDir + "/" + root_folder + "/" + "audioCache/";
	}

	/**
	 * Picture cache path: the same root logic, ending in "picCache/" with a trailing slash.
	 */
	public static String getPictureCacheDir() {
		String rootDir = null;
		if (CommonHelper.checkSDCard()) {
			rootDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			rootDir = FZZSApplication.getInstance().getFilesDir().getPath();
		}
		String root_folder = FZZSApplication.getInstance().getResources()
				.getString(R.string.fzzs_root_folder);
		return rootDir + "/" + root_folder + "/" + "picCache/";
	}

	/**
	 * Despite its name, this method returns the "systemCache/" subfolder under the same root. The
	 * root is chosen by the same external-or-internal check.
	 */
	public static String getDatabaseDir() {
		String rootDir = null;
		if (CommonHelper.checkSDCard()) {
			rootDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			rootDir = FZZSApplication.getInstance().getFilesDir().getPath();
		}
		String root_folder = FZZSApplication.getInstance().getResources()
				.getString(R.string.fzzs_root_folder);
		return rootDir + "/" + root_folder + "/" + "systemCache/";
	}

	/**
	 * Small photo path: the same root logic, ending in "smallPhoto/".
	 */
	public static String getSmallPhotoDir() {
		String rootDir = null;
		if (CommonHelper.checkSDCard()) {
			rootDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			rootDir = FZZSApplication.getInstance().getFilesDir().getPath();
		}
		String root_folder = FZZSApplication.getInstance().getResources()
				.getString(R.string.fzzs_root_folder);
		return rootDir + "/" + root_folder + "/" + "smallPhoto/";
	}

	/**
	 * Extra keys are plain strings. The sender and the receiver of an Intent must use the same
	 * constant, or the lookup silently returns no value.
	 */
	public static final String EXTRA_NUMBER = "extra_number";
	public static final String EXTRA_CHAT_USER_ID = "chat_user_id";
	public static final String EXTRA_HAS_NEWMESSAGE = "extra_has_newmessage";


	public static final String EXTRA = "extra_data";
	public static final String EXTRA_CURRENT_POSITION = "extra_current_position";
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	public static final String USER_ID = "user_id";
	public static final String USER_PORTRAITLOCALPATH = "user_portraitLocalPath";
	public static final String USER_PORTRAITURL = "user_portraitUrl";
	public static final String CURRENT_POSITION = "current_position";
	public static final int MAX_PHOTO_LINES = 3;
	public static final String USER_ROLE = "user_role";

	public static final String DOCTOR_DATA = "doctor_data";
	public static final String PATIENT_DATA = "patient_data";
	public static final String EXTRA_ENTITY = "extra_entity";
	public static final String EXTRA_RETURN_ACTIVITY = "extra_activity";
	/**
	 * These role codes do not match the other role encodings in this class. DOCTOR_ROLE is 2 and
	 * PATIENT_ROLE is 1, while Doctor is 2 and Patient is 4, CONTACTS_TYPE_DOCTOR is 1,
	 * SERVER_DOCTOR_ROLE is "doctor" and FZZS_APPVALUE_DOCTOR is "0". Convert explicitly between
	 * them instead of passing one as another.
	 */
	public static final int DOCTOR_ROLE = 0x02;
	public static final int PATIENT_ROLE = 0x01;
	public static final String EXTRA_APP_ROLE = "extra_app_role";
	public static final int DEFAULT_MESSAGE_STATE = 0;
	public static final int SUCCESS_MESSAGE_STATE = 2;

	public static final int MESSAGE_QUEUE_LIMIT = 40;

	public static final String EDIT_PERSON_INFO_PORTRAIT_RECEIVER = "edit_person_info_portrait_receiver";
	public static final String VIEW_PORTRAIT_ACTION = "view_portrait_action";
	public static final String REFRESH_PUBLISH_CIRCLE_STATE_ACTION = "refresh_publish_circle_state_action";
	public static final String PUBLISH_VIEW_PHOTO_ACTION = "publish_view_photo_action";
	public static final String SEND_QUESTIONNAIRE_ACTION = "send_questionnaire_action";
	public static final int UPLOAD_IMG_FAILED = 0x1050;
	public static final String SELECT_PHOTO_FOR_PUBLISH = "select_photo_for_publish";
	public static final String SELECT_PHOTO_FOR_CHAT = "select_photo_for_chat";
	/**
	 * Price types use the bits 1, 2 and 4. Service types below use 1, 2, 4 and 8, so VIP is 2 as a
	 * price type but 4 as a service type. Values from the two groups are not interchangeable.
	 */
	public static final int SERVICE_PRICE_TYPE_GENERAL = 0x01;
	public static final int SERVICE_PRICE_TYPE_VIP = 0x02;
	public static final int SERVICE_PRICE_TYPE_URGENT = 0x04;

	public static final int SERVICE_TYPE_FIRST_FREE = 0x01;
	public static final int SERVICE_TYPE_FREE = 0x02;
	public static final int SERVICE_TYPE_VIP = 0x04;
	public static final int SERVICE_TYPE_URGENT = 0x08;
	/**
	 * The file save types 4 and 5 are plain codes, not bit flags. 5 would overlap bits 1 and 4 if
	 * it were OR-ed with another value.
	 */
	public static final int FILE_SAVE_TYPE_AUDIO = 0x04;
	public static final int FILE_SAVE_TYPE_IMAGE = 0x05;
	public static final String PATIENT_EDIT_MEDICINE_ACTION = "patient_edit_medicine_action";
	public static final String USER_ALIPAY_ACCOUNT = "user_alipay_account";
	public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
	/**
	 * Doctor positions are single bits (1, 2, 4, 8), so each position gets its own bit and a set
	 * of positions can be OR-ed together.
	 */
	public static final int DOCTOR_POSITION_RESIDENTDOCTOR = 0x01;
	public static final int DOCTOR_POSITION_ATTENDINGDOCTOR = 0x02;
	public static final int DOCTOR_POSITION_ASSOCIATEPROFESSOR = 0x04;
	public static final int DOCTOR_POSITION_PROFESSOR = 0x08;
	public static final String VISIT_LIST_ITEM_TYPE_KEY = "visit_item_type";

	public static final int VISIT_LIST_ITEM_TYPE_CONSULTING = 0x01;
	public static final int VISIT_LIST_ITEM_TYPE_CHECK = 0x02;

	/**
	 * Small codes such as these reuse values from other groups; 3, for example, is also
	 * MULTI_QUESTION_TYPE. They only have meaning inside the code that reads this particular
	 * group.
	 */
	public static final int RECORD_AUDIO_TOO_LONG = 0x03;
	public static final int GET_VERIFY_CODE_WHAT = 0x06;
	public static final int GET_VERIFY_CODE_FAILED = 0x08;
	public static final String PATIENT_ADD_MEDICINE_ACTION = "patient_add_medicine_action";
	public static final String PATIENT_ADD_VISIT_REMIND_ACTION = "patient_add_visit_remind_action";
	public static final String PATIENT_EDIT_VISIT_REMIND_ACTION = "patient_edit_visit_remind_action";
	public static final String PATIENT_EDIT_OTHER_REMIND_ACTION = "patient_edit_other_remind_action";
	public static final int NETWORK_CONNECT_TIMEOUT = 30000;
	public static final String PUSH_RECEIVED_QUESTIONNAIRE_ACTION = "push_received_questionnaire_action";
	public static final String PUSH_CHAT_MESSAGE_ACTION = "push_chat_message_action";
	public static final String PUSH_MEMBERSHIP_EXPIRES_ACTION = "push_membership_expires_action";
	public static final String PUSH_RECHARGE_ACTION = "push_recharge_action";
	public static final String PUSH_CIRCLE_REMIND_SOMEONE_ACTION = "push_circle_remind_someone_action";
	public static final String PUSH_NEW_FRIEND_ACTION = "push_new_friend_action";

	public static final String SELECT_FRIENDS_TO_SAVE_ACTION = "select_friends_to_save_action";
	public static final String SELECT_FRIENDS_BACK_TO_SAVE_EXTRA = "select_friends_back_to_save_extra";
	public static final String SELECT_FRIENDS_TO_SAVE_EXTRA = "select_friends_to_save_extra";
	public static final String SELECT_COUNT = "select_count";
	public static final String SAVE_BACK_TO_FRIENDS_EXTRA = "save_back_to_friends_extra";
	public static final String SAVE_TO_FRIENDS_EXTRA = "save_to_friends_extra";
	public static final String SAVE_BACK_TO_LABELS_EXTRA = "save_back_to_labels_extra";
	public static final String LABELS_TO_SELECT_FRIENDS_ACTION = "labels_to_select_friends_action";
	public static final String SAVE_LABELS_TO_SELECT_FRIENDS_ACTION = "save_labels_to_select_friends_action";
	public static final String LABELS_ITEM_TO_SAVE_ACTION = "labels_item_to_save_action";
	public static final String LABELS_DELETE_FRIENDS_ACTION = "labels_delete_friends_action";

	/**
	 * The medicine selector codes sit in the 0x2001 to 0x2007 range, apart from the 0x10xx codes
	 * below. Codes 0x2002 through 0x2004 are not assigned here.
	 */
	public static final int SELECT_TAKE_MEDICINE_CYCLE_ACTION = 0x2001;
	public static final int SELECT_TAKE_MEDICINE_TIME_ACTION = 0x2005;
	public static final int SELECT_TAKE_MEDICINE_START_DATE_ACTION = 0x2006;
	public static final int SELECT_TAKE_MEDICINE_END_DATE_ACTION = 0x2007;
	public static final int RECEIVE_MAX_VOLUME = 0x04;
	/**
	 * These request codes are hexadecimal: 0x1010 is 4112, not 1010. They are distinct within the
	 * 0x10xx range, which UPLOAD_IMG_FAILED (0x1050) also uses, so one result handler can tell
	 * them apart.
	 */
	public static final int TAKE_PHOTO_CODE = 0x1001;
	public static final int SELECT_PHOTO_CODE = 0x1002;
	public static final int PUBLISH_CIRCLE_CODE = 0x1007;
	public static final int PATIENT_ADD_TAKE_MEDICINE_CODE = 0x1008;
	public static final int PATIENT_EDIT_TAKE_MEDICINE_CODE = 0x1009;
	public static final int ADD_QUESTIONNAIRE_CODE = 0x1027;
	public static final int VIEW_WEB_SHARE_CODE = 0x1018;
	public static final int LABELS_TO_SELECT_FRIENDS_CODE = 0x1015;
	public static final int SAVE_LABELS_TO_SELECT_FRIENDS_CODE = 0x1014;
	public static final int LABELS_ITEM_TO_SAVE_LABELS_CODE = 0x1017;
	public static final int SELECT_FRIENDS_TO_SAVE_LABELS_CODE = 0x1016;
	public static final int PATIENT_ADD_VIST_REMIND_CODE = 0x1010;
	public static final int PATIENT_EDIT_VISIT_REMIND_CODE = 0x1011;
	public static final int ADD_FAMILY_CODE = 0x1045;
	public static final String ADD_FAMILY_ACTION = "add_family_action";
	public static final String ADD_NEW_FAMILY_MEMBER_ACTION = "add_new_family_member_action";
	/**
	 * HANDLER_STOP_PLAY is 2, the same value as several other codes in this class. It is only
	 * unique among the values the same handler receives.
	 */
	public static final int HANDLER_STOP_PLAY = 0x02;
	/**
	 * These three keys carry the title, address and thumbnail address of a shared web page as
	 * separate extras. Set and read all three with these same keys.
	 */
	public static final String EXTRA_WEB_SHARE_TITLE = "extra_web_share_title";
	public static final String EXTRA_WEB_SHARE_ADDRESS = "extra_web_share_address";
	public static final String EXTRA_WEB_SHARE_THUMBNAIL_ADDRESS = "extra_web_share_thumbnail_address";
	public static final String EXTRA_PUBLISH_CIRCLE_ENTITY = "extra_publish_circle_entity";
	public static final int PAGE_SIZE = 20;
	public static final String SESSION_TABLE = "session_table";
}
