/*
 * Lets the user create or edit a follow-up visit reminder. It loads an existing RemindVisitEntity
 * from the launching intent or starts a blank one, then collects a name and a date-time from a
 * DateTimeDialog, and checks both on save. Saving first schedules a local one-shot alarm and
 * stores an AlarmRemindEntity in Realm, which also writes the calendar id and event JSON back onto
 * the entity. It then POSTs a new reminder, or PUTs an edited one, to the server with those values
 * in its Extra field, and edits cancel the old alarm first. On server success the entity and list
 * position go back to the caller with RESULT_OK and the screen closes.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.base.lib.view.DateTimeDialog;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindVisitEntity;
import com.alderen.mobile.android.fzzs.patient.util.AlarmUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 添加复诊提醒
 */
public class AddVisitRemindActivity extends BaseActivity {

    /**
     * The reminder being created or edited; it is shared by the click handler, the dialog
     * listener, and the calendar and server calls, and it is returned to the caller in setSuccess.
     */
    private RemindVisitEntity data;
    private TextView tvSave;
    private EditText etRemindName;
    private TextView tvSettingTime;
    /**
     * List position passed in by the caller and echoed back unchanged in the result so the caller
     * can find the edited item; it is 0 when the extra is absent.
     */
    private int currentPosition;
    private Realm mRealm;
    private Context context;
    /**
     * Decides the save path: the two edit actions update, and any other value, including null,
     * creates.
     */
    private String action;//原生接收action
    /**
     * Shown while a server request runs and dismissed in both the success and failure callbacks.
     */
    private CusLoadingProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_visit_remind_layout);
        // Views must be bound before init, which writes the loaded name and time into them.
        initControls();
        // Must be set before init, which passes it to the time formatter.
        context = this;
        init();
    }

    private void initControls() {
        mProgress = new CusLoadingProgress(this);
        ImageView ivBackLeft = (ImageView) findViewById(R.id.common_head_layout_iv_left);
        ivBackLeft.setOnClickListener(onClickListener);

        tvSave = (TextView) findViewById(R.id.common_head_layout_tv_right);
        tvSave.setOnClickListener(onClickListener);

        etRemindName = (EditText) findViewById(R.id.add_visit_remind_layout_et_remind_name);

        tvSettingTime = (TextView) findViewById(R.id.add_visit_remind_layout_tv_setting_time);
        tvSettingTime.setOnClickListener(onClickListener);
    }

    private void init() {
        mRealm = FZZSPApplication.getInstance().getSystemRealm();

        Intent intent = this.getIntent();
        action = intent.getAction();
        // Existing data is loaded for the visit edit action, or for any launch that carries
        // extra_data; otherwise a blank entity is created.
        if ((action != null && action.equals("patient_edit_visit_remind_action"))
                || intent.hasExtra("extra_data")) {
            data = (RemindVisitEntity) intent.getSerializableExtra("extra_data");
            currentPosition = intent.getIntExtra("current_position", 0);
            tvSave.setText(getString(R.string.save));
            // When data arrives without the visit edit action, the right button shows the chat
            // string instead of save; the save path is still chosen from action alone at click
            // time.
            if (null == action || !action.equals("patient_edit_visit_remind_action")) {
                tvSave.setText(getString(R.string.chat));
            }
            etRemindName.setText(data.getRemindName());
            tvSettingTime.setText(Utils.getLongTimeWithShortTime(data.getDateTime(), context));
        } else {
            data = new RemindVisitEntity();

        }
    }

    public final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_head_layout_iv_left://返回
                    AddVisitRemindActivity.this.finish();
                    break;
                case R.id.common_head_layout_tv_right://保存提醒
                    //存数据到服务器
                    String name = etRemindName.getText().toString().trim();
                    long time = data.getDateTime();
                    if (name == null || name.length() == 0) {
                        FZZSPToastUtils.showToast(AddVisitRemindActivity.this, R.string.please_input_the_remind_name, Toast.LENGTH_SHORT);
                        return;
                    }
                    // A non-positive time means no date has been confirmed yet, because the dialog
                    // listener stores only positive values.
                    if (time <= 0) {
                        FZZSPToastUtils.showToast(AddVisitRemindActivity.this, R.string.please_set_the_remind_datetime, Toast.LENGTH_SHORT);
                        return;
                    }
                    data.setRemindName(name);

                    // Both edit actions replace the existing alarm and PUT to the server; every
                    // other action, including none, schedules a new alarm and POSTs.
                    if ("patient_edit_other_remind_action".equals(action)
                            || "patient_edit_visit_remind_action".equals(action)) {
                        updateToCalendar(data);//更新到日历
                    } else {
                        // Order matters: addToCalendar fills calendarId and eventJson on data, and
                        // addToServer then sends them in its Extra object.
                        addToCalendar(data);//添加到日历
                        addToServer(data);//添加到服务器

                    }
                    break;
                case R.id.add_visit_remind_layout_tv_setting_time://设置提醒时间
                    DateTimeDialog dateTimeDialog = new DateTimeDialog(AddVisitRemindActivity.this);
                    dateTimeDialog.setCommonDialogListener(commonDialogListener);
                    dateTimeDialog.show();
                    // Called after show so that a time already chosen is preloaded into the
                    // dialog; a new reminder keeps the dialog's own default.
                    if (data.getDateTime() > 0) {
                        dateTimeDialog.setDateTime(data.getDateTime());
                    }
                    break;
            }
        }
    };

    /**
     * Schedules a one-shot alarm at the reminder's date-time and saves a matching
     * AlarmRemindEntity inside one Realm transaction. The entity gets a fresh 32-character hex id,
     * a random UUID with its four dashes removed. That id and the event JSON are written back to
     * data so later calls can send or cancel them. Any exception is printed and swallowed.
     */
    private void addToCalendar(RemindVisitEntity data) {
        try {
            mRealm = FZZSPApplication.getInstance().getSystemRealm();
            mRealm.beginTransaction();
            Calendar cal = Calendar.getInstance();
            Date date = new Date(data.getDateTime());
            cal.setTime(date);
            AlarmUtils.addOnceAlarmEvent(getApplicationContext(), cal,
                    data.getRemindName());//设置闹铃
            AlarmRemindEntity alarmRemindEntity = new AlarmRemindEntity();
            String uuId = UUID.randomUUID().toString().replace("-", "");
            alarmRemindEntity.setId(uuId);
            alarmRemindEntity.setRemark(data.getRemindName());
            alarmRemindEntity.setRemindType("visitType");

            JSONObject eventJson = null;
            if (eventJson == null) {
                eventJson = new JSONObject();
            }
            // Event JSON maps the key "0" to the alarm time in milliseconds; for example, a
            // dateTime of 86400000 yields {"0":86400000}, and closeAlarm later passes this string
            // to cancel the alarm.
            eventJson.put(String.valueOf(0), cal.getTimeInMillis());

            alarmRemindEntity.setEventJson(eventJson.toString());

            data.setCalendarId(alarmRemindEntity.getId());
            data.setEventJson(String.valueOf(eventJson));
            mRealm.copyToRealmOrUpdate(alarmRemindEntity);
            mRealm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A transaction is still open here only if something threw before the commit, so the
            // partial write is discarded before the Realm is closed.
            if (mRealm != null && mRealm.isInTransaction()) {
                mRealm.cancelTransaction();
            }
            if (mRealm != null) {
                mRealm.close();
            }
        }
    }

    /**
     * Builds the JSON body (title, formatted time, fixed Mode "11", RemindType 2, and an Extra
     * string holding the local alarm identifiers) and POSTs it to api/Remind, with the progress
     * dialog shown until a callback runs.
     */
    private void addToServer(RemindVisitEntity data) {

        StringEntity paramsEntity = null;
        JSONObject params = new JSONObject();
        try {
            params.put("Title", data.getRemindName());
            params.put("RemindDateTime", Utils.getDateFmtFromTime(data.getDateTime()));
            params.put("Mode", "11");


            JSONObject extraObj = new JSONObject();
            extraObj.put("calendarId", String.valueOf(data.getCalendarId()));
            extraObj.put("eventId", String.valueOf(data.getEventId()));
            extraObj.put("reminderId", String.valueOf(data.getReminderId()));
            extraObj.put("eventJson", String.valueOf(data.getEventJson()));


            // Extra is stored as a JSON string inside the outer object, not as a nested object;
            // String.valueOf turns each value into text, so a null object becomes the text "null".
            params.put("Extra", extraObj.toString());
            params.put("RemindType", 2);

            paramsEntity = new StringEntity(params.toString(), "utf-8");
            paramsEntity.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        AsyncHttpClientUtil.post(this, Constants.HEALTHIM_SERVER_DOMAIN + "api/Remind", paramsEntity, new NormalHttpResponseHandler(this) {

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers,
                                         byte[] responseBody, Object args) {
                // On success the server id, if the response has one, is stored on data so that a
                // later edit can PUT to api/Remind/{id}.
                String json = new String(responseBody);
                JSONObject newEntity = JSONUtil.getJSONObject(json);
                if (newEntity != null && newEntity.has("Id")) {
                    data.setId(JSONUtil.getJSONValue(newEntity, "Id"));
                }
                Toast.makeText(context, R.string.reminder_add_success, Toast.LENGTH_SHORT).show();
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                setSuccess();
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                // Status 306 and other failures only dismiss the progress dialog; a 408 timeout
                // sends the same data again by calling addToServer, and this repeats for each
                // further timeout.
                switch (statusCode) {
                    case 306:
                        break;
                    case HttpStatus.SC_REQUEST_TIMEOUT:
                        addToServer(data);//重复提交信息
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Receives the picked time from DateTimeDialog; obj is unboxed to long, so it must be a Long.
     * Non-positive values are ignored and the previous time is kept.
     */
    private CommonDialogListener commonDialogListener = new CommonDialogListener() {
        @Override
        public void confirm(Object obj, int requestCode) {
            long time = (long) obj;
            if (time > 0) {
                data.setDateTime(time);
                tvSettingTime.setText(Utils.getLongTimeWithShortTime(time, context));
            }
        }

        @Override
        public void cancel(int requestCode) {

        }
    };

    /**
     * Cancels the alarm identified by the current calendar id and event JSON; it must run before
     * addToCalendar replaces those values on data.
     */
    public void closeAlarm(RemindVisitEntity data) {
        AlarmUtils.cancelAlarmAction(getApplicationContext(),
                data.getEventJson(), data.getCalendarId());
    }

    private void updateToCalendar(RemindVisitEntity data) {
        // Order matters: closeAlarm reads the old identifiers, addToCalendar overwrites them with
        // new ones, and updateToServer then sends the new ones.
        closeAlarm(data);//删除之前创建的提醒
        addToCalendar(data);//再添加到日历
        updateToServer(data);
    }

    /**
     * Sends the same body as addToServer, but as a PUT addressed by the server id stored on data;
     * the format joins "api/Remind" and the id with a slash, so an id of 42 ends the URL in
     * "api/Remind/42".
     */
    public void updateToServer(RemindVisitEntity data) {
        StringEntity paramsEntity = null;
        JSONObject params = new JSONObject();
        try {
            params.put("Title", data.getRemindName());
            params.put("RemindDateTime", Utils.getDateFmtFromTime(data.getDateTime()));
            params.put("Mode", "11");


            JSONObject extraObj = new JSONObject();
            extraObj.put("calendarId", String.valueOf(data.getCalendarId()));
            extraObj.put("eventId", String.valueOf(data.getEventId()));
            extraObj.put("reminderId", String.valueOf(data.getReminderId()));
            extraObj.put("eventJson", String.valueOf(data.getEventJson()));


            params.put("Extra", extraObj.toString());
            params.put("RemindType", 2);

            paramsEntity = new StringEntity(params.toString(), "utf-8");
            paramsEntity.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        AsyncHttpClientUtil.put(context,
                String.format("%s/%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Remind", data.getId()),
                paramsEntity, new NormalHttpResponseHandler(this) {

                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers,
                                                 byte[] responseBody, Object args) {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                        Toast.makeText(context, R.string.reminder_update_success, Toast.LENGTH_SHORT).show();
                        setSuccess();
                    }

                    @Override
                    public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }

                        // As in addToServer, only a 408 timeout triggers a resend; other statuses
                        // just dismiss the progress dialog and leave the screen open.
                        switch (statusCode) {
                            case 306:
                                break;
                            case HttpStatus.SC_REQUEST_TIMEOUT:
                                updateToServer(data);//重复提交
                                break;
                            default:
                        }
                    }
                });
    }

    /**
     * Returns the saved entity under extra_data and the unchanged position under current_position
     * with RESULT_OK, then closes; init reads these same keys, so the caller can relaunch the
     * screen with them.
     */
    private void setSuccess() {
        Intent intent = new Intent();
        intent.putExtra("extra_data", data);
        intent.putExtra("current_position", currentPosition);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

}
