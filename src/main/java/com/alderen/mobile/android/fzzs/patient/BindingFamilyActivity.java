/*
 * Shows the family members that can be bound for a chosen doctor, and binds the one the user taps.
 * onCreate reads the patient and doctor details from the launching intent and builds the list. It
 * then fetches members with getFamilyMember when a connection is available; the response refills
 * lstMemberData, the list the adapter holds. Tapping an unbound member replaces patientId and
 * patientName and posts a bind request. On success the activity removes itself and two other
 * pooled activities and opens the conversation screen for that member; each request retries once
 * on an HTTP 408 while a progress dialog covers the wait.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.adapter.BindingFamilyAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class BindingFamilyActivity extends Activity {

    private RecyclerView recyclerView;
    private BindingFamilyAdapter adapter;
    /**
     * The same list object is handed to the adapter in init and is cleared and refilled in place
     * by getFamilyMember.
     */
    private List<MemberEntity> lstMemberData = new ArrayList<MemberEntity>();

    /**
     * Defaults to 1 when patient extras are present without visit_item_type, and stays 0 when no
     * extra_patient_id was passed.
     */
    private int visitListItemType;
    /**
     * Starts as the patient from the intent and is overwritten by the tapped member before each
     * bind, so the bind post and the next screen both use the latest choice.
     */
    private String patientId;
    private String patientName;
    private String doctorId;
    private String doctorName;

    private CusLoadingProgress mProgress;
    private VolleyUtils volleyUtils;

    /**
     * A random UUID with its dashes stripped, fixed for the life of this activity instance.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * One-retry guards: each is set when its request is re-sent after a 408; bindRetried is reset
     * on each tap and listRetried on each successful list load.
     */
    private boolean bindRetried = false, listRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binding_family_layout);
        FZZSPApplication fzzspApplication = (FZZSPApplication) getApplication();
        fzzspApplication.addToActivityPool(this, "BindingFamilyActivity");

        Intent intent = getIntent();
        if (intent != null) {
            // All five values are read only when extra_patient_id is present; otherwise they stay
            // null, and a null doctorId is formatted into the list URL as the text null.
            if (intent.hasExtra("extra_patient_id")) {
                patientId = intent.getStringExtra("extra_patient_id");
                patientName = intent.getStringExtra("extra_patient_name");
                doctorId = intent.getStringExtra("extra_doctor_id");
                doctorName = intent.getStringExtra("extra_doctor_name");
                visitListItemType = intent.getIntExtra("visit_item_type", 1);
            }
        }

        // initView must run before init, because init attaches the adapter to the RecyclerView
        // found there, and both must run before getFamilyMember, which shows mProgress.
        initView();
        init();
        if (FZZSPUtil.isConnected()) {
            getFamilyMember();
        } else {
            // The dialog has not been shown yet on this path, so offline the screen only shows a
            // toast and keeps an empty list.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            Toast.makeText(BindingFamilyActivity.this, R.string.network_unvaliable, Toast.LENGTH_SHORT).show();
        }
    }

    public void initView() {
        mProgress = new CusLoadingProgress(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    public void init() {
        adapter = new BindingFamilyAdapter(this, lstMemberData);
        adapter.setOnItemClickListener(OnItemClickListener);
        recyclerView.setAdapter(adapter);
    }

    public BindingFamilyAdapter.OnItemClickListerner OnItemClickListener = new BindingFamilyAdapter.OnItemClickListerner() {
        @Override
        public void OnClick(View view, int position) {
            // The adapter position indexes lstMemberData directly, so both must hold the same
            // items in the same order.
            MemberEntity friEntity = lstMemberData.get(position);
            if (friEntity != null) {
                // An already-bound member gets a toast and no request is sent.
                if (friEntity.isBind()) {
                    FZZSPToastUtils.showToast(BindingFamilyActivity.this, "已经绑定了", Toast.LENGTH_SHORT);
                } else {
                    // These overwritten values are what the bind post sends and what a successful
                    // bind forwards.
                    patientId = friEntity.getId();
                    patientName = friEntity.getNickname();
                    // Reset so that each tap gets its own single timeout retry.
                    bindRetried = false;
                    bindFamilyRequest();
                }
            }
        }
    };

    /**
     * Posts DoctorId and PatientId as a UTF-8 JSON body; any exception is printed and swallowed.
     */
    public void bindFamilyRequest() {
        try {
            if (volleyUtils == null) {
                volleyUtils = new VolleyUtils();
            }
            // On a timeout retry the dialog is already up, so it is not shown a second time.
            if (mProgress != null && !mProgress.isShowing()) {
                mProgress.show();
            }
            JSONObject postParam = new JSONObject();
            postParam.put("DoctorId", doctorId);
            postParam.put("PatientId", patientId);
            StringEntity strEntity = null;
            try {
                strEntity = new StringEntity(postParam.toString(), "utf-8");
                strEntity.setContentType("application/json");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            AsyncHttpClientUtil.post(this, Constants.HEALTHIM_SERVER_DOMAIN + "api/Member/BindMemeber", strEntity, bindFamilyResponseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NormalHttpResponseHandler bindFamilyResponseHandler = new NormalHttpResponseHandler() {
        @Override
        public void onRequestFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable throwable, Object actionTag) {
            // retry once on request timeout
            if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !bindRetried) {
                bindRetried = true;
                bindFamilyRequest();
            } else {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
        }

        @Override
        public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseString, Object actionTag) {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            // Forwards the possibly replaced patient id and name together with the original doctor
            // and visit type; goPage and bounded are both set to 1.
            Intent intent = new Intent();
            intent.setClass(BindingFamilyActivity.this, PostConversationNewActivity.class);
            intent.putExtra("visit_item_type", visitListItemType);
            intent.putExtra("extra_patient_id", patientId);
            intent.putExtra("extra_doctor_id", doctorId);
            intent.putExtra("extra_patient_name", patientName);
            intent.putExtra("extra_doctor_name", doctorName);
            intent.putExtra("goPage", 1);
            intent.putExtra("bounded", 1);
            // Activities are removed by their pool names; this one was added as
            // BindingFamilyActivity in onCreate.
            FZZSPApplication fzzspApplication = (FZZSPApplication) getApplication();
            fzzspApplication.destroyOneActivity("FindAccountActivity");
            fzzspApplication.destroyOneActivity("SearchDoctorActivity");
            fzzspApplication.destroyOneActivity("BindingFamilyActivity");
            startActivityForResult(intent, 4164);
        }
    };

    /**
     * The back arrow closes the screen; the right header button opens the add-member screen with
     * the current ids, and a RESULT_OK return reloads the list through onActivityResult.
     */
    public void onClickListener(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
        case R.id.common_head_layout_iv_left:
            finish();
            break;
        case R.id.common_head_layout_tv_right:
            intent.putExtra("visit_item_type", visitListItemType);
            intent.putExtra("extra_doctor_id", doctorId);
            intent.putExtra("extra_patient_id", patientId);
            intent.putExtra("extra_patient_name", patientName);
            intent.putExtra("extra_doctor_name", doctorName);
            intent.setClass(BindingFamilyActivity.this, AddFamilyMembersActivity.class);
            intent.putExtra("TAG", "addFamilyMember");
            startActivityForResult(intent, 20484);
            break;
        default:
            break;
        }
    }

    private void getFamilyMember() {
        // For doctorId 42 this builds the domain plus api/Account/GetFamilyMemberList?doctorId=42,
        // with the id inserted unencoded.
        String requestUrl = String.format("%s?doctorId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/GetFamilyMemberList", doctorId);
        // The request is asynchronous, so the progress dialog shown at the end of this method
        // appears before any callback dismisses it.
        AsyncHttpClientUtil.get(this, requestUrl, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable throwable, Object actionTag) {
                // The retry flag is shared by every later load until a successful response resets
                // it.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !listRetried) {
                    listRetried = true;
                    getFamilyMember();
                } else {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                }
            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseString, Object actionTag) {
                // A success re-arms the single retry for the next load.
                listRetried = false;
                try {
                    // Cleared first, so each load replaces the previous members instead of
                    // appending to them.
                    lstMemberData.clear();
                    JSONArray contactJsonArray = JSONUtil.getJSONArray(new String(responseString));
                    for (int i = 0; i < contactJsonArray.length(); i++) {
                        MemberEntity friEntity = new MemberEntity();
                        JSONObject jsonObject = JSONUtil.getJSONObjectByIndex(contactJsonArray, i);
                        // Each element wraps the member under Patient, with HasBind beside it,
                        // e.g. {"Patient":{"Id":"7","DisplayName":"A"},"HasBind":"true"}.
                        JSONObject jsonPatientObject = JSONUtil.getJSONObject(jsonObject, "Patient");
                        String id = JSONUtil.getJSONValue(jsonPatientObject, "Id");
                        friEntity.setId(id);
                        String name = JSONUtil.getJSONValue(jsonPatientObject, "DisplayName");
                        friEntity.setNickname(name);
                        String displayImage = JSONUtil.getJSONValue(jsonPatientObject, "DisplayImage");
                        // A portrait is set only for a non-empty value other than the text null;
                        // formatting with a bare %s returns the value unchanged.
                        if (displayImage != null && !"".equals(displayImage) && !"null".equals(displayImage)) {
                            displayImage = String.format("%s", displayImage);
                            friEntity.setPortraitUrl(displayImage);
                        }
                        String state = JSONUtil.getJSONValue(jsonObject, "HasBind");
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text, or null, counts as unbound.
                        friEntity.setIsBind(Boolean.valueOf(state));
                        lstMemberData.add(friEntity);
                    }

                    // The adapter is given the same list it already holds, then told to redraw.
                    adapter.updateDate(lstMemberData);
                    adapter.notifyDataSetChanged();

                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads the list, whatever the request code, so a return from either
        // started screen refreshes it.
        if (resultCode == RESULT_OK) {
            getFamilyMember();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back finishes the screen directly and consumes the key.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        finish();
        return true;
      }
      return super.onKeyDown(keyCode, event);
    }
}
