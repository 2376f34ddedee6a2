/*
 * Lets a patient pick a doctor from their member list on the server, and then either starts a
 * consultation or hands the chosen doctor back to the caller. The patient id and name come from
 * intent extras; without them, they come from the signed-in account, which is looked up in Realm
 * by the session's stored user id. onResume reloads the list each time the screen shows. A tap
 * either returns the doctor as the activity result or, for visit type 1, uploads up to three
 * photos, posts the consultation and opens the payment screen with the returned consulting id. The
 * isFirstSubmit flag and the shared upload counter tie these asynchronous steps together.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.SelectDoctorAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.fzzs.patient.view.AddDoctorPopupWindow;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述: 选择医生的页面
 */
public class SelectDoctorActivity extends BaseActivity {
    private CusListLoadingResultView loadingResultView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Button btnAdd;
    private AddDoctorPopupWindow addDoctorPopupWindow;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place on each successful
     * load, and the same instance is passed to adapter.update.
     */
    private List<DoctorEntity> lstData = new ArrayList<DoctorEntity>();
    private SelectDoctorAdapter adapter;
    private String doctorId;
    private String patientId;
    private String consultingId;
    private String patientName;
    private String doctorName;
    private String problemContext;
    /**
     * Attachments passed in by the caller; only the first photeSum entries are uploaded and sent,
     * and submitData reads their URL and thumbnail from these same objects after the uploads
     * report completion.
     */
    private List<AttachEntity> lstPhotos;
    private SharedPreferences preferences;
    private Realm accountRealm;
    private AccountEntity accountEntity;
    /**
     * Read from "visit_item_type" with default 1; value 1 makes a tap create a consultation here
     * with CType 1, and any other value makes the tap return the doctor to the caller.
     */
    private int visitListItemType;
    private int ctType;
    /**
     * Monitor that serialises the upload callbacks while they update uploadCount.
     */
    private Object uploadCountLock = "lock";
    /**
     * Number of photo uploads finished for the current submit; it goes back to zero once it
     * reaches the expected count, so the next submit counts from scratch.
     */
    private int uploadCount = 0;
    private boolean goBinding;
    private boolean isVIP = false;
    /**
     * Cap on attachments, used by both uploadPhoto and submitData: with 5 photos only the first 3
     * are uploaded and listed in the request.
     */
    private int photeSum = 3;

