/*
 * Shows the patient's medicine reminders in a list fetched from the server, and keeps device
 * alarms and local Realm records in step with them. getMedicineRemind sends a GET and passes the
 * body to a CalenderHelper background task that parses it into the list. The task's callback fills
 * the adapter and then runs synchronousRemind, which rebuilds local alarms when the local and
 * server counts differ. Toggling an item's switch adds alarms (toCalendar) or removes them
 * (closeAlarm), may upload the item's photo, and PUTs the reminder. Long press deletes after
 * confirmation, and taps or the empty-view button open AddTakeMedicineActivity. The realm field is
 * shared: synchronousRemind and closeAlarm each fetch it and close it on exit, while toCalendar
 * writes through it as it stands.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.AddTakeMedicineActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.RemindTakeMedicineAdapter;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindTakeMedicineEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.util.AlarmUtils;
import com.alderen.mobile.android.fzzs.patient.util.CalenderHelper;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.fzzs.patient.view.DividerItemDecoration;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own adapter click and long-click listener; the switch handler and the
 * delete-confirmation handler are separate fields below.
 */
public class RemindTakeMedicineFragment extends Fragment
        implements RemindTakeMedicineAdapter.OnItemLongClickListener, RemindTakeMedicineAdapter.OnItemClickListener {

    /**
     * Modes for toCalendar. UPDATEACTION rebuilds alarms for an existing reminder and labels them
     * with its remark. SUBMIT is used when the user switches a reminder on; it labels alarms with
     * the medicine name and creates a new local id when the reminder has no calendar id.
     */
    private static final int UPDATEACTION = 1;
    private static final int SUBMIT = 2;

    private Activity activity;
    private View parentView;
    private CusListLoadingResultView loadingResultView;

    private LinearLayoutManager mLinearLayout;
    private RecyclerView listview;
    private RemindTakeMedicineAdapter adapter;

    private VolleyUtils volleyUtils;

    /**
     * Random hex tag with the dashes removed, one per fragment instance, sent with every list
     * request through VolleyUtils.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * Reminders currently shown. The list is replaced by the parsed list on each successful fetch
     * and indexed by adapter position in the click, long-click and switch handlers, so it must
     * stay the list the adapter was last given.
     */
    private List<RemindTakeMedicineEntity> lstReminds = new ArrayList<>();
    private List<AlarmRemindEntity> lstServerReminds = new ArrayList<>();

    private TextView tvNoDateHint;

    /**
     * Shared Realm handle: initViews, synchronousRemind and closeAlarm fetch it, the latter two
     * close it when done, and toCalendar writes through whatever handle is current.
     */
    private Realm realm;
    private RealmResults<AlarmRemindEntity> lstLocalReminds;
    private Cursor cur;
    /**
     * Set by onActivityResult after it starts a reload and cleared when a fetch succeeds; while it
     * is set, getMedicineRemind stops the loading indicator before requesting.
     */
    private boolean onActivityResultFlag;
    /**
     * The reminder whose switch was toggled most recently.
     */
    private RemindTakeMedicineEntity remindTakeMedicineEntity;
    private int actionType;
    private static String calanderEventURL = "content://com.android.calendar/events";
    /**
     * True from a switch toggle until its PUT response arrives or the toggle throws; while it is
     * true, further toggles are ignored.
     */
    private boolean isTakeEnd;
    private Object uploadCountLock = "lock";
    private Object updateLock = "updateLock";

    /**
     * The inflated view is kept in parentView and reused when the fragment's view is recreated,
     * and onDestroyView detaches it so it can be returned again. The divider is added only on
     * first inflation so decorations don't pile up, whereas initViews and the fetch run on every
     * call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.remind_patient_list_layout, container, false);

            listview = (RecyclerView) parentView.findViewById(R.id.remind_patient_list_layout_listview);
            listview.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        }

        initViews();

        getMedicineRemind();
        return parentView;
    }


    /**
     * Loads the reminder list along this path: GET, background parse, adapter refresh, then
     * synchronousRemind. Failures are routed by VolleyUtils.processError to one of three handlers
     * below.
     */
    public void getMedicineRemind() {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }

        try {
            if (onActivityResultFlag) {
                loadingResultView.stopLoading();
            }

            String medicineRemindURL = Constants.HEALTHIM_SERVER_DOMAIN + "api/MedicineReminder";
            // Asks the list endpoint for newest first via an OData-style $orderby query; the whole
            // URL, base included, then goes through ConvertUtil.urlEncoder.
            String fetchURL = String.format("%s/GetList?$orderby=CreateTime desc", medicineRemindURL);
            fetchURL = ConvertUtil.urlEncoder(fetchURL);
            volleyUtils.get(String.class, fetchURL, REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                @Override
                public void onSuccess(String response) {
                    onActivityResultFlag = false;
                    // Empties the old list before parsing, although the callback below replaces
                    // the field with the parsed list anyway.
                    if (lstReminds != null && lstReminds.size() > 0) {
                        lstReminds.clear();
                    }

                    // 传递json格式消息，开启异步线程
                    CalenderHelper helper = new CalenderHelper(activity, CalenderHelper.REQUEST_TAKE_MEDICINE_REMINDER);
                    helper.setTaskFinishedListener(new CalenderHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            // Runs once parsing finishes. The result is cast to the reminder list,
                            // so CalenderHelper with this request type must deliver a List of
                            // RemindTakeMedicineEntity. Reassigning the field keeps the click
                            // handlers indexing the same list the adapter now shows.
                            lstReminds = (List<RemindTakeMedicineEntity>) object;
                            adapter.setListData(lstReminds);
                            if (adapter.getItemCount() == 0) {
                                loadingResultView.showEmptyView();
                            } else {
                                loadingResultView.hideEmptyView();
                            }
                            if (loadingResultView != null && loadingResultView.isLoading()) {
                                loadingResultView.stopLoading();
                            }

                            // Local alarms are reconciled only after the new list is in place,
                            // because synchronousRemind compares against lstReminds.
                            synchronousRemind();
                        }
                    });
                    // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared
                    // serial executor, so a fresh cached pool lets this parse start without
                    // queuing behind other tasks. A null body is passed as an empty string.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        helper.executeOnExecutor(Executors.newCachedThreadPool(),
                                response == null ? "" : response);
                    } else {
                        helper.execute(response == null ? "" : response);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    if (loadingResultView != null && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }

                    VolleyUtils.processError(getActivity(), error, new VolleyUtils.OnRequestTimeoutListener() {
                                @Override
                                public void onTimeout() {
                                    // A timeout re-issues the whole request, with no limit on the
                                    // number of retries.
                                    getMedicineRemind();
                                }
                            }
                            , new VolleyUtils.OnNetworkErrorListener() {
                                @Override
                                public void onNetworkError() {
                                    // Avoids showing the network-issue view again when it is
                                    // already up.
                                    if (!loadingResultView.isShowNetworkIssueView()) {
                                        loadingResultView.showNetworkIssue();
                                    }
                                }
                            }
                            , new VolleyUtils.OnRequestOtherErrorListener() {
                                @Override
                                public void onResponseOtherError() {
                                    // Items already shown stay in place on other errors; only an
                                    // empty list switches to the empty view.
                                    if (adapter.getItemCount() == 0) {
                                        loadingResultView.showEmptyView();
                                    }
                                }
                            });

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步提醒事项
     */
    private void synchronousRemind() {
        // Reconciles by count only. If the number of local take-medicine records differs from the
        // server list, every local alarm is cancelled, all those records are deleted in one
        // transaction, and alarms are rebuilt for each server reminder whose switch is on. Equal
        // counts leave everything untouched, even if the contents differ. Example: with 3 on the
        // server and 2 local, both local alarms are cancelled, both records dropped, then up to 3
        // rebuilt.
        try {
            realm = FZZSPApplication.getInstance().getSystemRealm();
            // Only records of type takeMedicineType are compared, which is the type toCalendar
            // stores.
            lstLocalReminds = realm.where(AlarmRemindEntity.class).equalTo("remindType", "takeMedicineType").findAll();
            if (lstReminds.size() != lstLocalReminds.size()) {
                for (AlarmRemindEntity local : new ArrayList<>(lstLocalReminds)) {
                    // Alarms are cancelled before the records are deleted, while each record's
                    // event JSON and id can still be read.
                    AlarmUtils.cancelAlarmAction(activity.getApplicationContext(), local.getEventJson(), local.getId());
                }
                realm.beginTransaction();
                lstLocalReminds.deleteAllFromRealm();
                realm.commitTransaction();
                for (RemindTakeMedicineEntity entity : lstReminds) {
                    // 如果打开了同步开关，则添加同步事件
                    if (entity.isRemindSwitch()) {
                        // UPDATEACTION labels alarms with the remark and keys the local record by
                        // the reminder's calendar id. toCalendar writes through realm, which is
                        // still open here; the finally block closes it only after every reminder
                        // is processed.
                        toCalendar(entity, UPDATEACTION);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cancels a transaction left open by an exception, then closes the handle in every
            // case.
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Runs on every onCreateView: it builds a new adapter over the current lstReminds, reattaches
     * every listener, and fetches the realm handle that toCalendar later writes through.
     */
    private void initViews() {
        try {
            activity = getActivity();
            realm = FZZSPApplication.getInstance().getSystemRealm();

            loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.remind_patient_list_layout_cus_loading_result_panel);
            tvNoDateHint = (TextView) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_tv_empty);
            mLinearLayout = new LinearLayoutManager(getActivity());
            listview.setLayoutManager(mLinearLayout);
            // 设置item 分割线
            listview.setHasFixedSize(true);

            adapter = new RemindTakeMedicineAdapter(activity, lstReminds);
            listview.setAdapter(adapter);
            adapter.setOnItemLongClickListener(this);
            adapter.setOnItemClickListener(this);
            loadingResultView.setEmptyButtonClickListener(onAddTakeMedicineListener);
            adapter.setOnCheckListener(onCheckListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启添加服药提醒页面监听事件
     */
    public NoDoubleClickListener onAddTakeMedicineListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult, which reloads the list for the add request code.
            Intent intent = new Intent(getActivity(), AddTakeMedicineActivity.class);
            intent.setAction("patient_add_medicine_action");
            startActivityForResult(intent, Constants.PATIENT_ADD_TAKE_MEDICINE_CODE);
        }
    };

    /**
     * Public entry for the hosting code. Both the add and edit request codes reload the whole
     * list; any other code and the data Intent are ignored.
     */
    public void editRemindFinish(Intent data, int requestCode) {
        try {
            if (requestCode == Constants.PATIENT_ADD_TAKE_MEDICINE_CODE) {
                getMedicineRemind();
            } else if (requestCode == Constants.PATIENT_EDIT_TAKE_MEDICINE_CODE) {
                getMedicineRemind();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the delete dialog is confirmed, receiving the reminder passed by onLongClick.
     * closeAlarm runs right after the DELETE is sent, without waiting for the server's answer.
     */
    private CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener = new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
        @Override
        public void onClick(Object args) {
            try {
                RemindTakeMedicineEntity remindTakeMedicineEntity = (RemindTakeMedicineEntity) args;
                delete(remindTakeMedicineEntity);
                closeAlarm(remindTakeMedicineEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends DELETE to the reminder's URL, with the entity passed as the handler's args so both
     * callbacks get it back. Only a 200 or 201 removes the row, updates the empty view and shows
     * the toast; a 408 failure resends the same delete, and any other failure does nothing
     * visible.
     */
    private void delete(RemindTakeMedicineEntity entity) {
        String url = String.format("%s/%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/MedicineReminder", entity.getId());
        AsyncHttpClientUtil.delete(getActivity(), url,
                new NormalHttpResponseHandler(getActivity(), getActivity().getMainLooper(), entity) {
                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                        if (statusCode == 200 || statusCode == 201) {
                            // 移除数据列表中该条数据
                            adapter.removeItem((RemindTakeMedicineEntity) args);
                            if (adapter.getItemCount() == 0) {
                                loadingResultView.showEmptyView();
                            } else {
                                loadingResultView.hideEmptyView();
                            }
                            Toast.makeText(activity, R.string.reminder_delete_success, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onRequestFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable, Object args) {
                        if (i == HttpStatus.SC_REQUEST_TIMEOUT) {
                            delete((RemindTakeMedicineEntity) args);
                        }
                    }
                });
    }

    /**
     * 删除日历事件
     */
    public void closeAlarm(RemindTakeMedicineEntity entity) {
        // Cancels every alarm recorded in the reminder's event JSON and removes its local
        // AlarmRemindEntity in one transaction. The JSON maps a dose slot index to the value
        // toCalendar stored for it, the alarm time in milliseconds, and each value is handed to
        // AlarmUtils.cancelAlarmEvent. Any exception cancels the transaction, and the finally
        // block always closes realm.
        try {
            realm = FZZSPApplication.getInstance().getSystemRealm();
            realm.beginTransaction();
            JSONObject event = JSONUtil.getJSONObject(entity.getEventJson());
            // A null or empty object skips the cancel loop but still goes on to remove the local
            // record.
            if (event != null && event.length() > 0) {
                Iterator<String> entityValueIterator = event.keys();
                while (entityValueIterator.hasNext()) {
                    long eventId = event.getLong(entityValueIterator.next());
                    AlarmUtils.cancelAlarmEvent(getActivity().getApplicationContext(), eventId);
                }
            }

            // The local record is looked up by the reminder's calendar id, the same id toCalendar
            // keys it by.
            AlarmRemindEntity alarmRemindEntity = realm.where(AlarmRemindEntity.class).equalTo("id",
                    entity.getCalendarId()).findFirst();
            alarmRemindEntity.removeFromRealm();
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            if (realm != null) {
                realm.close();
            }
        }

    }

    /**
     * Opens the editor with the tapped reminder and its position. Because it is started through
     * the activity, the result reaches the activity's onActivityResult rather than this
     * fragment's.
     */
    @Override
    public void onClick(View view, int position) {
        Intent intent = new Intent(activity, AddTakeMedicineActivity.class);
        intent.setAction("patient_edit_medicine_action");
        intent.putExtra("extra_data", lstReminds.get(position));
        intent.putExtra("current_position", position);
        getActivity().startActivityForResult(intent, Constants.PATIENT_EDIT_TAKE_MEDICINE_CODE);
    }

    /**
     * Asks for confirmation; the reminder is stored as the dialog's callback argument and comes
     * back to onSureActionExecuteDialogUpdateClickListener.
     */
    @Override
    public void onLongClick(View view, int position) {
        CommonActionDialog actionDialog = new CommonActionDialog(getActivity());
        actionDialog.setOnSureActionExecuteDialogUpdateClickListener(onSureActionExecuteDialogUpdateClickListener);
        actionDialog.setCallbackArgs(lstReminds.get(position));
        actionDialog.show();
        actionDialog.setContent(getString(R.string.are_you_sure_to_delete));
    }

    /**
     * Sends the reminder's full state as a JSON PUT to api/MedicineReminder/{id}. Extra is a JSON
     * string nested inside the body, carrying calendarId, reminderId and eventJson as strings. The
     * response handler only clears isTakeEnd, which lets the switches react again.
     */
    public void updateToserver(RemindTakeMedicineEntity entity) {
        StringEntity paramsEntity = null;
        JSONObject params = new JSONObject();

        try {
            params.put("Remark", entity.getRemark());
            params.put("Dose", entity.getNumOfEachTime());
            params.put("Mode", "11");
            String eventJson = entity.getEventJson();
            int time = entity.getTakeMedicineCycle();
            params.put("takeMedicineCycle", time);
            JSONObject obj = new JSONObject();
            obj.put("calendarId", String.valueOf(entity.getCalendarId()));
            obj.put("reminderId", String.valueOf(entity.getReminderId()));
            obj.put("eventJson", eventJson);
            params.put("Extra", obj.toString());
            params.put("Url", entity.getUrl());
            params.put("Thumbnail", entity.getThumbnail());
            params.put("Switch", entity.isRemindSwitch());
        } catch (JSONException e) {
            // A failure here is only logged; the request still goes out with whatever fields were
            // added before it.
            e.printStackTrace();
        }

        // MedicationCycles holds one |hour:minute| block per daily dose, and a cycle value of n
        // gives n+1 blocks, with each number formatted by Utils.getReminderNumStr. Example: cycle
        // 1 with times {8,0} and {20,30} gives two blocks filled from 8, 0, 20 and 30. A cycle
        // outside 0 to 3 leaves cycles null, and JSONObject.put with a null value drops
        // MedicationCycles from the body.
        String cycles = null;
        switch (entity.getTakeMedicineCycle()) {
            case 0:
                cycles = String.format("|%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]));
                break;
            case 1:
                cycles = String.format("|%s:%s||%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]));
                break;
            case 2:
                cycles = String.format("|%s:%s||%s:%s||%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1]));
                break;
            case 3:
                cycles = String.format("|%s:%s||%s:%s||%s:%s||%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[1]));
                break;
        }
        try {
            params.put("MedicationCycles", cycles);
            params.put("MedicationCycleType", entity.getEatMedicineType());
            // If encoding fails, paramsEntity stays null and the PUT below is sent with that null
            // entity.
            paramsEntity = new StringEntity(params.toString(), "utf-8");
            paramsEntity.setContentType("application/json");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = String.format("%s/%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/MedicineReminder", entity.getId());
        AsyncHttpClientUtil.put(getActivity(), url, paramsEntity, updateMedicineRemindResponseHandler);
    }

    /**
     * Shared handler for every PUT; success and failure both clear isTakeEnd so the next switch
     * toggle is accepted.
     */
    private NormalHttpResponseHandler updateMedicineRemindResponseHandler = new NormalHttpResponseHandler() {
        @Override
        public void onRequestSuccess(int requestCodes, Header[] headers, byte[] bytes, Object args) {
            isTakeEnd = false;
        }

        @Override
        public void onRequestFailure(int requestCodes, Header[] headers, byte[] bytes, Throwable throwable, Object args) {
            Log.i("error", new String(throwable.toString()));
            isTakeEnd = false;
        }
    };

    /**
     * 开关监听方法
     */
    private RemindTakeMedicineAdapter.SwitchOnCheckListener onCheckListener = new RemindTakeMedicineAdapter.SwitchOnCheckListener() {
        // Stores the new switch state on the list item. It then turns alarms off via closeAlarm or
        // on via toCalendar in SUBMIT mode, uploads the photo when the item has one, and finally
        // PUTs the reminder. isTakeEnd is set before any work and cleared only by the PUT handler
        // or an exception here, so a toggle made while a PUT is pending is dropped without
        // updating the item.
        @Override
        public void onCheckListener(View view, int position, boolean isChecked) {
            if (!isTakeEnd) {
                synchronized (updateLock) {
                    try {
                        isTakeEnd = true;
                        lstReminds.get(position).setRemindSwitch(isChecked);
                        remindTakeMedicineEntity = lstReminds.get(position);
                        if (!isChecked) {
                            adapter.setListView(listview);
                            closeAlarm(remindTakeMedicineEntity);
                        } else {
                            toCalendar(remindTakeMedicineEntity, SUBMIT);
                        }

                        // The URL must be neither null nor the literal text "null", and a
                        // thumbnail must be present, before the photo is uploaded.
                        if (!"null".equals(lstReminds.get(position).getUrl()) && lstReminds.get(position).getUrl() != null
                                && lstReminds.get(position).getThumbnail() != null) {
                            uploadPhoto(lstReminds.get(position));
                        }

                        updateToserver(remindTakeMedicineEntity);

                    } catch (Exception e) {
                        isTakeEnd = false;
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private UploadHelper.FileUploadedCallbackListener onPhotoUploadedListener = new UploadHelper.FileUploadedCallbackListener() {
        @Override
        public void onUploaded(Object args) {
            synchronized (uploadCountLock) {

            }
        }
    };

    /**
     * Wraps the reminder's image as a single attachment, using its URL as both the remote URL and
     * the local path. It then starts an UploadHelper with onPhotoUploadedListener as the callback.
     */
    private void uploadPhoto(RemindTakeMedicineEntity remindTakeMedicineEntity) {
        List<AttachEntity> lstPhotos = new ArrayList<>();

        AttachEntity attachEntity = new AttachEntity();
        attachEntity.setAttachUrl(remindTakeMedicineEntity.getUrl());
        attachEntity.setAttachLocalPath(remindTakeMedicineEntity.getUrl());
        attachEntity.setAttachThumbnailUrl(remindTakeMedicineEntity.getThumbnail());
        lstPhotos.add(attachEntity);
        for (int i = 0; i < lstPhotos.size(); i++) {
            MessageInfoEntity entity = new MessageInfoEntity();
            entity.setAttachList(false);
            entity.setAttachObj(lstPhotos.get(i));

            UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);
            uploadHelper.setFileUploadedCallbackListener(onPhotoUploadedListener);
            uploadHelper.uploadAttach();
        }
    }

    /**
     * 添加日历
     */
    private void toCalendar(RemindTakeMedicineEntity entity, int ownload_type) {
        // Creates one alarm per daily dose, reading slots 0 to n from the first to fourth time
        // arrays. Each alarm's time in milliseconds is merged into the entity's event JSON under
        // its slot index. The AlarmRemindEntity is then written through the realm field as it
        // stands, inside one transaction.
        Calendar calendar = null;
        // takeMedicineCycle 为 n 时每天提醒 n+1 次，所以此处需要 i<entity.getTakeMedicineCycle()+1
        for (int i = 0; i < entity.getTakeMedicineCycle() + 1; i++) {
            try {
                switch (i) {
                    case 0:
                        calendar = getCalendarStartEndTime(entity.getFirstTakeMedicineTime()[0],
                                entity.getFirstTakeMedicineTime()[1]);
                        break;
                    case 1:
                        calendar = getCalendarStartEndTime(entity.getSecondTakeMedicineTime()[0],
                                entity.getSecondTakeMedicineTime()[1]);
                        break;
                    case 2:
                        calendar = getCalendarStartEndTime(entity.getThirdTakeMedicineTime()[0],
                                entity.getThirdTakeMedicineTime()[1]);
                        break;
                    case 3:
                        calendar = getCalendarStartEndTime(entity.getFourTakeMedicineTime()[0],
                                entity.getFourTakeMedicineTime()[1]);
                        break;
                }

                // Alarms are labelled with the medicine name in SUBMIT mode and with the remark
                // otherwise, matching the remark stored on the local record below.
                AlarmUtils.addAlarmEvent(getActivity().getApplicationContext(), calendar, ownload_type == SUBMIT ? entity.getMedicineName() : entity.getRemark());
                JSONObject eventJson = null;
                // Starts from the JSON already on the entity, or from a new object, so slots from
                // earlier runs are kept unless overwritten. Example: cycle 1 at 08:00 and 20:30
                // leaves keys 0 and 1 holding today's milliseconds for those two times.
                if (entity.getEventJson() != null) {
                    eventJson = JSONUtil.getJSONObject(entity.getEventJson());
                }
                if (eventJson == null) {
                    eventJson = new JSONObject();
                }
                eventJson.put(String.valueOf(i), calendar.getTimeInMillis());
                entity.setEventJson(String.valueOf(eventJson));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String eventJson = entity.getEventJson();

        realm.beginTransaction();
        AlarmRemindEntity alarmRemindEntity = new AlarmRemindEntity();
        // Same |hour:minute| block format that updateToserver sends as MedicationCycles.
        String cycles = null;
        switch (entity.getTakeMedicineCycle()) {
            case 0:
                cycles = String.format("|%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1]));
                break;
            case 1:
                cycles = String.format("|%s:%s||%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1]));
                break;
            case 2:
                cycles = String.format("|%s:%s||%s:%s||%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1]));
                break;
            case 3:
                cycles = String.format("|%s:%s||%s:%s||%s:%s||%s:%s|"
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFirstTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getSecondTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getThirdTakeMedicineTime()[1])
                        , Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[0])
                        , Utils.getReminderNumStr(entity.getFourTakeMedicineTime()[1]));
                break;
        }

        try {
            // Parses eventJson only as a check: if it is not valid JSON the constructor throws,
            // the transaction is cancelled and no local record is written.
            new JSONObject(eventJson);
            alarmRemindEntity.setMedicationCycles(cycles);
            alarmRemindEntity.setRemindType("takeMedicineType");
            //第一次插入  ownload_type == SUBMIT
            alarmRemindEntity.setRemark(ownload_type == SUBMIT ? entity.getMedicineName() : entity.getRemark());
            // A missing thumbnail is stored as an empty string.
            if (entity.getThumbnail() != null) {
                alarmRemindEntity.setThumbnail(entity.getThumbnail());
            } else {
                alarmRemindEntity.setThumbnail("");
            }
            // A new dash-free UUID is used only when a reminder with no calendar id is switched
            // on; otherwise the calendar id is used, so repeated writes for a reminder target the
            // same id.
            alarmRemindEntity.setId(ownload_type == SUBMIT && entity.getCalendarId() == null ? UUID.randomUUID().toString().replace("-", "") : entity.getCalendarId());
            alarmRemindEntity.setEventJson(eventJson);
            alarmRemindEntity.setTakeMedicineCycle(entity.getTakeMedicineCycle());
            realm.copyToRealmOrUpdate(alarmRemindEntity);
            realm.commitTransaction();
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        }

    }

    /**
     * 设置闹钟开始时间
     */
    public Calendar getCalendarStartEndTime(int hour, int minute) {
        // Returns today's date with the hour and minute replaced, while seconds and milliseconds
        // keep their current values. The system 12/24-hour setting is read, but HOUR_OF_DAY is set
        // afterwards in either case and, as the most recently set hour field, decides the hour.
        // Example: called at 09:15:42 with (20, 30), it gives today at 20:30:42, a time that can
        // already be past.
        Calendar calendar = Calendar.getInstance();
        String strTimeFormat = Settings.System.getString(getActivity().getContentResolver(),
                Settings.System.TIME_12_24);
        if (!"24".equals(strTimeFormat)) {
            calendar.set(Calendar.HOUR, hour);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    /**
     * Only the add request code is handled here, because the editor is launched through the
     * activity. The flag is set after the reload starts, so it affects later getMedicineRemind
     * calls until one succeeds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.PATIENT_ADD_TAKE_MEDICINE_CODE) {
            getMedicineRemind();
            onActivityResultFlag = true;
        }
    }

    @Override
    public void onStop() {
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        super.onStop();
    }

    /**
     * Detaches the cached parentView from its container so the next onCreateView can return the
     * same view without it still having a parent.
     */
    @Override
    public void onDestroyView() {
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        ((ViewGroup) parentView.getParent()).removeView(parentView);
        super.onDestroyView();
    }
}
