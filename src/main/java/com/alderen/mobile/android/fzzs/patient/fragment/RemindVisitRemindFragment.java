/*
 * Shows the patient's visit reminders from the server in a RecyclerView and keeps the device's
 * local alarms, stored as AlarmRemindEntity records in Realm, in step with that list.
 * getVisitRemind issues a GET and passes the raw reply to a CalenderHelper task for parsing. The
 * task's callback replaces lstReminds, refreshes the adapter and empty view, then calls
 * synchronousRemind to cancel or schedule alarms. Tapping a row opens the edit screen, and a long
 * press asks for confirmation and then deletes on the server. Adds and edits come back as activity
 * results that trigger a fresh load.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.AddVisitRemindActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.RemindVisitRemindAdapter;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.AlarmRemindEntity;
import com.alderen.mobile.android.fzzs.patient.entity.RemindVisitEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.util.AlarmUtils;
import com.alderen.mobile.android.fzzs.patient.util.CalenderHelper;
import com.alderen.mobile.android.fzzs.patient.view.DividerItemDecoration;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * Registers itself as the adapter's click and long-click listener, so onClick and
 * onLongClickListener below receive row positions.
 */
public class RemindVisitRemindFragment extends Fragment implements RemindVisitRemindAdapter.OnItemClickListener, RemindVisitRemindAdapter.OnItemLongClickListener {

    /**
     * Kept across view recreation: onCreateView inflates only when this is null, and onDestroyView
     * detaches it so it can be returned again.
     */
    private View parentView;
    private LinearLayoutManager mLinearLayout;        // 列表布局
    private Activity activity;
    private CusListLoadingResultView loadingResultView;
    private TextView tvNoDateHint;

    /**
     * Reassigned by both synchronousRemind and addToCalendar; each opens the system Realm into
     * this field and closes it in its finally block.
     */
    private Realm mRealm;

    /**
     * Created lazily on the first getVisitRemind call.
     */
    private VolleyUtils volleyUtils;
    /**
     * Starts empty so the adapter built in init has a list before the first response; each
     * completed load replaces it with a new list.
     */
    private List<RemindVisitEntity> lstReminds = new ArrayList<>();
    /**
     * A random UUID with its dashes removed, passed with each GET so this fragment's requests
     * carry a tag of their own.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * When true, getVisitRemind stops the loading view before requesting; the parse callback
     * clears it after each load.
     */
    private boolean onActivityResultFlag;

    private RecyclerView listview;
    private RemindVisitRemindAdapter adapter;
    private DividerItemDecoration dividerDecoration;