    /**
     * 防止提交过程中重复点击导致重复提交
     * isFirstSubmit初始为true，点击一次变为false，提交请求结束后恢复为true
     */
    private boolean isFirstSubmit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_doctor_layout);
        try {
            // add activity in application
            FZZSPApplication.class.cast(this.getApplication()).addToActivityPool(this, "SelectDoctorActivity");
            // These preferences hold the "user_id" used to find the account when no patient is
            // passed in.
            preferences = getSharedPreferences("session_table", MODE_PRIVATE);
            accountRealm = FZZSPApplication.getInstance().getAccountsRealm();

            Intent intent = getIntent();
            goBinding = intent.getBooleanExtra("goBinding", false);
            visitListItemType = getIntent().getIntExtra("visit_item_type", 1);
            problemContext = getIntent().getStringExtra("extra_problem_context");
            lstPhotos = (List<AttachEntity>) getIntent().getSerializableExtra("extra_photos_list");

            // An explicit patient id in the extras wins; otherwise the patient is the signed-in
            // account itself.
            if (intent != null && intent.hasExtra("extra_patient_id")) {
                patientId = intent.getStringExtra("extra_patient_id");
                patientName = intent.getStringExtra("extra_patient_name");
            } else {
                accountEntity = accountRealm.where(AccountEntity.class).equalTo("id", preferences.getString("user_id", "")).findFirst();
                patientId = accountEntity.getId();
                patientName = accountEntity.getAccountName();
            }
        } catch (Exception ex) {
            // Errors are only printed and the views are still built, so patientId and patientName
            // can stay null here.
            ex.printStackTrace();
        }
        initView();
    }

    private void initView() {
        loadingResultView = (CusListLoadingResultView) findViewById(R.id.common_conversation_list_layout_cus_loading_result_panel);
        // The empty-state button opens the doctor search flow, the same as onAddDoctorListener.
        loadingResultView.setEmptyButtonClickListener(onAddDoctorListener);
        recyclerView = (RecyclerView) findViewById(R.id.select_doctor_layout_layout_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new SelectDoctorAdapter(this, lstData);
        adapter.setOnItemClickListener(onItemClickListener);
        adapter.setOnItemLongClickListener(onItemLongClickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from search, detail or
        // payment screens.
        loadData();
    }

    private void loadData() {
        // Guarded so the spinner is not restarted when a load is already in progress.
        if (null != loadingResultView && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
        if (FZZSPUtil.isConnected()) {
            // For patientId 42 and type 1 this requests the server domain plus
            // "Api/Consulting/PatientMember?patientId=42&cType=1".
            String url = String.format("%s?patientId=%s&cType=%s", Constants.HEALTHIM_SERVER_DOMAIN + "Api/Consulting/PatientMember", patientId, visitListItemType);
            AsyncHttpClientUtil.get(SelectDoctorActivity.this, url, new NormalHttpResponseHandler() {
                @Override
                public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                    // A 408 timeout re-issues the same request with the spinner still running; any
                    // other failure only stops the spinner, leaving the previous list shown.
                    if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode) {
                        loadData();
                    } else {
                        if (null != loadingResultView && loadingResultView.isLoading()) {
                            loadingResultView.stopLoading();
                        }
                    }
                }

                @Override
                public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                    // Only an exact 200 is parsed; any other success code leaves the list and the
                    // spinner as they were.
                    if (statusCode == 200) {
                        // Clearing before refilling keeps repeated onResume loads from duplicating
                        // rows.
                        lstData.clear();
                        JSONArray response = JSONUtil.getJSONArray(new String(responseBody));
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject Obj = JSONUtil.getJSONObjectByIndex(response, i);
                            DoctorEntity entity = DoctorEntity.myJsonToEntity(Obj.toString());

                            lstData.add(entity);
                        }
                        adapter.update(lstData);
                        if (null != loadingResultView && loadingResultView.isLoading()) {
                            loadingResultView.stopLoading();
                        }

                        // A non-empty result hides both the network-issue and the empty overlays;
                        // an empty one shows the no-doctor image.
                        if (lstData.size() > 0) {
                            if (loadingResultView.isShowNetworkIssueView()) {
                                loadingResultView.hideNetworkIssue();
                            }
                            if (loadingResultView.isShowEmptyView()) {
                                loadingResultView.hideEmptyView();
                            }
                        } else {
                            setEmptyView();
                        }
                    }
                }
            });
        } else {
            // Offline, the spinner stops and a toast is shown; the list keeps whatever it held
            // before.
            if (null != loadingResultView) {
                loadingResultView.stopLoading();
            }
            Toast.makeText(SelectDoctorActivity.this, R.string.network_unvaliable, Toast.LENGTH_SHORT).show();
        }
    }

    private void setEmptyView() {
        // The shared empty-state icon is swapped for the no-doctor image before the empty view is
        // shown.
        ImageView ivIcon = (ImageView) loadingResultView.findViewById(R.id.common_list_loading_result_hint_layout_iv_empty);
        ivIcon.setImageResource(R.drawable.bg_no_doctor);
        loadingResultView.showEmptyView();
    }

    /**
     * Forwards all patient and consultation context to the search screen; request code 4168 is the
     * one onActivityResult handles.
     */
    private NoDoubleClickListener onAddDoctorListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            try {
                Intent intent = new Intent(SelectDoctorActivity.this, SearchDoctorActivity.class);
                intent.putExtra("goBinding", goBinding);
                intent.putExtra("extra_problem_context", problemContext);
                intent.putExtra("extra_photos_list", (Serializable) lstPhotos);
                intent.putExtra("extra_patient_id", patientId);
                intent.putExtra("extra_patient_name", patientName);
                intent.putExtra("visit_item_type", visitListItemType);
                startActivityForResult(intent, 4168);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private SelectDoctorAdapter.OnItemClickListener onItemClickListener = new SelectDoctorAdapter.OnItemClickListener() {

        @Override
        public void onClick(View view, int position) {
            // Taps are ignored while false; the flag is set back to true only by the consultation
            // POST's response, so a tap on a non-type-1 item simply finishes the screen.
            if (isFirstSubmit) {
                try {
                    isFirstSubmit = false;
                    if (loadingResultView != null && !loadingResultView.isLoading()) {
                        loadingResultView.startLoading();
                    }
                    DoctorEntity friendEntity = adapter.getItem(position);
                    doctorId = friendEntity.getId();
                    doctorName = friendEntity.getNickname();

                    isVIP = false;
                    // The doctor counts as VIP only when its level equals "VIP" ignoring case; a
                    // null level gives false.
                    if (friendEntity.getLevel() != null && friendEntity.getLevel().equalsIgnoreCase("VIP")) {
                        isVIP = true;
                    }
                    // For type 1 with photos, submitData is not called here but from
                    // onPhotoUploadedListener once every upload has finished.
                    if (visitListItemType == 1) {
                        if (lstPhotos.size() > 0) {
                            uploadPhoto();

                        } else
                            submitData();
                    } else {
                        // Other visit types only report the chosen doctor back to the caller;
                        // nothing is posted.
                        Intent intent = new Intent();
                        intent.putExtra("extra_doctor_name", friendEntity.getNickname());
                        intent.putExtra("extra_doctor_id", doctorId);
                        intent.putExtra("extra_patient_name", patientName);
                        intent.putExtra("isVIP", isVIP);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    };

    private SelectDoctorAdapter.OnItemLongClickListener onItemLongClickListener = new SelectDoctorAdapter.OnItemLongClickListener() {

        @Override
        public void onLongClickListener(View view, int position) {
            // 长按查看医生详情
            Intent intent = new Intent(SelectDoctorActivity.this, DoctorDetailActivity.class);
            // A long press only opens the detail screen and does not change the selected doctor or
            // the submit flag.
            intent.putExtra("extra_doctor_id", adapter.getItem(position).getId());
            intent.putExtra("extra_patient_id", patientId);
            intent.putExtra("extra_patient_name", patientName);
            startActivity(intent);
        }

    };

    private UploadHelper.FileUploadedCallbackListener onPhotoUploadedListener = new UploadHelper.FileUploadedCallbackListener() {
        @Override
        public void onUploaded(Object args) {
            // Each finished upload increments the counter; with 2 photos the second callback
            // reaches min(2, 3) = 2, resets the counter and submits once.
            synchronized (uploadCountLock) {
                uploadCount++;
                // 全部待上传的图片都上传完后再提交
                if (uploadCount == Math.min(lstPhotos.size(), photeSum)) {
                    uploadCount = 0;
                    submitData();
                }
            }
        }
    };

    private void uploadPhoto() {
        // Starts one UploadHelper per photo, up to photeSum, without waiting between them;
        // completion is counted in onPhotoUploadedListener.
        int photosSize = lstPhotos.size();
        if (photosSize > photeSum) {
            photosSize = photeSum;
        }
        for (int i = 0; i < photosSize; i++) {
            MessageInfoEntity entity = new MessageInfoEntity();
            entity.setAttachList(false);
            entity.setAttachObj(lstPhotos.get(i));
            UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);
            uploadHelper.setFileUploadedCallbackListener(onPhotoUploadedListener);
            uploadHelper.uploadAttach();
        }
    }

    public void submitData() {
        JSONObject args = new JSONObject();
        try {
            // ctType mirrors the visit type: 1 stays 1, anything else is sent as 2.
            if (visitListItemType == 1)
                ctType = 1;
            else
                ctType = 2;
            // The ids are sent as JSON integers; if one is not numeric, the exception is caught
            // below and the request still goes out with only the fields put before it.
            args.put("OwnerId", Integer.parseInt(patientId));
            args.put("ServiceType", 0);
            args.put("ProblemDescription", problemContext);
            args.put("DoctorId", Integer.parseInt(doctorId));
            JSONArray attachArray = new JSONArray();
            int photosSize = lstPhotos.size();
            // The same cap as uploadPhoto, so the attachments listed match the ones that were
            // uploaded.
            if (photosSize > photeSum) {
                photosSize = photeSum;
            }
            for (int i = 0; i < photosSize; i++) {
                AttachEntity attach = lstPhotos.get(i);
                JSONObject attachItem = new JSONObject();
                attachItem.put("Url", attach.getAttachUrl());
                attachItem.put("Thumbnail", attach.getAttachThumbnailUrl());
                attachItem.put("AttachmentType", attach.getAttachType());
                attachArray.put(attachItem);
            }
            args.put("Attachment", attachArray);
            args.put("CType", ctType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        StringEntity params = null;
        try {
            params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Success re-enables taps, reads the new consultation Id and opens the payment screen;
        // failure re-enables taps and retries on a 408.
        AsyncHttpClientUtil.post(SelectDoctorActivity.this, Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting", params, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                try {
                    // The flag is reset before parsing, so a malformed response body still lets
                    // the user tap again.
                    isFirstSubmit = true;
                    if (null != loadingResultView && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }
                    String res = new String(responseBody);
                    JSONObject jsonObject = new JSONObject(res);
                    // The consulting id is carried to the payment screen as "extra_consulting_id".
                    consultingId = jsonObject.get("Id").toString();
                    jumpActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                isFirstSubmit = true;
                if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode) {
                    // A timeout resends only the JSON body; photos already uploaded are not
                    // uploaded again.
                    submitData();
                } else {
                    if (null != loadingResultView && loadingResultView.isLoading()) {
                        loadingResultView.stopLoading();
                    }
                }
            }
        });
    }

    /**
     * Dispatches header and reload button clicks by view id.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left: {
                // The header back button reports RESULT_OK with no data, so the caller gets no
                // doctor.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            case R.id.common_list_loading_result_hint_layout_btn_reload: {
                loadData();
                break;
            }
            case R.id.common_head_layout_iv_right: {
                // 添加医生: 按姓名查找或扫一扫
                if (addDoctorPopupWindow == null) {
                    addDoctorPopupWindow = new AddDoctorPopupWindow(this, goBinding, patientId, patientName,
                            problemContext, lstPhotos, visitListItemType, consultingId, 16407);
                }
                addDoctorPopupWindow.showPopupWindow(v);
                break;
            }
        }
    }

    public void jumpActivity() {
        Intent intent = new Intent();
        intent.setClass(SelectDoctorActivity.this, PaymentSelectServiceActivity.class);
        // CLEAR_TOP removes any activities above an existing payment screen in the task; result
        // code 8201 is not handled in onActivityResult.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("visit_item_type", visitListItemType);
        intent.putExtra("extra_patient_id", patientId);
        intent.putExtra("extra_patient_name", patientName);
        intent.putExtra("extra_doctor_id", doctorId);
        intent.putExtra("isVIP", isVIP);
        intent.putExtra("extra_doctor_name", doctorName);
        intent.putExtra("extra_consulting_id", consultingId);
        startActivityForResult(intent, 8201);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with RESULT_OK and no data, the same as the header back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance obtained in onCreate.
        if (accountRealm != null) {
            accountRealm.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only an OK result from the search screen (4168) is handled: the chosen doctor is passed
        // straight on to this screen's caller, and the screen finishes; isVIP is whatever the last
        // tap here set, false if there was none.
        if (resultCode == Activity.RESULT_OK && requestCode == 4168) {
            doctorName = data.getStringExtra("extra_doctor_name");
            doctorId = data.getStringExtra("extra_doctor_id");
            Intent intent = new Intent();
            intent.putExtra("isVIP", isVIP);
            intent.putExtra("extra_doctor_name", doctorName);
            intent.putExtra("extra_doctor_id", doctorId);
            intent.putExtra("extra_patient_name", patientName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
