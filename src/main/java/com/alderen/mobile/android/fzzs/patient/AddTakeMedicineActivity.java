/*
 * Lets the user create or edit a medication reminder: a name, a meal relation (no limit, before
 * meals or after meals), one to four doses a day with a time for each, and at most one photo. The
 * shared `data` entity holds every time slot, the meal type and the cycle. The fields
 * everydayTimes, beforeEveryDayTimes, beforeEatMedicineType and isDefalutTakeTime record what the
 * user changed, so that setMedicineCycle and shiftTimeForEatType know whether to keep, shift or
 * reset times. Saving runs submitRemind, then an optional photo upload, then requestRemind;
 * toCalendar schedules the alarms and stores a Realm record, and postRemind sends the JSON. Photo
 * results go from onActivityResult through a Handler to mHandleMessage, and a successful request
 * closes the screen with RESULT_OK.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.base.lib.listener.ShadowTouchListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.base.lib.view.DurationTimeDialog;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindTakeMedicineEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.util.AlarmUtils;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;

import io.realm.Realm;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTakeMedicineActivity extends BaseActivity {
	/**
	 * SUBMIT and UPDATEACTION are the two values stored in actionType. postRemind uses them to
	 * choose between POST and PUT, and the upload callback checks them before sending.
	 */
	private static final int SUBMIT = 2;// 提交
	private TextView tvSave = null;
	private static final int UPDATEACTION = 1;// 跟新
	boolean addResult = false;
	boolean isUpdate = false;
	private CusHeadView chHead = null;
	private EditText etMedicineName = null;
	private ShadowTouchListener shadowTouchListener = new ShadowTouchListener();
	/**
	 * Replaced by the entity parsed from the add response; no other code here reads it.
	 */
	private RemindTakeMedicineEntity remindTakeMedicineEntity = new RemindTakeMedicineEntity();
	/**
	 * The reminder being built or edited. It is a new instance in add mode, or the object
	 * deserialized from the "extra_data" extra in edit mode. All four time slots ({hour, minute}
	 * arrays or null), the meal type and the cycle index live here.
	 */
	private RemindTakeMedicineEntity data;
	private RadioGroup radioGroup;// 主
	private RadioGroup rgEverydayTimes;// 每天吃药时间
	private RadioButton rbunlimited;// 不限
	private RadioButton rbeatAfter;// 饭后
	private RadioButton rbeatBefore;// 饭前
	private RadioButton rbOneTimes;// 1次
	private RadioButton rbTwoTimes;// 2次
	private RadioButton rbThreeTimes;// 3次
	private RadioButton rbFourTimes;// 4次
	private RelativeLayout rlFirstPlane;// 第一次
	private RelativeLayout rlSecondePlane;// 第二次
	private RelativeLayout rlThirdPlane;// 第三次
	private RelativeLayout rlFourPlane;// 第四次
	private TextView tvFirstTime;
	private TextView tvSecondTime;
	private TextView tvThirdTime;
	private TextView tvFourTime;
	private View vSecondTimeLine;
	private View vThirdTimeLine;
	private View vFourTimeLine;
	private DurationTimeDialog durationTimeDialog;
	/**
	 * Holds the dialog action code of the last confirmed time row (8194, 8195, 8196 or 8208).
	 */
	private int selectTakePosition;// 选中是哪个
	Realm mRealm;
	private LinearLayout llEachTimePanel;
	private LinearLayout llFirstPhotoRow;
	private LinearLayout llSecondPhotoRow;
	private LinearLayout llThirdPhotoRow;
	private AlarmManager alarmManager;
	private Button btnBarCode;
	private Context context;// 上下文对象
	/**
	 * Set by submitRemind before any request starts, so onPhotoUploadedListener and postRemind
	 * both see the current mode.
	 */
	int actionType;
	private String action;// 是编辑还是新增
	/**
	 * Zero-based dose index: 0 means one dose a day and 3 means four. It equals the cycle value
	 * stored by setMedicineCycle, and compareCanlendar and getTakeMedicineTime use it to decide
	 * how many slots to handle.
	 */
	private int everydayTimes = ROUTINECYCLE;// 每天的吃药次数默认为3次
	/**
	 * Meal type as it was before the latest radio change: 0 no limit, 1 before meals, 2 after
	 * meals. shiftTimeForEatType and getFormatTime compare it with the new type to choose the time
	 * shift.
	 */
	private int beforeEatMedicineType;
	private static final int ROUTINECYCLE = 2;// 例放次数
	private int maxOrderNum;
	private Handler handler;
	private ImageView addMedicineImg;
	private ImageView delAddMedicineImg;
	/**
	 * Tag put on the photo view when no photo exists, so a click opens the source picker. Any
	 * other tag is read as a photo index; the shown photo uses 0.
	 */
	private static final int ADD_IMG_TAG = 17;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so the path still exists when the
	 * camera result comes back after the activity has been recreated.
	 */
	private String takePhotoImagePath;// 拍照保存图片的路径
	/**
	 * Photo attachments. Only the first element is shown, but postRemind and uploadPhoto walk the
	 * whole list.
	 */
	private List<AttachEntity> lstPhotos = new ArrayList<>();
	private List<AttachEntity> compareLstPhotos = new ArrayList<>();
	/**
	 * Monitor object for the upload callback, so overlapping onUploaded calls send their requests
	 * one at a time.
	 */
	private Object uploadCountLock = "lock";// 上传锁定变量
	/**
	 * Stays true until the user confirms a time in the dialog or opens an existing reminder. While
	 * it is true, a meal change clears the slots so they get new defaults. Once it is false, the
	 * existing times are shifted instead.
	 */
	private boolean isDefalutTakeTime = true;
	/**
	 * Scratch field that gets a new array before each default assignment, so slots never share one
	 * array instance.
	 */
	int[] defaultValue;
	/**
	 * Dose index before the latest radio change. setMedicineCycle compares it with everydayTimes
	 * to decide whether the stored times still apply.
	 */
	private int beforeEveryDayTimes;// 记录更改每天吃药次数之前的次数
	private CusLoadingProgress mProgress;
	private int currentPosition;
	/**
	 * Dose buttons store the zero-based index (0 to 3) and rebuild the rows for the currently
	 * checked meal tab. Meal buttons write the new meal type into data, adjust the times, then
	 * rebuild the rows with that type's defaults.
	 */
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Shared by both radio groups. The meal type and dose count are captured before the
			// switch. shiftTimeForEatType uses the old type to shift times, and setMedicineCycle
			// uses the old count to detect a change.
			beforeEatMedicineType = data.getEatMedicineType();// 取出服药类型
			beforeEveryDayTimes = everydayTimes;
			switch (checkedId) {
			case R.id.i_medicine_cycle_layout_rb_one_times:
				// One dose a day is index 0; the buttons for two, three and four doses map to 1, 2
				// and 3.
				everydayTimes = 0;
				setMedicineCycle(everydayTimes, getEATTabStatus());// 加载每天吃药次数事件
				break;
			case R.id.i_medicine_cycle_layout_rb_two_times:
				everydayTimes = 1;
				setMedicineCycle(everydayTimes, getEATTabStatus());// 加载每天吃药次数事件
				break;
			case R.id.i_medicine_cycle_layout_rb_three_times:
				everydayTimes = 2;
				setMedicineCycle(everydayTimes, getEATTabStatus());// 加载每天吃药次数事件
				break;
			case R.id.i_medicine_cycle_layout_rb_four_times:
				everydayTimes = 3;
				setMedicineCycle(everydayTimes, getEATTabStatus());// 加载每天吃药次数事件
				break;
			// 不限运行
			case R.id.i_medicine_cycle_layout_rb_unlimited:
				rbunlimited.isChecked();
				// Clears all slots only in add mode while the times are still defaults, so
				// setMedicineCycle refills them for the new type. For example, three doses
				// switched to before meals become 7:30, 11:30 and 17:30.
				resetTakeMedicineTime();
				// Must be written before getTakeMedicineTime, because shiftTimeForEatType compares
				// this new type with beforeEatMedicineType.
				data.setEatMedicineType(0); // 设置服药类型
				// When the user has picked times, they are shifted rather than reset. For example,
				// going from after meals (2) to no limit (0) subtracts 30 minutes, so 12:30
				// becomes 12:00.
				if (!isDefalutTakeTime) {
					getTakeMedicineTime();
				}
				setMedicineCycle(everydayTimes, 0);// 加载每天吃药次数事件
				break;
			case R.id.i_medicine_cycle_layout_rb_eat_before:
				rbeatBefore.isChecked();
				resetTakeMedicineTime();
				data.setEatMedicineType(1); // 设置服药类型
				if (!isDefalutTakeTime) {
					getTakeMedicineTime();
				}
				// 判断是否为编辑状态反显
				if ("patient_edit_medicine_action".equals(action)) {
					getEditTakeMedicineTime();
				}
				// The meal type is passed directly instead of being read from the radio buttons,
				// so the defaults match the type just set.
				setMedicineCycle(everydayTimes, 1);// 加载每天吃药次数事件
				break;
			case R.id.i_medicine_cycle_layout_rb_eat_after:
				rbeatAfter.isChecked();
				resetTakeMedicineTime();
				data.setEatMedicineType(2); // 设置服药类型
				if (!isDefalutTakeTime) {
					getTakeMedicineTime();
				}
				setMedicineCycle(everydayTimes, 2);// 加载每天吃药次数事件
				break;
			default:
				break;
			}
		}
	};

	/**
	 * dialog选择服药时间确认事件
	 */
	private CommonDialogListener commonDialogListener = new CommonDialogListener() {
		@Override
		public void confirm(Object obj, int action) {
			int[] time = (int[]) obj;
			// Stores and re-sorts the slots before the switch below runs, so the switch sees slots
			// that are already ordered.
			compareCanlendar(action, time);
			switch (action) {
			case 8194:
				// After any manual choice, resetTakeMedicineTime stops clearing slots, and meal
				// changes shift the chosen times instead.
				isDefalutTakeTime = false;
				selectTakePosition = 8194;
				data.setFirstTakeMedicineTime(data.getFirstTakeMedicineTime());
				break;
			case 8195:
				isDefalutTakeTime = false;
				selectTakePosition = 8195;
				data.setSecondTakeMedicineTime(data.getSecondTakeMedicineTime());
				break;
			case 8196:
				isDefalutTakeTime = false;
				selectTakePosition = 8196;
				data.setSecondTakeMedicineTime(data.getSecondTakeMedicineTime());
				data.setThirdTakeMedicineTime(data.getThirdTakeMedicineTime());
				break;
			case 8208:
				isDefalutTakeTime = false;
				selectTakePosition = 8208;
				data.setFourTakeMedicineTime(data.getFourTakeMedicineTime());
				break;
			}
		}

		@Override
		public void cancel(int action) {

		}

	};

	/**
	 * daialog选择时间后，比较时间
	 * 
	 * @param action
	 * @param timeArray
	 */
	private void compareCanlendar(int action, int[] timeArray) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, timeArray[0]);
		calendar.set(Calendar.MINUTE, timeArray[1]);
		List<Calendar> lstCalendar = new ArrayList<>();
		switch (action) {
		case 8194:
			data.setFirstTakeMedicineTime(timeArray);
			break;
		case 8195:
			data.setSecondTakeMedicineTime(timeArray);
			break;
		case 8196:
			data.setThirdTakeMedicineTime(timeArray);
			break;
		case 8208:
			data.setFourTakeMedicineTime(timeArray);
			break;
		}

		// Only the first everydayTimes + 1 slots are compared. Each of those must be non-null,
		// which setMedicineCycle makes sure of by filling defaults.
		if (everydayTimes == 0) {
			lstCalendar.add(getFormatCalendar(data.getFirstTakeMedicineTime()));
		} else if (everydayTimes == 1) {
			lstCalendar.add(getFormatCalendar(data.getFirstTakeMedicineTime()));
			lstCalendar.add(getFormatCalendar(data.getSecondTakeMedicineTime()));
		} else if (everydayTimes == 2) {
			lstCalendar.add(getFormatCalendar(data.getFirstTakeMedicineTime()));
			lstCalendar.add(getFormatCalendar(data.getSecondTakeMedicineTime()));
			lstCalendar.add(getFormatCalendar(data.getThirdTakeMedicineTime()));
		} else if (everydayTimes == 3) {
			lstCalendar.add(getFormatCalendar(data.getFirstTakeMedicineTime()));
			lstCalendar.add(getFormatCalendar(data.getSecondTakeMedicineTime()));
			lstCalendar.add(getFormatCalendar(data.getThirdTakeMedicineTime()));
			lstCalendar.add(getFormatCalendar(data.getFourTakeMedicineTime()));
		}
		// Each Calendar is today at the given hour and minute, so compareTo orders them by time of
		// day.
		Collections.sort(lstCalendar, new Comparator<Calendar>() {
			@Override
			public int compare(Calendar lhs, Calendar rhs) {
				return lhs.compareTo(rhs);
			}
		});

		// Writes the sorted values back slot by slot and refreshes each visible label.
		if (everydayTimes == 0) {
			data.setFirstTakeMedicineTime(getFormateTime(lstCalendar.get(0)));
			tvFirstTime.setText(Utils.getTimeFormat(data
					.getFirstTakeMedicineTime()));
		} else if (everydayTimes == 1) {
			data.setFirstTakeMedicineTime(getFormateTime(lstCalendar.get(0)));
			data.setSecondTakeMedicineTime(getFormateTime(lstCalendar.get(1)));

			tvFirstTime.setText(Utils.getTimeFormat(data
					.getFirstTakeMedicineTime()));
			tvSecondTime.setText(Utils.getTimeFormat(data
					.getSecondTakeMedicineTime()));
		} else if (everydayTimes == 2) {
			data.setFirstTakeMedicineTime(getFormateTime(lstCalendar.get(0)));
			data.setSecondTakeMedicineTime(getFormateTime(lstCalendar.get(1)));
			data.setThirdTakeMedicineTime(getFormateTime(lstCalendar.get(2)));

			tvFirstTime.setText(Utils.getTimeFormat(data
					.getFirstTakeMedicineTime()));
			tvSecondTime.setText(Utils.getTimeFormat(data
					.getSecondTakeMedicineTime()));
			tvThirdTime.setText(Utils.getTimeFormat(data
					.getThirdTakeMedicineTime()));
		} else if (everydayTimes == 3) {
			data.setFirstTakeMedicineTime(getFormateTime(lstCalendar.get(0)));
			data.setSecondTakeMedicineTime(getFormateTime(lstCalendar.get(1)));
			data.setThirdTakeMedicineTime(getFormateTime(lstCalendar.get(2)));
			data.setFourTakeMedicineTime(getFormateTime(lstCalendar.get(3)));

			tvFirstTime.setText(Utils.getTimeFormat(data
					.getFirstTakeMedicineTime()));
			tvSecondTime.setText(Utils.getTimeFormat(data
					.getSecondTakeMedicineTime()));
			tvThirdTime.setText(Utils.getTimeFormat(data
					.getThirdTakeMedicineTime()));
			tvFourTime.setText(Utils.getTimeFormat(data
					.getFourTakeMedicineTime()));
		}
	}

	/**
	 * Turns a Calendar back into the {hour, minute} form the entity stores; the reverse of
	 * getFormatCalendar.
	 */
	private int[] getFormateTime(Calendar calendar) {
		int[] tempTime = new int[] { calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE) };
		return tempTime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_take_medicine_layout);
		// Gets back the camera file path if the activity was recreated while the camera app was
		// open.
		if (savedInstanceState != null) {
			takePhotoImagePath = savedInstanceState.getString("takePhotoImagePath");
		}
		initControls();
		context = this;
		initPhoto();
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takePhotoImagePath", takePhotoImagePath);
	}

	/**
	 * Looks up every view and wires both radio groups to the shared listener. The header's
	 * right-hand text view starts submitRemind through onNoDoubleClick.
	 */
	private void initControls() {
		mProgress = new CusLoadingProgress(this);// 初始化loading动画示意
		this.chHead = (CusHeadView) findViewById(R.id.add_take_medicine_layout_ch_head);
		tvSave = (TextView) findViewById(R.id.common_head_layout_tv_right);
		etMedicineName = (EditText) findViewById(R.id.add_take_medicine_layout_et_medicine_name);
		llEachTimePanel = (LinearLayout) findViewById(R.id.medicine_cycle_layout_ll_time_panel);// 三个吃药时间面板
		radioGroup = (RadioGroup) findViewById(R.id.i_medicine_cycle_layout_radioGroup);// 主RadioGroup
		rgEverydayTimes = (RadioGroup) findViewById(R.id.i_medicine_cycle_layout_radioGroup_everyday_times);// 子RadioGroup
		rbunlimited = (RadioButton) findViewById(R.id.i_medicine_cycle_layout_rb_unlimited);// 不限
		rbeatAfter = (RadioButton) findViewById(R.id.i_medicine_cycle_layout_rb_eat_after);// 饭后
		rbeatBefore = (RadioButton) findViewById(R.id.i_medicine_cycle_layout_rb_eat_before);// 饭前
		rbOneTimes = (RadioButton) findViewById(R.id.i_medicine_cycle_layout_rb_one_times);// 1次
		rbTwoTimes = (RadioButton) findViewById(R.id.i_medicine_cycle_layout_rb_two_times);// 2次
		rbThreeTimes = (RadioButton) findViewById(R.id.i_medicine_cycle_layout_rb_three_times);// 3次
		rbFourTimes = (RadioButton) findViewById(R.id.i_medicine_cycle_layout_rb_four_times);// 4次
		rlFirstPlane = (RelativeLayout) findViewById(R.id.medicine_cycle_layout_rl_first_time_plane);// 第一时间
		rlSecondePlane = (RelativeLayout) findViewById(R.id.medicine_cycle_layout_rl_second_time_plane);// 第二时间
		rlThirdPlane = (RelativeLayout) findViewById(R.id.medicine_cycle_layout_rl_third_time_plane);// 第三时间
		rlFourPlane = (RelativeLayout) findViewById(R.id.medicine_cycle_layout_rl_four_time_plane); // 第四时间
		tvFirstTime = (TextView) findViewById(R.id.medicine_cycle_layout_tv_first_time);// 第一次吃药时间
		tvSecondTime = (TextView) findViewById(R.id.medicine_cycle_layout_tv_second_time);// 第二次吃药时间
		tvThirdTime = (TextView) findViewById(R.id.medicine_cycle_layout_tv_third_time);// 第三次吃药时间
		tvFourTime = (TextView) findViewById(R.id.medicine_cycle_layout_tv_four_time);// 第四次吃药时间
		vSecondTimeLine = findViewById(R.id.medicine_cycle_layout_v_second_time_line);// 第二行横线
		vThirdTimeLine = findViewById(R.id.medicine_cycle_layout_v_third_time_line);// 第三行横线
		llFirstPhotoRow = (LinearLayout) findViewById(R.id.i_publish_circle_photos_layout_tr_first_row);
		llSecondPhotoRow = (LinearLayout) findViewById(R.id.i_publish_circle_photos_layout_tr_second_row);
		llThirdPhotoRow = (LinearLayout) findViewById(R.id.i_publish_circle_photos_layout_tr_third_row);
		// The listeners are attached before init runs, so the performClick and setChecked calls in
		// setEdtRemindMedicineData already go through onCheckedChanged.
		radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		rgEverydayTimes.setOnCheckedChangeListener(onCheckedChangeListener);
		addMedicineImg = (ImageView) findViewById(R.id.add_take_medicine_picture_view);
		delAddMedicineImg = (ImageView) findViewById(R.id.add_take_medicine_picture_del_icon);

		tvSave.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				submitRemind();
			}

		});
	}

	/**
	 * Gets the Realm instance from the application and picks edit mode when the action matches or
	 * the intent carries "extra_data". It then creates the time dialog and builds the default
	 * three-dose rows.
	 */
	private void init() {
		mRealm = FZZSPApplication.getInstance().getSystemRealm();
		Intent intent = getIntent();
		action = intent.getAction();
		// 是否为编辑状态
		if ((action != null && action.equals("patient_edit_medicine_action"))
				|| intent.hasExtra("extra_data")) {
			setEdtRemindMedicineData(intent);
		} else {
			// Add mode starts from an empty entity; setMedicineCycle fills in its times.
			data = new RemindTakeMedicineEntity();
		}

		durationTimeDialog = new DurationTimeDialog(this);
		durationTimeDialog.setCommonDialogListener(commonDialogListener);

		// 默认选中每天三次时加载对应的时间面板
		if (rgEverydayTimes.getCheckedRadioButtonId() == findViewById(
				R.id.i_medicine_cycle_layout_rb_three_times).getId()) {
			setMedicineCycle(ROUTINECYCLE, 0);
		}
	}

	/**
	 * Loads the reminder from the intent and replays it through the radio buttons so the rows show
	 * its stored times. Setting isDefalutTakeTime to false first makes the meal-button click keep
	 * the times instead of resetting them.
	 */
	public void setEdtRemindMedicineData(Intent intent) {
		isDefalutTakeTime = false;
		data = (RemindTakeMedicineEntity) intent
				.getSerializableExtra("extra_data");// 获取数据实体
		currentPosition = intent.getIntExtra(
				"current_position", 0);// 获取当前点击事件位置
		// The stored count is one-based, so three doses a day gives index 2.
		everydayTimes = data.getMedicationTimes() - 1;
		// Making both indexes equal tells setMedicineCycle not to clear the loaded times.
		beforeEveryDayTimes = everydayTimes;
		tvSave.setText(getString(R.string.save));
		// The stored remark fills the name field. A null remark or the literal text "null" shows
		// as empty.
		etMedicineName
				.setText((data.getRemark() == null || "null".equals(data
						.getRemark())) ? "" : data.getRemark());
		// performClick runs the shared listener. beforeEatMedicineType is read from data before
		// the type is set again to the same value, so shiftTimeForEatType returns each slot
		// unchanged.
		switch (data.getEatMedicineType()) {
		case 0:
			rbunlimited.performClick();
			break;
		case 1:
			rbeatBefore.performClick();
			break;
		case 2:
			rbeatAfter.performClick();
			break;
		}

		// setChecked also fires the listener. The direct setMedicineCycle call with type 0 then
		// shows the right number of rows. Because the loaded slots are non-null, no defaults
		// replace them.
		switch (data.getMedicationTimes()) {
		case 1:
			rbOneTimes.setChecked(true);
			setMedicineCycle(0, 0);
			break;
		case 2:
			rbTwoTimes.setChecked(true);
			setMedicineCycle(1, 0);
			break;
		case 3:
			rbThreeTimes.setChecked(true);
			setMedicineCycle(2, 0);
			break;
		case 4:
			rbFourTimes.setChecked(true);
			setMedicineCycle(3, 0);
			break;
		}
		// Skips a null thumbnail and the literal text "null"; otherwise the stored photo becomes
		// the first attachment.
		if (data.getThumbnail() != null && !"null".endsWith(data.getThumbnail())) {
			AttachEntity attachEntity = new AttachEntity();
			attachEntity.setAttachUrl(data.getUrl());
			attachEntity.setAttachThumbnailUrl(data.getThumbnail());
			lstPhotos.add(attachEntity);
			// compareLstPhotos now refers to the same list object, not a copy.
			compareLstPhotos = lstPhotos;
			mesurePhoto();
		}
		data.getThumbnail();
	}

	/**
	 * 初始化图片
	 */
	private void initPhoto() {
		try {
			mesurePhoto();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					mHandleMessage(msg);
				}
			};
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 加载图片
	 */
	private void mesurePhoto() {
		if (lstPhotos.size() == 0) {
			addMedicineImg.setImageResource(R.drawable.add_photo);
			delAddMedicineImg.setVisibility(View.GONE);
			// A new ShadowTouchListener is attached on each redraw, replacing the earlier one.
			addMedicineImg.setOnTouchListener(new ShadowTouchListener());
			addMedicineImg.setTag(ADD_IMG_TAG);
			addMedicineImg.setOnClickListener(photoClickListener);
		} else {
			addMedicineImg.setOnTouchListener(new ShadowTouchListener());
			String photoPath = null;
			// Thumbnail URLs containing "Public" are remote. Absolute http or https URLs load as
			// they are; relative ones get IM_SERVER_DOMAIN in front.
			if (lstPhotos.get(0).getAttachThumbnailUrl() != null
					&& lstPhotos.get(0).getAttachThumbnailUrl()
							.contains("Public")) {
				String url = lstPhotos.get(0).getAttachThumbnailUrl();
				if (url.contains("http:") || url.contains("https:")) {
					ImageLoader.getInstance().displayImage(
							lstPhotos.get(0).getAttachThumbnailUrl(),
							addMedicineImg);

				} else {
					url = Constants.IM_SERVER_DOMAIN
							+ lstPhotos.get(0).getAttachThumbnailUrl();
					ImageLoader.getInstance().displayImage(url, addMedicineImg);
				}
			} else {
				// Local photos are shown from a cached thumbnail scaled by 0.25.
				photoPath = lstPhotos.get(0).getAttachLocalPath();
				Bitmap bitmap = MessageBitmapCache.getInstance().getThumbnail(
						this, photoPath, 0.25F);
				addMedicineImg.setImageBitmap(bitmap);
			}

			addMedicineImg.setTag(0);
			addMedicineImg.setOnClickListener(photoClickListener);
			delAddMedicineImg.setVisibility(View.VISIBLE);
			delAddMedicineImg.setTag(0);
			delAddMedicineImg.setOnClickListener(photoDeleteClickListener);
		}
	}

	/**
	 * msg.what is the request code given to startActivityForResult: TAKE_PHOTO_CODE camera,
	 * SELECT_PHOTO_CODE album, 4100 preview.
	 */
	private void mHandleMessage(Message msg) {
		try {
			switch (msg.what) {
			// The camera writes to the file chosen before launch, so the returned intent is not
			// needed. A null path means no launch is on record, and the user sees a failure toast.
			case Constants.TAKE_PHOTO_CODE:
				Intent obj = (Intent) msg.obj;
				if (takePhotoImagePath != null) {
					AttachEntity entity = new AttachEntity();
					entity.setAttachLocalPath(takePhotoImagePath);
					entity.setAttachType(2);
					lstPhotos.add(entity);
					mesurePhoto();
					// Cleared so a repeated result cannot add the same file twice.
					takePhotoImagePath = null;
				} else {
					Toast.makeText(this, R.string.take_photo_failed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case Constants.SELECT_PHOTO_CODE:
				// This local variable shadows the field data only inside this case.
				Intent data = (Intent) msg.obj;
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					List<AttachEntity> lstAttachs = new ArrayList<>();
					@SuppressWarnings("unchecked")
					List<String> lstSelectResult = (List<String>) bundle
							.get(AlbumActivity.EXTRAS);
					// Each picked file path becomes a local attachment of type 2, the same type
					// camera photos get.
					if (lstSelectResult != null && lstSelectResult.size() > 0) {
						for (int i = 0; i < lstSelectResult.size(); i++) {
							String filePath = lstSelectResult.get(i);
							AttachEntity attachEntity = new AttachEntity();
							attachEntity.setAttachType(2);
							attachEntity.setAttachLocalPath(filePath);
							lstPhotos.add(attachEntity);
						}
					}
					lstPhotos.addAll(lstAttachs);
					mesurePhoto();
				} else {
					Toast.makeText(this, R.string.error_photo_format,
							Toast.LENGTH_SHORT).show();
				}
				break;
			// The preview screen returns the whole list under "imagelist", which replaces
			// lstPhotos and so brings in any deletions made there.
			case 4100:
				lstPhotos = (List<AttachEntity>) ((Intent) msg.obj)
						.getSerializableExtra("imagelist");
				mesurePhoto();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.unkown_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			try {
				Message msg = handler.obtainMessage();
				msg.what = requestCode;
				msg.obj = data;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加图片点击事件
	 */
	private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {
		// The camera option creates a unique file name, records the path, makes sure the folder
		// exists, then launches the capture intent with a file Uri as EXTRA_OUTPUT. The album
		// option opens the picker with a limit of 1 minus the current photo count.
		@Override
		public void back(View v) {
			switch (v.getId()) {
			case R.id.cus_photo_from_dialog_layout_btn_take_photo: {
				String mkdirPath = Constants.SD_PHOTO_PATH;
				// A random UUID without hyphens gives a new name for each capture.
				String photoId = UUID.randomUUID().toString().replace("-", "");
				String fileName = photoId + ".jpg";
				takePhotoImagePath = mkdirPath + fileName;
				ViewUtil.createMkdir(mkdirPath);
				File photoFile = new File(mkdirPath, fileName);
				Intent intentCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
			}
				break;
			case R.id.cus_photo_from_dialog_layout_btn_album:

				Intent intent = new Intent(AddTakeMedicineActivity.this,
						AlbumActivity.class);
				Bundle bundle = new Bundle();
				// 限制最多选择的图片数
				bundle.putInt("extra_image_select_count", 1
						- lstPhotos.size());
				intent.putExtras(bundle);
				intent.setAction("select_photo_for_publish");
				startActivityForResult(intent, Constants.SELECT_PHOTO_CODE);
				overridePendingTransition(R.anim.album_enter,
						R.anim.album_stay);

				break;
			}
		}
	};

	/**
	 * 添加图片点击时间
	 */
	private View.OnClickListener photoClickListener = new View.OnClickListener() {

		// Tag 17 opens the photo source dialog. Any other tag opens PreviewLocalActivity with the
		// full list and that index, and its result comes back as request 4100.
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			if (position == ADD_IMG_TAG) {
				Utils.showPhotoFromDialog(AddTakeMedicineActivity.this,
						photoFromClickListener);
			} else {
				Intent intent = new Intent(AddTakeMedicineActivity.this,
						PreviewLocalActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("imagelist", (Serializable) lstPhotos);
				bundle.putInt("current_position", position);
				intent.setAction("publish_view_photo_action");
				intent.putExtras(bundle);
				startActivityForResult(intent, 4100);
			}
		}
	};

	/**
	 * 删除图片点击事件
	 */
	private View.OnClickListener photoDeleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The bounds check ignores a tag that no longer matches the list. The redraw
			// afterwards turns the view back into the add button once the list is empty.
			int position = (Integer) v.getTag();
			if (position >= 0 && position < lstPhotos.size()) {
				lstPhotos.remove(position);
				mesurePhoto();
			}
		}
	};

	/**
	 * Public click handler for the back button and the four time rows. Each row gives the dialog
	 * its action code, shows it, then presets it to the slot's stored time, or to the current time
	 * when the slot is null or holds fewer than two values.
	 */
	public void onClickListener(View v) {
		switch (v.getId()) {
		case R.id.common_head_layout_iv_left:
			finish();
			break;
		case R.id.medicine_cycle_layout_rl_first_time_plane:
			durationTimeDialog.setAction(8194);
			durationTimeDialog.show();
			int[] firstTime = data.getFirstTakeMedicineTime();
			if (firstTime != null && firstTime.length > 1) {
				durationTimeDialog.setTime(firstTime[0], firstTime[1]);
			} else {
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				durationTimeDialog.setTime(hour, minute);
			}
			break;
		case R.id.medicine_cycle_layout_rl_second_time_plane:
			durationTimeDialog.setAction(8195);
			durationTimeDialog.show();
			int[] secondTime = data.getSecondTakeMedicineTime();
			if (secondTime != null && secondTime.length > 1) {
				durationTimeDialog.setTime(secondTime[0], secondTime[1]);
			} else {
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				durationTimeDialog.setTime(hour, minute);
			}
			break;
		case R.id.medicine_cycle_layout_rl_third_time_plane:
			durationTimeDialog.setAction(8196);
			durationTimeDialog.show();
			int[] thirdTime = data.getThirdTakeMedicineTime();
			if (thirdTime != null && thirdTime.length > 1) {
				durationTimeDialog.setTime(thirdTime[0], thirdTime[1]);
			} else {
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				durationTimeDialog.setTime(hour, minute);
			}
			break;
		case R.id.medicine_cycle_layout_rl_four_time_plane:
			durationTimeDialog.setAction(8208);
			durationTimeDialog.show();
			int[] fourTime = data.getFourTakeMedicineTime();
			if (fourTime != null && fourTime.length > 1) {
				durationTimeDialog.setTime(fourTime[0], fourTime[1]);
			} else {
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				durationTimeDialog.setTime(hour, minute);
			}
			break;
		}

	}

	/**
	 * 获取编辑反显到页面上时间
	 */
	private void getEditTakeMedicineTime() {
		int[] firstMedicineTime = getFormatTime(data
				.getFirstTakeMedicineTime());
	}

	/**
	 * Same shifts as shiftTimeForEatType, but the target type is read from the checked meal radio
	 * button instead of from data.
	 */
	public int[] getFormatTime(int[] timeArray) {
		int[] tempTime = new int[2];
		if (beforeEatMedicineType == 1) {
			if (getEATTabStatus() == 2) {
				tempTime = measureCalendar(timeArray, 1, 0);
			} else if (getEATTabStatus() == 0) {
				tempTime = measureCalendar(timeArray, 30, 1);
			}
		} else if (beforeEatMedicineType == 2) {
			if (getEATTabStatus() == 1) {
				tempTime = measureCalendar(timeArray, -1, 0);
			} else if (getEATTabStatus() == 0) {
				tempTime = measureCalendar(timeArray, -30, 1);
			}
		} else if (beforeEatMedicineType == 0) {
			if (getEATTabStatus() == 2) {
				tempTime = measureCalendar(timeArray, 30, 1);
			} else if (getEATTabStatus() == 1) {
				tempTime = measureCalendar(timeArray, -30, 1);
			}
		}
		return tempTime;
	}

	/**
	 * 根据不同的服药时间状态，对应显示time值
	 */
	public void getTakeMedicineTime() {
		// The label and the stored value are each computed from the same unshifted first slot, so
		// the slot is shifted only once.
		int[] times = shiftTimeForEatType(data.getFirstTakeMedicineTime());
		tvFirstTime.setText(Utils.getTimeFormat(times));
		data.setFirstTakeMedicineTime(shiftTimeForEatType(data
				.getFirstTakeMedicineTime()));
		if (everydayTimes == 1) {
			tvSecondTime.setText(Utils.getTimeFormat(shiftTimeForEatType(data
					.getFirstTakeMedicineTime())));
			data.setSecondTakeMedicineTime(shiftTimeForEatType(data
					.getSecondTakeMedicineTime()));
		}

		else if (everydayTimes == 2) {
			tvSecondTime.setText(Utils.getTimeFormat(shiftTimeForEatType(data
					.getFirstTakeMedicineTime())));
			tvThirdTime.setText(Utils.getTimeFormat(shiftTimeForEatType(data
					.getThirdTakeMedicineTime())));
			data.setSecondTakeMedicineTime(shiftTimeForEatType(data
					.getSecondTakeMedicineTime()));
			data.setThirdTakeMedicineTime(shiftTimeForEatType(data
					.getThirdTakeMedicineTime()));
		}

		else if (everydayTimes == 3) {
			tvSecondTime.setText(Utils.getTimeFormat(shiftTimeForEatType(data
					.getFirstTakeMedicineTime())));
			tvThirdTime.setText(Utils.getTimeFormat(shiftTimeForEatType(data
					.getThirdTakeMedicineTime())));
			tvFourTime.setText(Utils.getTimeFormat(shiftTimeForEatType(data
					.getFourTakeMedicineTime())));
			data.setSecondTakeMedicineTime(shiftTimeForEatType(data
					.getSecondTakeMedicineTime()));
			data.setThirdTakeMedicineTime(shiftTimeForEatType(data
					.getThirdTakeMedicineTime()));
			data.setFourTakeMedicineTime(shiftTimeForEatType(data
					.getFourTakeMedicineTime()));
		}
	}

	/**
	 * 根据切换前后的饭前饭后状态调整服药时间
	 */
	public int[] shiftTimeForEatType(int[] timeArray) {
		int[] tempTime = new int[2];
		if (beforeEatMedicineType == 1) {
			if (data.getEatMedicineType() == 2) {
				tempTime = measureCalendar(timeArray, 1, 0);
			} else if (data.getEatMedicineType() == 0) {
				tempTime = measureCalendar(timeArray, 30, 1);
			} else {
				return timeArray;
			}
		} else if (beforeEatMedicineType == 2) {
			if (data.getEatMedicineType() == 1) {
				tempTime = measureCalendar(timeArray, -1, 0);
			} else if (data.getEatMedicineType() == 0) {
				tempTime = measureCalendar(timeArray, -30, 1);
			} else {
				return timeArray;
			}
		} else if (beforeEatMedicineType == 0) {
			if (data.getEatMedicineType() == 2) {
				tempTime = measureCalendar(timeArray, 30, 1);
			} else if (data.getEatMedicineType() == 1) {
				tempTime = measureCalendar(timeArray, -30, 1);
			} else {
				return timeArray;
			}
		}
		return tempTime;
	}

	/**
	 * Builds today's date with the given hour and minute; seconds and milliseconds come from the
	 * current time. The array must be non-null with at least two values.
	 */
	public Calendar getFormatCalendar(int[] timeArray) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, timeArray[0]);
		calendar.set(Calendar.MINUTE, timeArray[1]);
		return calendar;
	}

	/**
	 * measureTimeType 0 adds hours and any other value adds minutes. Calendar.add carries into the
	 * next or previous day, so the result wraps: 23:45 plus 30 minutes gives {0, 15}.
	 */
	public int[] measureCalendar(int[] timeArray, int paramTime,
			int measureTimeType) {
		int[] tempTimeArray;
		Calendar calendar = getFormatCalendar(timeArray);
		if (measureTimeType == 0) {
			calendar.add(Calendar.HOUR_OF_DAY, paramTime);
		} else {
			calendar.add(Calendar.MINUTE, paramTime);
		}
		tempTimeArray = (new int[] { calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE) });
		return tempTimeArray;
	}

	/**
	 * 获取饭前饭后不限的选中状态
	 * 
	 * @return 0：不限 1：饭前 2：饭后
	 */
	public int getEATTabStatus() {
		int i = 0;
		if (!rbunlimited.isChecked()) {
			if (rbeatBefore.isChecked()) {
				i = 1;
			} else if (rbeatAfter.isChecked()) {
				i = 2;
			}
		}
		return i;
	}

	/**
	 * 饭前饭后切换时，重置为默认时间点
	 */
	public void resetTakeMedicineTime() {
		if ("patient_edit_medicine_action".equals(action)
				|| !isDefalutTakeTime) {
			return;
		}
		data.setFirstTakeMedicineTime(null);
		data.setSecondTakeMedicineTime(null);
		data.setThirdTakeMedicineTime(null);
		data.setFourTakeMedicineTime(null);
	}

	/**
	 * 提交服药提醒事件
	 */
	private void submitRemind() {
		// 增加动画示意
		if (mProgress != null && !mProgress.isShowing()) {
			mProgress.show();
		}
		String medicineName = etMedicineName.getText().toString().trim();
		data.setMedicineName(medicineName);
		// Only the action string marks an edit here. An intent that carries just "extra_data"
		// takes the add path with POST.
		if (action != null && action.equals("patient_edit_medicine_action")) {
			// 增加动画示意
			if (mProgress != null && !mProgress.isShowing()) {
				mProgress.show();
			}
			actionType = UPDATEACTION;// 修改action
			// 取消闹铃
			cancelAlarm(data);
			if (lstPhotos.size() > 0) {
				// Uploads only when the first photo's thumbnail differs from the stored one. A new
				// local photo has no thumbnail URL, so it always differs. TextUtils.equals treats
				// two nulls as equal.
				if (!TextUtils.equals(data.getThumbnail(), lstPhotos.get(0).getAttachThumbnailUrl())) {

					uploadPhoto();
				} else {
					requestRemind(data);// 请求网络
				}
			} else {
				requestRemind(data);// 请求网络
			}

		} else {
			// 增加动画示意
			if (mProgress != null && !mProgress.isShowing()) {
				mProgress.show();
			}
			actionType = SUBMIT;// 设置actionType为add
			if (lstPhotos.size() > 0) {
				uploadPhoto();
			} else {
				requestRemind(data);// 请求网络
			}
		}
	}

	/**
	 * 取消闹铃
	 * 
	 * @param entity
	 */
	private void cancelAlarm(RemindTakeMedicineEntity entity) {
		try {
			mRealm.beginTransaction();
			JSONObject obj = JSONUtil.getJSONObject(entity.getEventJson());
			if (obj != null && obj.length() > 0) {
				Iterator<String> entityValueIterator = obj.keys();
				while (entityValueIterator.hasNext()) {
					String key = entityValueIterator.next();
					// toCalendar stores each slot's trigger time in milliseconds under its index,
					// so that value serves as the event id here.
					long eventId = obj.getLong(key);
					AlarmUtils.cancelAlarmEvent(getApplicationContext(),
							eventId);
				}
			}
			AlarmRemindEntity alarmRemindEntity = mRealm
					.where(AlarmRemindEntity.class)
					.equalTo("id", entity.getCalendarId()).findFirst();
			alarmRemindEntity.removeFromRealm();
			mRealm.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			mRealm.cancelTransaction();
		}
	}

	/**
	 * 上传附加文件
	 */

	private void uploadPhoto() {
		final int size = lstPhotos.size();
		for (int i = 0; i < size; i++) {
			MessageInfoEntity entity = new MessageInfoEntity();
			entity.setAttachList(false);
			entity.setAttachObj(lstPhotos.get(i));
			UploadHelper uploadHelper = new UploadHelper(
					FZZSPApplication.getInstance(), entity);
			uploadHelper
					.setFileUploadedCallbackListener(onPhotoUploadedListener);
			uploadHelper.uploadAttach();
		}
	}

	/**
	 * 设置三个时间点击显示
	 */
	private void setTimePanelClickable(boolean isClickable) {
		tvFirstTime.setClickable(isClickable);
		tvSecondTime.setClickable(isClickable);
		tvThirdTime.setClickable(isClickable);
	}

	/**
	 * 设置第二时间面板显示，同时显示第二行的横线
	 * 
	 * @param visibility
	 */
	private void setSecondTimePanelVisibility(boolean visibility) {
		vSecondTimeLine.setVisibility(visibility ? View.VISIBLE : View.GONE);
		rlSecondePlane.setVisibility(visibility ? View.VISIBLE : View.GONE);
		// 重置
		tvSecondTime.setText(getString(R.string.default_text_of_time));
		findViewById(R.id.medicine_cycle_layout_v_first_time_line).setVisibility(
				visibility ? View.VISIBLE : View.GONE);
		findViewById(R.id.medicine_cycle_layout_v_second_time_line)
				.setVisibility(!visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置第三时间面板显示，同时显示第三行的横线
	 * 
	 * @param visibility
	 */
	private void setThirdTimePanelVisibility(boolean visibility) {
		vThirdTimeLine.setVisibility(visibility ? View.VISIBLE : View.GONE);
		rlThirdPlane.setVisibility(visibility ? View.VISIBLE : View.GONE);
		// 重置
		tvThirdTime.setText(getString(R.string.default_text_of_time));
		findViewById(R.id.medicine_cycle_layout_v_second_time_line).setVisibility(
				visibility ? View.VISIBLE : View.GONE);
		findViewById(R.id.medicine_cycle_layout_v_third_time_line).setVisibility(
				!visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置第四时间面板显示，同时显示第三行的横线
	 * 
	 * @param visibility
	 */
	private void setFourTimePanelVisibility(boolean visibility) {
		rlFourPlane.setVisibility(visibility ? View.VISIBLE : View.GONE);
		// 重置
		tvFourTime.setText(getString(R.string.default_text_of_time));
		findViewById(R.id.medicine_cycle_layout_v_third_time_line).setVisibility(
				!visibility ? View.GONE : View.VISIBLE);
	}

	/**
	 * 加载每天吃药次数事件
	 * 
	 * @param position
	 */
	private void setMedicineCycle(int position, int eatType) {
		switch (position) {
		case 0:
			// A meal type of -1 is replaced by 0 (no limit) before any row is built.
			if (data.getEatMedicineType() == -1) {
				data.setEatMedicineType(0);
			}
			llEachTimePanel.setVisibility(View.VISIBLE);
			setSecondTimePanelVisibility(false);
			setThirdTimePanelVisibility(false);
			setFourTimePanelVisibility(false);

			// A change of count drops the first time. For example, going from three doses to one
			// gives a fresh 8:00 (no limit).
			if (beforeEveryDayTimes != everydayTimes) {
				data.setFirstTakeMedicineTime(null);
			}

			if (data.getFirstTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 7, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 8, 30 };
				} else {
					defaultValue = new int[] { 8, 0 };
				}
				data.setFirstTakeMedicineTime(defaultValue);
			}

			int[] firstTakeMedicineTime = data.getFirstTakeMedicineTime();
			if (eatType == 1) {
				tvFirstTime.setText(Utils.getTimeFormat(data
						.getFirstTakeMedicineTime()));
			} else if (eatType == 2) {
				tvFirstTime.setText(Utils.getTimeFormat(data
						.getFirstTakeMedicineTime()));

			} else {

				tvFirstTime.setText(Utils.getTimeFormat(data
						.getFirstTakeMedicineTime()));
			}
			// Lower dose counts clear the higher slots, so compareCanlendar and the request never
			// pick up old times.
			data.setSecondTakeMedicineTime(null);
			data.setThirdTakeMedicineTime(null);
			break;
		case 1:
			if (data.getEatMedicineType() == -1) {
				data.setEatMedicineType(0);
			}
			llEachTimePanel.setVisibility(View.VISIBLE);
			setSecondTimePanelVisibility(true);
			// In add mode, the second slot is reset while the times are still defaults or when the
			// count went down from three or four doses.
			if ((isDefalutTakeTime || beforeEveryDayTimes > everydayTimes)
					&& !"patient_edit_medicine_action".equals(action)) {
				data.setSecondTakeMedicineTime(null);
			}
			// Going up from one dose keeps the first time. For example, 9:15 stays and the second
			// slot gets 18:00 for no limit.
			if (beforeEveryDayTimes != 0
					&& beforeEveryDayTimes != everydayTimes) {
				data.setFirstTakeMedicineTime(null);
				data.setSecondTakeMedicineTime(null);
			}
			setThirdTimePanelVisibility(false);
			setFourTimePanelVisibility(false);
			if (data.getFirstTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 7, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 8, 30 };
				} else {
					defaultValue = new int[] { 8, 0 };
				}
				data.setFirstTakeMedicineTime(defaultValue);
			}
			tvFirstTime.setText(Utils.getTimeFormat(data
					.getFirstTakeMedicineTime()));
			if (data.getSecondTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 17, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 18, 30 };
				} else {
					defaultValue = new int[] { 18, 0 };
				}
				data.setSecondTakeMedicineTime(defaultValue);
			}
			tvSecondTime.setText(Utils.getTimeFormat(data
					.getSecondTakeMedicineTime()));
			data.setThirdTakeMedicineTime(null);
			break;
		case 2:
			if (data.getEatMedicineType() == -1) {
				data.setEatMedicineType(0);
			}
			llEachTimePanel.setVisibility(View.VISIBLE);
			setSecondTimePanelVisibility(true);
			if (isDefalutTakeTime
					&& !"patient_edit_medicine_action".equals(action)) {
				data.setSecondTakeMedicineTime(null);
			}
			// Any count change clears the first three slots, so all three get the defaults for the
			// current meal type.
			if (beforeEveryDayTimes != everydayTimes) {
				data.setFirstTakeMedicineTime(null);
				data.setSecondTakeMedicineTime(null);
				data.setThirdTakeMedicineTime(null);
			}
			setThirdTimePanelVisibility(true);
			setFourTimePanelVisibility(false);

			// 服药时间为空则设置默认值
			if (data.getFirstTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 7, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 8, 30 };
				} else {
					defaultValue = new int[] { 8, 0 };
				}
				data.setFirstTakeMedicineTime(defaultValue);
			}
			tvFirstTime.setText(Utils.getTimeFormat(data
					.getFirstTakeMedicineTime()));
			if (data.getSecondTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 11, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 12, 30 };
				} else {
					defaultValue = new int[] { 12, 0 };
				}
				data.setSecondTakeMedicineTime(defaultValue);
			}
			tvSecondTime.setText(Utils.getTimeFormat(data
					.getSecondTakeMedicineTime()));
			if (data.getThirdTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 17, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 18, 30 };
				} else {
					defaultValue = new int[] { 18, 0 };
				}
				data.setThirdTakeMedicineTime(defaultValue);
			}
			tvThirdTime.setText(Utils.getTimeFormat(data
					.getThirdTakeMedicineTime()));
			break;
		case 3:
			if (data.getEatMedicineType() == -1) {
				data.setEatMedicineType(0);
			}
			llEachTimePanel.setVisibility(View.VISIBLE);
			setSecondTimePanelVisibility(true);
			if (isDefalutTakeTime
					&& !"patient_edit_medicine_action".equals(action)) {
				data.setSecondTakeMedicineTime(null);
			}
			// Any count change clears all four slots before the defaults are applied.
			if (beforeEveryDayTimes != everydayTimes) {
				data.setFirstTakeMedicineTime(null);
				data.setSecondTakeMedicineTime(null);
				data.setThirdTakeMedicineTime(null);
				data.setFourTakeMedicineTime(null);
			}
			setThirdTimePanelVisibility(true);
			setFourTimePanelVisibility(true);

			// 服药时间为空则设置默认值
			if (data.getFirstTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 7, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 8, 30 };
				} else {
					defaultValue = new int[] { 8, 0 };
				}
				data.setFirstTakeMedicineTime(defaultValue);
			}
			tvFirstTime.setText(Utils.getTimeFormat(data
					.getFirstTakeMedicineTime()));
			if (data.getSecondTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 11, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 12, 30 };
				} else {
					defaultValue = new int[] { 12, 0 };
				}
				data.setSecondTakeMedicineTime(defaultValue);
			}
			tvSecondTime.setText(Utils.getTimeFormat(data
					.getSecondTakeMedicineTime()));
			if (data.getThirdTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 17, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 18, 30 };
				} else {
					defaultValue = new int[] { 18, 0 };
				}
				data.setThirdTakeMedicineTime(defaultValue);
			}
			tvThirdTime.setText(Utils.getTimeFormat(data
					.getThirdTakeMedicineTime()));
			if (data.getFourTakeMedicineTime() == null) {
				if (eatType == 1) {
					defaultValue = new int[] { 20, 30 };
				} else if (eatType == 2) {
					defaultValue = new int[] { 21, 30 };
				} else {
					defaultValue = new int[] { 21, 0 };
				}
				data.setFourTakeMedicineTime(defaultValue);
			}
			tvFourTime.setText(Utils.getTimeFormat(data
					.getFourTakeMedicineTime()));
			break;
		}
		// Stored for every position, even when the switch matched no case.
		data.setTakeMedicineCycle(position);
	}

	/**
	 * 设置默认值
	 * 
	 * @param actionType
	 *            1：饭前 2：饭后
	 * @param medicineTime
	 *            filed medicine time
	 * @param hourOfDay
	 *            hour of day
	 * @param minute
	 *            minute
	 * @return default value array
	 */
	public int[] setDefaultTime(int actionType, int[] medicineTime,
			int hourOfDay, int minute) {
		if (medicineTime == null) {
			if (actionType == 1) {
				this.defaultValue = new int[] { hourOfDay, minute };
			} else if (actionType == 2) {
				this.defaultValue = new int[] { 21, 30 };
			} else {
				this.defaultValue = new int[] { 21, 0 };
			}
		}
		int[] defaultValue = new int[] { hourOfDay, minute };
		return defaultValue;
	}

	/**
	 * 上传附加文件回调接口
	 */
	private UploadHelper.FileUploadedCallbackListener onPhotoUploadedListener = new UploadHelper.FileUploadedCallbackListener() {
		@Override
		public void onUploaded(Object args) {
			synchronized (uploadCountLock) {
				switch (actionType) {
				case UPDATEACTION:
					requestRemind(data);
					break;
				case SUBMIT:
					requestRemind(data);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * 请求我的服药提醒网络
	 * 
	 * @param entity
	 */
	private void requestRemind(RemindTakeMedicineEntity entity) {
		toCalendar(entity);
		postRemind(entity, actionType);
	}

	/**
	 * 处理服药时间
	 * 
	 * @param hour
	 * @param minute
	 * @return 今天对应时间点的日历
	 */
	public Calendar getCalendarStartEndTime(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return calendar;
	}

	/**
	 * 网络的实现：增加或修改
	 * 
	 * @param entity
	 * @param actionType
	 */
	private void postRemind(RemindTakeMedicineEntity entity, int actionType) {
		StringEntity paramsEntity = null;
		JSONObject params = new JSONObject();
		try {
			params.put("Remark", entity.getMedicineName());
			params.put("Mode", "11");
			String eventJson = entity.getEventJson();
			int time = entity.getTakeMedicineCycle();
			params.put("takeMedicineCycle", time);
			JSONObject obj = new JSONObject();
			obj.put("calendarId", String.valueOf(entity.getAlarmId()));
			obj.put("reminderId", String.valueOf(entity.getReminderId()));
			obj.put("eventJson", eventJson);
			// Each pass overwrites the same keys, so the body carries the last photo's URL,
			// thumbnail and type.
			for (int i = 0; i < lstPhotos.size(); i++) {
				params.put("Url", lstPhotos.get(i).getAttachUrl());
				params.put("Thumbnail", lstPhotos.get(i)
						.getAttachThumbnailUrl());
				params.put("AttachmentType", lstPhotos.get(i).getAttachType());
			}
			params.put("Extra", obj.toString());
			if (actionType == UPDATEACTION) {
				// "Switch" is added only for updates.
				params.put("Switch", true);
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// One "|h:m|" group per active slot, each number passed through Utils.getReminderNumStr;
		// for example, two doses give "|h1:m1||h2:m2|". A cycle outside 0 to 3 leaves cycles null,
		// and org.json's put with a null value removes the key.
		String cycles = null;
		switch (entity.getTakeMedicineCycle()) {
		case 0:
			cycles = String.format("|%s:%s|", Utils.getReminderNumStr(entity
					.getFirstTakeMedicineTime()[0]), Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]));
			break;
		case 1:
			cycles = String.format("|%s:%s||%s:%s|", Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]));
			break;
		case 2:
			cycles = String.format("|%s:%s||%s:%s||%s:%s|", Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1]));
			break;
		case 3:
			cycles = String.format("|%s:%s||%s:%s||%s:%s||%s:%s|", Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[1]));
			break;
		}
		try {
			params.put("MedicationCycles", cycles);
			params.put("MedicationCycleType", entity.getEatMedicineType());
			paramsEntity = new StringEntity(params.toString(), "utf-8");
			paramsEntity.setContentType("application/json");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// SUBMIT posts a new reminder; any other action type puts to the reminder's id.
		if (actionType == SUBMIT) {
			AsyncHttpClientUtil.post(context, Constants.HEALTHIM_SERVER_DOMAIN + "api/MedicineReminder",
					paramsEntity, addMedicineRemindResponseHandler);
		} else {
			// Updates go to the reminder's own URL: the base path, a slash, then entity.getId().
			AsyncHttpClientUtil.put(context, String.format("%s/%s",
					Constants.HEALTHIM_SERVER_DOMAIN + "api/MedicineReminder", entity.getId()), paramsEntity,
					updateMedicineRemindResponseHandler);
		}
	}

	/**
	 * 转换为日历实体
	 * 
	 * @param entity
	 */
	public void toCalendar(RemindTakeMedicineEntity entity) {
		Calendar calendar = null;

		for (int i = 0; i < (entity.getTakeMedicineCycle() + 1); i++) {
			// Each slot has its own try block, so a slot that fails is skipped and the remaining
			// slots are still scheduled.
			try {
				switch (i) {
				// 第一次用药时间
				case 0:
					calendar = getCalendarStartEndTime(
							entity.getFirstTakeMedicineTime()[0],
							entity.getFirstTakeMedicineTime()[1]);
					break;
				// 第二次用药时间
				case 1:
					calendar = getCalendarStartEndTime(
							entity.getSecondTakeMedicineTime()[0],
							entity.getSecondTakeMedicineTime()[1]);
					break;
				// 第三次用药时间
				case 2:
					calendar = getCalendarStartEndTime(
							entity.getThirdTakeMedicineTime()[0],
							entity.getThirdTakeMedicineTime()[1]);
					break;
				// 第四次用药时间
				case 3:
					calendar = getCalendarStartEndTime(
							entity.getFourTakeMedicineTime()[0],
							entity.getFourTakeMedicineTime()[1]);
					break;
				}

				AlarmUtils.addAlarmEvent(getApplicationContext(), calendar,
						entity.getMedicineName());
				JSONObject eventJson = null;
				// New values are merged into any existing JSON. Keys beyond the current cycle,
				// left from an earlier, larger cycle, stay in place.
				if (entity.getEventJson() != null) {
					eventJson = JSONUtil.getJSONObject(entity.getEventJson());
				}
				if (eventJson == null) {
					eventJson = new JSONObject();
				}
				// The millisecond value saved here is what cancelAlarm later reads back and
				// cancels as the event id.
				eventJson.put(String.valueOf(i), calendar.getTimeInMillis());
				entity.setEventJson(String.valueOf(eventJson));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		String eventJson = entity.getEventJson();
		AlarmRemindEntity alarmRemindEntity = new AlarmRemindEntity();

		String cycles = null;
		switch (entity.getTakeMedicineCycle()) {
		case 0:
			cycles = String.format("|%s:%s|", Utils.getReminderNumStr(entity
					.getFirstTakeMedicineTime()[0]), Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]));
			break;
		case 1:
			cycles = String.format("|%s:%s||%s:%s|", Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]));
			break;
		case 2:
			cycles = String.format("|%s:%s||%s:%s||%s:%s|", Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1]));
			break;
		case 3:
			cycles = String.format("|%s:%s||%s:%s||%s:%s||%s:%s|", Utils
					.getReminderNumStr(entity.getFirstTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1]),
					Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[0]),
					Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[1]));
			break;
		}

		mRealm.beginTransaction();
		alarmRemindEntity.setMedicationCycles(cycles);
		alarmRemindEntity.setRemindType("takeMedicineType");
		alarmRemindEntity.setRemark(entity.getMedicineName());
		if (lstPhotos.size() > 0) {
			alarmRemindEntity.setThumbnail(lstPhotos.get(0)
					.getAttachThumbnailUrl());
		} else {
			alarmRemindEntity.setThumbnail("");
		}
		alarmRemindEntity.setEventJson(eventJson);
		// A random id for each save. In edit mode cancelAlarm has already deleted the previous
		// record.
		alarmRemindEntity
				.setId(UUID.randomUUID().toString().replace("-", ""));
		alarmRemindEntity.setTakeMedicineCycle(entity.getTakeMedicineCycle());
		// Writes to the field data, which is the entity every caller in this class passes in.
		// postRemind reads this id as "calendarId".
		data.setAlarmId(alarmRemindEntity.getId());
		mRealm.copyToRealmOrUpdate(alarmRemindEntity);
		mRealm.commitTransaction();
	}

	/**
	 * 提交事件回调
	 */
	private NormalHttpResponseHandler addMedicineRemindResponseHandler = new NormalHttpResponseHandler() {
		@Override
		public void onRequestSuccess(int statusCode, Header[] headers,
				byte[] responseBody, Object args) {
			// Status 200 or 201 counts as success. The server's "Id" is copied into data before
			// the screen closes.
			if (statusCode == HttpStatus.SC_OK
					|| statusCode == HttpStatus.SC_CREATED) {
				JSONObject newEntity = JSONUtil.getJSONObject(new String(
						responseBody));
				if (newEntity != null && newEntity.has("Id")) {
					data.setId(JSONUtil.getJSONValue(newEntity, "Id"));
				}

				remindTakeMedicineEntity = RemindTakeMedicineEntity
						.getRemindTakeMedicineEntity(new String(responseBody));
				try {
					Toast.makeText(context, R.string.reminder_add_success,
							Toast.LENGTH_LONG).show();
					setSuccess();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onRequestFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error, Object args) {
			// 取消动画示意
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}
	};

	/**
	 * 跟新事件回调
	 */
	private NormalHttpResponseHandler updateMedicineRemindResponseHandler = new NormalHttpResponseHandler() {
		@Override
		public void onRequestSuccess(int statusCode, Header[] headers,
				byte[] responseBody, Object args) {
			// Status 200 or 201 shows the update toast and closes the screen.
			if (statusCode == HttpStatus.SC_OK
					|| statusCode == HttpStatus.SC_CREATED) {
				Toast.makeText(context, R.string.reminder_update_success,
						Toast.LENGTH_SHORT).show();
				setSuccess();
			}
		}

		@Override
		public void onRequestFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error, Object args) {
			// 取消动画示意
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRealm != null && mRealm.isInTransaction()) {
			mRealm.cancelTransaction();
		}
		if (mRealm != null) {
			mRealm.close();
		}
	}

	/**
	 * 提交成功后返回结果并关闭页面
	 */
	private void setSuccess() {
		// 关闭动画示意
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