    /**
     * init rebuilds the layout manager and adapter and a load starts on every call, so each return
     * to this fragment refetches the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.remind_patient_list_layout, container, false);
            listview = (RecyclerView) parentView.findViewById(R.id.remind_patient_list_layout_listview);
        }
        init();
        getVisitRemind();
        return parentView;
    }

    /**
     * Detaching the cached view from its old container lets onCreateView return the same view
     * later; a view that still has a parent cannot be added to another ViewGroup.
     */
    @Override
    public void onDestroyView() {
        ((ViewGroup) parentView.getParent()).removeView(parentView);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Any exception here is printed and swallowed, and the steps after the failing one are
     * skipped.
     */
    private void init() {
        try {
            activity = getActivity();
            loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.remind_patient_list_layout_cus_loading_result_panel);
            // tvNoDateHint and the local tvNodateHint below look up the same view id.
            tvNoDateHint = (TextView) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_tv_empty);
            TextView tvNodateHint = (TextView) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_tv_empty);
            tvNodateHint.setText(getResources().getString(R.string.calendar_visit_no_data_hint));
            Button btnEmptyText = (Button) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_btn_empty);
            btnEmptyText.setText(getResources().getString(R.string.add_take_visit_empty_button_text));

            mLinearLayout = new LinearLayoutManager(getActivity());
            listview.setLayoutManager(mLinearLayout);
            // Tells RecyclerView that changes to its contents do not change its own size.
            listview.setHasFixedSize(true);
            // add divider
            if (dividerDecoration == null) {
                dividerDecoration = new DividerItemDecoration(
                        getActivity(), 1);
                listview.addItemDecoration(dividerDecoration);
            }

            // Built on the current lstReminds; later loads hand the adapter new data through
            // setData.
            adapter = new RemindVisitRemindAdapter(activity, lstReminds);
            listview.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);

            // 设置空页面的添加按钮事件监听器
            loadingResultView.setEmptyButtonClickListener(onAddTakeVisitOnClickListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * 添加按钮事件处理器
     */
    public NoDoubleClickListener onAddTakeVisitOnClickListener = new NoDoubleClickListener() {

        // Started from the fragment itself, so the result comes back to this fragment's
        // onActivityResult.
        @Override
        public void onNoDoubleClick(View v) {
            Intent intent = new Intent(RemindVisitRemindFragment.this.getActivity(), AddVisitRemindActivity.class);
            // Separates this launch from the edit launch, which uses
            // patient_edit_visit_remind_action.
            intent.setAction("patient_add_visit_remind_action");
            // PATIENT_ADD_VIST_REMIND_CODE marks an add; onActivityResult reloads the list only for
            // this code.
            startActivityForResult(intent, Constants.PATIENT_ADD_VIST_REMIND_CODE);
        }
    };

    /**
     * 删除
     */
    private CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener = new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
        // args is the entity passed to setCallbackArgs in onLongClickListener; a failed cast is
        // only printed.
        @Override
        public void onClick(Object args) {
            try {
                RemindVisitEntity entity = (RemindVisitEntity) args;
                // The local alarm is cancelled only once the server confirms the delete.
                delete(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * 同步数据
     */
    private void synchronousRemind() {
        // Runs after each load. Example: the server returns 3 entries and Realm holds 2 visitType
        // alarms; the counts differ, so both alarms are cancelled, all visitType records are
        // deleted and all 3 entries are scheduled anew.
        try {
            mRealm = FZZSPApplication.getInstance().getSystemRealm();
            // Only records tagged "visitType", the tag addToCalendar writes, are queried, so other
            // remind types in the same Realm are left alone.
            RealmResults<AlarmRemindEntity> ls = mRealm.where(AlarmRemindEntity.class)
                    .equalTo("remindType", "visitType")
                    .findAll();
            int count = ls.size();
            if (count != lstReminds.size()) {
                // Iterates over a copy of the live results, so the loop keeps its items even if
                // cancelling changes what the query returns.
                for (AlarmRemindEntity alarmRemindEntity : new ArrayList<>(ls)) {
                    closeAlarm(alarmRemindEntity);
                }
                mRealm.beginTransaction();
                // Clears every visitType record in one transaction before rescheduling; each
                // addToCalendar call then opens a transaction of its own.
                ls.deleteAllFromRealm();
                mRealm.commitTransaction();
                for (RemindVisitEntity entity : lstReminds) {
                    addToCalendar(entity);
                }
            } else {
                // When the counts match, entries are compared by the "0" field of their event
                // JSON: local alarms with no server entry are cancelled and removed, and server
                // entries with no local alarm are scheduled.
                List<String> serverIds = new ArrayList<>();
                // Example with equal counts of 2: server ids {a, b} and local ids {a, c}. c is
                // stale and cancelled, b has no local alarm and is scheduled, and a is left as it
                // is.
                for (RemindVisitEntity entity : lstReminds) {
                    serverIds.add(JSONUtil.getJSONObject(entity.getEventJson()).getString("0"));
                }
                List<String> localIds = new ArrayList<>();
                List<AlarmRemindEntity> staleAlarms = new ArrayList<>();
                for (AlarmRemindEntity alarmRemindEntity : ls) {
                    String localAlarmId = JSONUtil.getJSONObject(alarmRemindEntity.getEventJson()).getString("0");
                    localIds.add(localAlarmId);
                    if (!serverIds.contains(localAlarmId)) {
                        staleAlarms.add(alarmRemindEntity);
                    }
                }
                // closeAlarm removes the stored record in its own transaction.
                for (AlarmRemindEntity alarmRemindEntity : staleAlarms) {
                    closeAlarm(alarmRemindEntity);
                }
                for (RemindVisitEntity entity : lstReminds) {
                    String alarmId = JSONUtil.getJSONObject(entity.getEventJson()).getString("0");
                    if (!localIds.contains(alarmId)) {
                        addToCalendar(entity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cancels any transaction an exception left open before closing, so the Realm is never
            // closed mid-transaction.
            if (mRealm != null) {
                if (mRealm.isInTransaction())
                    mRealm.cancelTransaction();
                mRealm.close();
            }
        }
    }

    public void closeAlarm(AlarmRemindEntity entity) {
        // The id passed is the record id, which addToCalendar set from the entity's calendar id,
        // the same id the delete path cancels with.
        AlarmUtils.cancelAlarmAction(getActivity().getApplicationContext(), entity.getEventJson(), entity.getId());
    }


    /**
     * 添加闹钟事件
     */
    private void addToCalendar(RemindVisitEntity entity) {
        // Converts getDateTime through Date into a Calendar, schedules a one-shot alarm named
        // after the reminder, then stores a visitType record holding the event JSON used later for
        // matching and cancelling.
        try {
            mRealm = FZZSPApplication.getInstance().getSystemRealm();
            // The transaction opens before the alarm is scheduled, so if scheduling throws, the
            // finally block cancels it and no record is written.
            mRealm.beginTransaction();
            Calendar cal = Calendar.getInstance();
            Date date = new Date(entity.getDateTime());
            cal.setTime(date);
            AlarmUtils.addOnceAlarmEvent(getActivity().getApplicationContext(), cal, entity.getRemindName());

            AlarmRemindEntity alarmRemindEntity = new AlarmRemindEntity();
            alarmRemindEntity.setId(entity.getCalendarId());
            alarmRemindEntity.setRemark(entity.getRemindName());
            alarmRemindEntity.setRemindType("visitType");
            alarmRemindEntity.setEventJson(entity.getEventJson());
            // If a record with the same primary key already exists, it is updated in place rather
            // than added again.
            mRealm.copyToRealmOrUpdate(alarmRemindEntity);
            mRealm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mRealm != null) {
                if (mRealm.isInTransaction())
                    mRealm.cancelTransaction();
                mRealm.close();
            }
        }
    }

    /**
     * 编辑完成事件
     */
    public void editRemindFinish(Intent data, int requestCode) {
        // Only the two reminder request codes reload; any other code is ignored, and resultCode
        // and data are not read.
        try {
            // PATIENT_ADD_VIST_REMIND_CODE comes back from an add and PATIENT_EDIT_VISIT_REMIND_CODE
            // from an edit; both reload the full list from the server.
            if (requestCode == Constants.PATIENT_ADD_VIST_REMIND_CODE) {
                getVisitRemind();
            } else if (requestCode == Constants.PATIENT_EDIT_VISIT_REMIND_CODE) {
                getVisitRemind();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as onClick, but the row is read from the AdapterView's adapter at the given
     * position.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 点击进入编辑页面
            Intent intent = new Intent(activity, AddVisitRemindActivity.class);
            intent.setAction("patient_edit_visit_remind_action");
            intent.putExtra("extra_data", (Serializable) parent.getAdapter().getItem(position));
            intent.putExtra("current_position", position);
            getActivity().startActivityForResult(intent, Constants.PATIENT_EDIT_VISIT_REMIND_CODE);
        }
    };

    public void getVisitRemind() {
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils<>();
        }
        StringBuilder urlBuilder;
        try {
            if (onActivityResultFlag) {
                loadingResultView.stopLoading();
            }
            // The %s becomes the server domain plus "api/Remind", and the full URL is then passed
            // through ConvertUtil.urlEncoder before the request.
            String format = "%s/GetList?RemindType=2&$orderby=CreateTime desc";
            urlBuilder = new StringBuilder(String.format(format, Constants.HEALTHIM_SERVER_DOMAIN + "api/Remind"));
            String url = ConvertUtil.urlEncoder(urlBuilder.toString());
            volleyUtils.get(String.class, url, REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                @Override
                public void onSuccess(String response) {
                    // The raw reply is parsed by this task in visit-reminder mode; its back
                    // callback receives the parsed list.
                    CalenderHelper helper = new CalenderHelper(activity, CalenderHelper.REQUEST_VISIT_REMINDER);
                    helper.setTaskFinishedListener(new CalenderHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            lstReminds = (List<RemindVisitEntity>) object;
                            // The adapter gets the new list before the empty-view check below,
                            // which reads its item count.
                            adapter.setData(lstReminds);
                            onActivityResultFlag = false;

                            if (loadingResultView != null) {
                                if (loadingResultView.isLoading()) {
                                    loadingResultView.stopLoading();
                                }
                            }
                            if (adapter.getItemCount() == 0) {
                                loadingResultView.showEmptyView();
                            } else {
                                loadingResultView.hideEmptyView();
                            }
                            // Sync runs only after lstReminds holds the fresh list, since it
                            // compares the local alarms against it.
                            synchronousRemind();
                        }
                    });
                    // From HONEYCOMB on, AsyncTask.execute runs tasks one at a time on a shared
                    // thread, so a fresh cached pool lets this parse run without waiting behind
                    // other tasks. A null response is passed as an empty string.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        helper.executeOnExecutor(Executors.newCachedThreadPool(), response == null ? "" : response);
                    } else {
                        helper.execute(response == null ? "" : response);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // 停止加载
                    if (loadingResultView != null) {
                        if (loadingResultView.isLoading()) {
                            loadingResultView.stopLoading();
                        }
                    }
                    // processError picks one handler by error kind: a timeout reruns the whole
                    // load, a network error shows the network panel, and other errors fall through
                    // to the empty check.
                    VolleyUtils.processError(getActivity(), error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            getVisitRemind();
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {
                        @Override
                        public void onNetworkError() {
                            // Shows the network panel only if it is not already visible.
                            if (!loadingResultView.isShowNetworkIssueView())
                                loadingResultView.showNetworkIssue();
                        }

                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            // On other errors a list that is already loaded stays visible; the
                            // empty view appears only when nothing has been loaded.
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

    private void delete(final RemindVisitEntity entity) {
        // Sends DELETE to api/Remind/{id}. The entity given to the handler comes back as the
        // object argument of both callbacks, which is how retries and removal find it.
        AsyncHttpClientUtil.delete(getActivity(), String.format("%s/%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Remind", entity.getId()), new NormalHttpResponseHandler(getActivity(), getActivity().getMainLooper(), entity) {
            @Override
            public void onRequestSuccess(int arg0, Header[] arg1, byte[] arg2, Object object) {
                // Cancels with the entity's calendar id, the same id addToCalendar stored as the
                // alarm record's id.
                AlarmUtils.cancelAlarmAction(activity.getApplicationContext(), ((RemindVisitEntity) object).getEventJson(), ((RemindVisitEntity) object).getCalendarId());
                adapter.removeItem((RemindVisitEntity) object);

                // The empty view is chosen from the adapter's count after the row is removed.
                if (adapter.getItemCount() == 0) {
                    loadingResultView.showEmptyView();
                } else {
                    loadingResultView.hideEmptyView();
                }

                Toast.makeText(activity, R.string.reminder_delete_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3, Object object) {
                // Only an HTTP 408 re-sends the same delete; any other failure leaves the row in
                // place with no message.
                if (arg0 == HttpStatus.SC_REQUEST_TIMEOUT) {
                    delete((RemindVisitEntity) object);
                }
            }
        });
    }

    @Override
    public void onClick(View view, int position) {
        // position indexes lstReminds directly, so it must match the list the adapter was last
        // given.
        Intent intent = new Intent(activity, AddVisitRemindActivity.class);
        intent.setAction("patient_edit_visit_remind_action");
        intent.putExtra("extra_data", lstReminds.get(position));
        intent.putExtra("current_position", position);
        // Started from the activity, so the PATIENT_EDIT_VISIT_REMIND_CODE result reaches the
        // activity's onActivityResult, not this fragment's; the host is expected to forward it to
        // editRemindFinish.
        getActivity().startActivityForResult(intent, Constants.PATIENT_EDIT_VISIT_REMIND_CODE);
    }

    @Override
    public void onLongClickListener(View view, int position) {
        CommonActionDialog actionDialog = new CommonActionDialog(getActivity());
        actionDialog.setOnSureActionExecuteDialogUpdateClickListener(onSureActionExecuteDialogUpdateClickListener);
        // This entity comes back as args in onSureActionExecuteDialogUpdateClickListener.onClick
        // when the delete is confirmed.
        actionDialog.setCallbackArgs(lstReminds.get(position));
        actionDialog.show();
        actionDialog.setContent(getString(R.string.are_you_sure_to_delete));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        listview.removeItemDecoration(new DividerItemDecoration(getActivity(), 1));
        // Only an add reloads here; edit results reach the activity instead, as onClick explains.
        if (requestCode == Constants.PATIENT_ADD_VIST_REMIND_CODE) {
            getVisitRemind();
        }
    }
}
