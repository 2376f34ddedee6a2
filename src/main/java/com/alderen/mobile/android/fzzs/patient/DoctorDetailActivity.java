/*
 * Shows a doctor's profile and weekly outpatient schedule for one family member, loaded from the
 * server. onCreate reads the logged-in user id, binds the views, takes the doctor and patient ids
 * from the intent extras, then requests the detail. The response string is parsed off the main
 * thread by AsynHelper into a DoctorEntity kept in friendEntity, which setDoctorInfo and
 * setWeekOutPatientTime then draw. onClickListener handles the back icon and a two-item dialog
 * that forwards friendEntity and the patient to PostConsultAndCheckActivity. onClick opens an SMS
 * composer that invites someone to download the app.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CommonDialog;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class DoctorDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private ScrollView scHeadView;
	private TextView tvName;
	private TextView tvlevel;
	private ImageView ivPortrait;
	private ImageView ivLevelIcon;
	private TextView tvPosition;
	private TextView tvHospital;
	private TextView tvTime;
	private TextView tvBelong;
	private TextView tvSun;
	private TextView tvSunTime;
	private TextView tvMon;
	private TextView tvMonTime;
	private TextView tvTue;
	private TextView tvTueTime;
	private TextView tvWed;
	private TextView tvWedTime;
	private TextView tvThu;
	private TextView tvThuTime;
	private TextView tvFri;
	private TextView tvFriTime;
	private TextView tvSat;
	private TextView tvSatTime;
	private Button btnRecommended;
	private Button btnPostConsult;

	private VolleyUtils volleyUtils;
	/**
	 * A random UUID with the dashes removed, so 32 hex characters, fixed per activity instance and
	 * passed as the tag of every detail request made here.
	 */
	private final String REQUEST_TAG = UUID.randomUUID().toString()
			.replace("-", "");

	/**
	 * Set to true only when the loaded doctor level is "VIP"; it starts false and is never reset
	 * to false on a later load.
	 */
	private boolean isVIP = false;// 是否是vip用户

	private String doctorId;// 医生id
	private String patientId;// 家庭成员id
	private String patientName;// 家庭成员
	/**
	 * Defaults to an empty string when no session user is stored, so the "自己" check in
	 * setDoctorInfo then matches no real patient id.
	 */
	private String LoginUserID = "";

	/**
	 * 当前系统时间所在周数
	 */
	private int currentWeek;

	/**
	 * Null until the first successful detail response is parsed; both click handlers read it, so
	 * they see whatever the last load produced.
	 */
	private DoctorEntity friendEntity;
	private CommonDialog mCommonDialog;
	/**
	 * Holds 1 or 2 depending on the dialog choice and is sent as the "visit_item_type" extra.
	 */
	private int visitListItemType;
	private View parentView;
	private View rlHeadView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_doctor_detail_layout);
		((FZZSPApplication) getApplication()).addToActivityPool(this,
				"DoctorDetailActivity");
		// The logged-in user id comes from the "session_table" preferences file and is compared
		// with patientId to decide what the belong-to label shows.
		SharedPreferences prefs = this.getSharedPreferences(
				"session_table", Context.MODE_PRIVATE);
		LoginUserID = prefs.getString("user_id", "");
		// The order matters: initData uses rlHeadView, which initView binds, and getDoctorDetail
		// needs the ids that initData reads.
		initView();
		initData();
		getDoctorDetail();
	}

	public void initView() {

		scHeadView = (ScrollView) findViewById(R.id.consult_doctor_detail_layout_sc);
		ivPortrait = (ImageView) findViewById(R.id.consult_doctor_detail_layout_iv_portrait);
		btnRecommended = (Button) findViewById(R.id.consult_doctor_detail_layout_btn_introdution_patient);
		btnRecommended.setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.consult_doctor_detail_layout_tv_name);
		tvPosition = (TextView) findViewById(R.id.consult_doctor_detail_layout_tv_position);
		tvHospital = (TextView) findViewById(R.id.consult_doctor_detail_layout_tv_hospital);
		tvlevel = (TextView) findViewById(R.id.consult_doctor_detail_layout_tv_level_text);
		ivLevelIcon = (ImageView) findViewById(R.id.consult_doctor_detail_layout_iv_level_icon);
		tvBelong = (TextView) findViewById(R.id.consult_doctor_detail_layout_tv_belong);
		tvTime = (TextView) findViewById(R.id.consult_doctor_detail_layout_tv_time);
		tvSun = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_sun);
		tvSunTime = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_sun_time);
		tvMon = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_mon);
		tvMonTime = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_mon_time);
		tvTue = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_tue);
		tvTueTime = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_tue_time);
		tvWed = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_wed);
		tvWedTime = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_wed_time);
		tvThu = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_thu);
		tvThuTime = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_thu_time);
		tvFri = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_fri);
		tvFriTime = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_fri_time);
		tvSat = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_sat);
		tvSatTime = (TextView) findViewById(R.id.consult_doctor_detail_item_layout_tv_sat_time);
		rlHeadView = findViewById(R.id.consult_detail_rl_head_view);
		TextView cusTvRight = (TextView) findViewById(R.id.common_head_layout_tv_right);
		btnPostConsult = (Button) findViewById(R.id.consult_detail_btn_post_consult_check);
		btnPostConsult.setVisibility(View.VISIBLE);
		cusTvRight.setOnClickListener(this);
	}

	public void initData() {
		rlHeadView.setVisibility(View.VISIBLE);
		// Assumes the launching intent carries extras; a missing key leaves the id null, and
		// String.format then writes the text "null" into the request URL.
		Bundle bundle = getIntent().getExtras();
		doctorId = bundle.getString("extra_doctor_id");
		patientId = bundle.getString("extra_patient_id");
		patientName = bundle.getString("extra_patient_name");
	}

	/**
	 * Separate from onClick; this handles the header back icon and the post-consult button,
	 * neither of which initView registers with this listener.
	 */
	public void onClickListener(View view) {

		switch (view.getId()) {
		case R.id.common_head_layout_iv_left:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides any open soft keyboard before finishing, using the clicked view's window
			// token.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘
			finish();
			break;
		case R.id.consult_detail_btn_post_consult_check:
			String[] postConsultSelectItems = {
					getResources().getString(R.string.post_consult_head_view_left_text),
					getResources().getString(R.string.post_check_text) };
			// The dialog and its listener are built once and then reused, so its items and
			// callback stay fixed for the life of the activity.
			if (mCommonDialog == null) {
				mCommonDialog = new CommonDialog(this, 0,
						postConsultSelectItems);
				mCommonDialog
						.setCommonDialogItemListener(new CommonDialog.CommonDialogItemListener() {

							@Override
							public void back(int position) {
								Intent intent = new Intent();
								// Position 0 maps to type 1 and position 1 to type 2; any other
								// position keeps the previous value of visitListItemType.
								switch (position) {
								case 0:
									visitListItemType = 1;
									break;
								case 1:
									visitListItemType = 2;
									break;
								}
								intent.putExtra(
										"extra_intent_action",
										16408);
								intent.putExtra("extra_action_doctor_entity", friendEntity);
								intent.setClass(
										DoctorDetailActivity.this,
										PostConsultAndCheckActivity.class);
								intent.putExtra("extra_patient_name",
										patientName);
								intent.putExtra("extra_patient_id",
										patientId);
								intent.putExtra("visit_item_type",
										visitListItemType);
								startActivityForResult(intent,
										8201);
							}

						});
			}
			mCommonDialog.show();
			mCommonDialog.hideTitle();
			break;
		}
	}

	public void getDoctorDetail() {

		if (volleyUtils == null) {
			volleyUtils = new VolleyUtils();
		}
		// Builds the query by plain string formatting with no URL encoding, for example doctorId
		// "d1" and patientId "p2" give "...DoctorDetail?doctorId=d1&patientId=p2".
		String url = String.format("%s?doctorId=%s&patientId=%s",
				Constants.HEALTHIM_SERVER_DOMAIN + "Api/Consulting/DoctorDetail",
				doctorId, patientId);
		try {
			volleyUtils.get(String.class, url, REQUEST_TAG,
					new VolleyUtils.OnFinishedListener<String>() {

						@Override
						public void onSuccess(String response) {
							// The raw response is parsed on a background task, and back() then
							// assigns friendEntity and redraws the screen from the parsed entity.
							AsynHelper helper = new AsynHelper(
									AsynHelper.AsynHelperTag.REQUEST_DOCTOR_DETAIL_TAG);
							helper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {

								@Override
								public void back(Object object) {
									friendEntity = (DoctorEntity) object;
									// 设置医生信息
									setDoctorInfo();
								}
							});
							// On API 11 and later the task runs on a new cached thread pool
							// instead of AsyncTask's default executor; a null response is replaced
							// by an empty string in both paths.
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								helper.executeOnExecutor(Executors
										.newCachedThreadPool(), response == null ? ""
										: response);
							} else {
								helper.execute(response == null ? ""
										: response);
							}
						}

						@Override
						public void onFailed(VolleyError error) {
							VolleyUtils.processError(DoctorDetailActivity.this,
									error,
									new VolleyUtils.OnRequestTimeoutListener() {

										@Override
										public void onTimeout() {
											// A timeout re-issues the same request with no retry
											// limit, while network errors and other errors are
											// left to processError alone.
											getDoctorDetail();
										}
									},
									new VolleyUtils.OnNetworkErrorListener() {

										@Override
										public void onNetworkError() {

										}
									},
									new VolleyUtils.OnRequestOtherErrorListener() {

										@Override
										public void onResponseOtherError() {

										}
									});
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDoctorInfo() {
		try {
			// The portrait is skipped only when the local path is the literal text "null"; any
			// other value, including an empty one, is handed to Utils.loadPortrait.
			if (!"null".equals(friendEntity.getPortraitLocalPath())) {
				Utils.loadPortrait(this, ivPortrait,
						friendEntity.getPortraitLocalPath(),
						friendEntity.getPortraitUrlForDownLoad());
			}
			tvPosition.setText(String.format("%s  %s",
					friendEntity.getDepartment(), friendEntity.getTitleName()));
			tvName.setText(friendEntity.getNickname());
			tvHospital.setText(friendEntity.getHospital());
			// Shows "自己" when the patient is the logged-in user (compared without regard to case),
			// otherwise the entity's belong-to text.
			tvBelong.setText(LoginUserID.equalsIgnoreCase(patientId) ? "自己"
					: friendEntity.getBelongTo());
			// Level matching ignores case: "普通" shows a text label, "VIP" shows the icon and sets
			// isVIP, and any other value or null shows "-" for both level and expiry.
			if (friendEntity.getLevel() != null
					&& friendEntity.getLevel().equalsIgnoreCase("普通")) {
				tvlevel.setVisibility(View.VISIBLE);
				ivLevelIcon.setVisibility(View.GONE);
				tvlevel.setText("普通会员");
				tvTime.setText(String.format("%s%s", friendEntity.getEndTime(),
						" 到期"));
			} else if (friendEntity.getLevel() != null
					&& friendEntity.getLevel().equalsIgnoreCase("VIP")) {
				tvlevel.setVisibility(View.GONE);
				Drawable drawable = getResources().getDrawable(
						R.drawable.icon_vip);
				// The bounds are set on this drawable, but the icon itself is applied through
				// setBackgroundResource below.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				ivLevelIcon.setBackgroundResource(R.drawable.icon_vip);
				tvTime.setText(String.format("%s%s", friendEntity.getEndTime(),
						"  到期"));
				isVIP = true;
			} else {
				tvlevel.setVisibility(View.VISIBLE);
				ivLevelIcon.setVisibility(View.GONE);
				tvlevel.setText("-");
				tvTime.setText("-");
			}
			// Any exception in this method, including one thrown while parsing the schedule, is
			// caught below, leaving the views not yet set unchanged.
			setWeekOutPatientTime();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 设置周坐诊时间
	 */
	private void setWeekOutPatientTime() {
		// The order matters: clearing first stops an earlier load's slots from staying visible,
		// and currentWeek must be set before setCurrentBg reads it.
		cleanWatch();// 清空所有之前显示的坐诊时间
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives 0 to 6 and matches the
		// WatchCircle values; for example, Wednesday is 4, which gives 3.
		currentWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		setCurrentBg();// 当前时间背景色
		List<Map<String, Object>> lstWatchs = friendEntity.getLstWatchs();
		// A null list throws here and is caught by setDoctorInfo; an empty list leaves every slot
		// blank.
		if (lstWatchs.size() > 0) {
			int watchtime;
			for (int i = 0; i < lstWatchs.size(); i++) {
				Map<String, Object> map = lstWatchs.get(i);
				// A missing key throws on toString and a non-numeric value throws
				// NumberFormatException, and either ends drawing at that entry.
				watchtime = Integer.parseInt(map.get("WatchTime").toString()); // 1:上午
																				// 2:下午
																				// 3:全天
				if (watchtime > 0) {
					// WatchCircle values outside 0 to 6 match no case and are ignored; a later
					// entry for the same day overwrites an earlier one.
					int week = Integer
							.parseInt(map.get("WatchCircle").toString());
					switch (week) {
					case 0:
						// The Sunday slot is always green whatever the current day, unlike the
						// other days below.
						tvSunTime
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.green_rect_shape));
						// 坐诊时间
						if (watchtime == 3)
							tvSunTime.setText("全天");
						else if (watchtime == 1)
							tvSunTime.setText("上午");
						else if (watchtime == 2)
							tvSunTime.setText("下午");
						break;
					case 1:
						// 设置坐诊时间背景颜色 周天为0
						if (currentWeek == 0)
							tvMonTime.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.gray_rect_shape));
						else {
							if (currentWeek > week)
								tvMonTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_rect_shape));
							else
								tvMonTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.green_rect_shape));
						}
						// 坐诊时间
						if (watchtime == 3)
							tvMonTime.setText("全天");
						else if (watchtime == 1)
							tvMonTime.setText("上午");
						else if (watchtime == 2)
							tvMonTime.setText("下午");
						break;
					case 2:
						if (currentWeek == 0)
							tvTueTime.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.gray_rect_shape));
						else {
							if (currentWeek > week)
								tvTueTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_rect_shape));
							else
								tvTueTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.green_rect_shape));
						}
						// 坐诊时间
						if (watchtime == 3)
							tvTueTime.setText("全天");
						else if (watchtime == 1)
							tvTueTime.setText("上午");
						else if (watchtime == 2)
							tvTueTime.setText("下午");
						break;
					case 3:
						if (currentWeek == 0)
							tvWedTime.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.gray_rect_shape));
						else {
							if (currentWeek > week)
								tvWedTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_rect_shape));
							else
								tvWedTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.green_rect_shape));
						}
						// 坐诊时间
						if (watchtime == 3)
							tvWedTime.setText("全天");
						else if (watchtime == 1)
							tvWedTime.setText("上午");
						else if (watchtime == 2)
							tvWedTime.setText("下午");
						break;
					case 4:
						if (currentWeek == 0)
							tvThuTime.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.gray_rect_shape));
						else {
							if (currentWeek > week)
								tvThuTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_rect_shape));
							else
								tvThuTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.green_rect_shape));
						}
						// 坐诊时间
						if (watchtime == 3)
							tvThuTime.setText("全天");
						else if (watchtime == 1)
							tvThuTime.setText("上午");
						else if (watchtime == 2)
							tvThuTime.setText("下午");
						break;
					case 5:
						if (currentWeek == 0)
							tvFriTime.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.gray_rect_shape));
						else {
							if (currentWeek > week)
								tvFriTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_rect_shape));
							else
								tvFriTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.green_rect_shape));
						}
						// 坐诊时间
						if (watchtime == 3)
							tvFriTime.setText("全天");
						else if (watchtime == 1)
							tvFriTime.setText("上午");
						else if (watchtime == 2)
							tvFriTime.setText("下午");
						break;
					case 6:
						if (currentWeek == 0)
							tvSatTime.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.gray_rect_shape));
						else {
							if (currentWeek > week)
								tvSatTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_rect_shape));
							else
								tvSatTime
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.green_rect_shape));
						}
						// 坐诊时间
						if (watchtime == 3)
							tvSatTime.setText("全天");
						else if (watchtime == 1)
							tvSatTime.setText("上午");
						else if (watchtime == 2)
							tvSatTime.setText("下午");
						break;
					}
				}
			}
		}
	}

	/**
	 * 清空坐诊时间的文字和背景
	 */
	private void cleanWatch() {
		tvMonTime.setText("");
		tvMonTime.setBackgroundDrawable(null);
		tvTueTime.setText("");
		tvTueTime.setBackgroundDrawable(null);
		tvWedTime.setText("");
		tvWedTime.setBackgroundDrawable(null);
		tvThuTime.setText("");
		tvThuTime.setBackgroundDrawable(null);
		tvFriTime.setText("");
		tvFriTime.setBackgroundDrawable(null);
		tvSatTime.setText("");
		tvSatTime.setBackgroundDrawable(null);
		tvSunTime.setText("");
		tvSunTime.setBackgroundDrawable(null);
	}

	/**
	 * 设置当前日期背景色
	 */
	public void setCurrentBg() {
		// Only today's weekday label gets the green circle; this loop never removes a circle set
		// on another label.
		for (int i = 0; i < 7; i++) {
			switch (i) {
			case 0:
				if (currentWeek == i)
					tvSun.setBackgroundResource(R.drawable.green_cycle_shape);
				break;
			case 1:
				if (currentWeek == i)
					tvMon.setBackgroundResource(R.drawable.green_cycle_shape);
				break;
			case 2:
				if (currentWeek == i)
					tvTue.setBackgroundResource(R.drawable.green_cycle_shape);
				break;
			case 3:
				if (currentWeek == i)
					tvWed.setBackgroundResource(R.drawable.green_cycle_shape);
				break;
			case 4:
				if (currentWeek == i)
					tvThu.setBackgroundResource(R.drawable.green_cycle_shape);
				break;
			case 5:
				if (currentWeek == i)
					tvFri.setBackgroundResource(R.drawable.green_cycle_shape);
				break;
			case 6:
				if (currentWeek == i)
					tvSat.setBackgroundResource(R.drawable.green_cycle_shape);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.consult_doctor_detail_layout_btn_introdution_patient:
				// The body uses the doctor's nickname and department, so a click before the detail
				// has loaded fails with an exception that is caught and printed.
				String smsBody = String
						.format("下载复诊APP随时随地与%s 医生（%s）交流.下载地址:%s",
								friendEntity.getNickname(),
								friendEntity.getDepartment(),
								"http://app-download.example/patient");
				// "smsto:" with no number opens the SMS composer with no recipient filled in; if
				// no app handles it, startActivity throws and the catch below prints the error.
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:"));
				intent.putExtra("sms_body", smsBody);
				startActivity(intent);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
