/*
 * Shows one doctor's profile: nickname, portrait, hospital, department, and a badge for one title
 * grade. onCreate binds the views, then init reads the doctor id from the "extra_current_position"
 * intent extra and calls getDoctorInfo. getDoctorInfo shows a spinner and sends an asynchronous
 * GET, and its success callback parses the body into a DoctorEntity and fills the views. On a 408
 * the request is sent again at most once; the infoRetried flag records this across calls. Tapping
 * the calendar item opens the calendar screen for the same id, converted to an int.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.base.lib.view.CusTextItem;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout binding happens in onCreate; the fields below are only valid after initControls has run.
 */
public class DoctorInforActivity extends BaseActivity {

    private CusTextItem ctDepartment; //所在科室
    private CusTextItem ctHospital; //所在医院
    private TextView tvNickname; //昵称
    private com.alderen.mobile.android.base.lib.view.CircleImageView ivPortrait; //头像
    private CusLoadingProgress mProgress; //转圈等待控件
    private FrameLayout flDoctorPortrait; //医生头像
    private ImageView imgDoctorHonor;//医生徽章

    /**
     * Raw string id from the intent; it is converted with ConvertUtil.strToInt both for the
     * request URL and for the calendar navigation.
     */
    private String userId;
    /**
     * Set to true just before the single timeout retry and never reset, so one activity instance
     * retries at most once.
     */
    private boolean infoRetried;

    /**
     * Only the calendar item is registered with this listener, so the id check is the one case
     * handled.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.doctor_infor_layout_ct_calendar_arragement) {
                ((FZZSApplication) getApplication()).toOtherActivity(DoctorInforActivity.this, Constants.TO_DOCTOR_CALENDAR
                        , ConvertUtil.strToInt(userId));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initControls, because findViewById only resolves views in
        // the current content view; initControls must run before init, whose request callbacks
        // write into those views.
        setContentView(R.layout.doctor_infor_layout);
        initControls();
        init();
    }

    private void initControls() {
        ivPortrait = (com.alderen.mobile.android.base.lib.view.CircleImageView) findViewById(R.id.doctor_infor_layout_iv_portrait);
        tvNickname = (TextView) findViewById(R.id.doctor_infor_layout_tv_nickname);
        ctHospital = (CusTextItem) findViewById(R.id.doctor_infor_layout_ct_hospital);
        ctDepartment = (CusTextItem) findViewById(R.id.doctor_infor_layout_ct_department);
        flDoctorPortrait = (FrameLayout) findViewById(R.id.doctor_infor_layout_fl_portrait);
        imgDoctorHonor = (ImageView) findViewById(R.id.img_doctor_honor_header);
        findViewById(R.id.doctor_infor_layout_ct_calendar_arragement).setOnClickListener(onClickListener);
    }

    private void init() {
        // Created before getDoctorInfo runs, because getDoctorInfo shows this same dialog.
        mProgress = new CusLoadingProgress(this);
        if (getIntent() != null) {
            if (getIntent().hasExtra("extra_current_position")) {
                userId = getIntent().getStringExtra("extra_current_position");
                // A non-null, non-empty id clears the calendar item's content text; the request
                // below is still sent whenever the extra exists, even when its value is empty.
                if (userId != null && !"".equals(userId)) {
                    CusTextItem ctTextItem = ((CusTextItem) findViewById(R.id.doctor_infor_layout_ct_calendar_arragement));
                    ctTextItem.setContent("");
                }
                getDoctorInfo(); // 请求数据
            }
        }
        // Only the branch that started no request dismisses the spinner here; when a request was
        // sent, its callbacks dismiss it.
        if (mProgress != null && mProgress.isShowing()
                && (getIntent() == null || !getIntent().hasExtra("extra_current_position"))) {
            mProgress.dismiss();
        }
    }

    private void getDoctorInfo() {
        // For userId "12" this gives HEALTHIM_SERVER_DOMAIN followed by
        // "api/Account/Doctor?id=12"; the id is formatted after conversion to int.
        String url = String.format("%s?id=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/Doctor", ConvertUtil.strToInt(userId));
        AsyncHttpClientUtil.get(this, url, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object errorResponse) {
                // A 408 reissues the same request once; any other failure only hides the
                // spinner and leaves the views as they were.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !infoRetried && !DoctorInforActivity.this.isFinishing()) {
                    infoRetried = true;
                    getDoctorInfo(); //请求超时则继续执行本次请求
                } else {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                }
            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object errorResponse) {
                // The spinner closes for every success callback, including non-200 codes, which
                // leave the views unchanged.
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                if (statusCode == 200) {
                    // new String(byte[]) decodes the body with the platform default charset.
                    JSONObject jsonObject = JSONUtil.getJSONObject(new String(responseBody));
                    DoctorEntity entiy;
                    try {
                        entiy = DoctorEntity.getDoctorInfoEntity(jsonObject);
                        tvNickname.setText(entiy.getNickname());
                        // The portrait URL is IM_SERVER_DOMAIN with the entity's portrait path
                        // appended directly, so the path must not repeat the domain.
                        Utils.loadPortrait(DoctorInforActivity.this, ivPortrait, "",
                                String.format("%s%s", Constants.IM_SERVER_DOMAIN, entiy.getPortraitUrl()));
                        ctDepartment.setContent(entiy.getDepartment());
                        ctHospital.setContent(entiy.getHospital());

                        // The cast requires the portrait frame's parent to be a LinearLayout; a
                        // ClassCastException here lands in the catch below, after the text fields
                        // are already filled.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flDoctorPortrait.getLayoutParams();
                        // Grade 1 shows the badge and resizes the frame to the sum of the two
                        // laid-out heights minus 28 pixels. For example, a 200 px portrait and a
                        // 60 px badge give 200 + 60 - 28 = 232. getHeight reports 0 for a view
                        // that has not been laid out yet.
                        if (entiy.getTitleGrade() == 1) {
                            imgDoctorHonor.setVisibility(View.VISIBLE);
                            layoutParams.height = ivPortrait.getHeight() + imgDoctorHonor.getHeight() - 28;
                            flDoctorPortrait.setLayoutParams(layoutParams);
                        } else {
                            imgDoctorHonor.setVisibility(View.GONE);
                            // Other grades hide the badge and size the frame to the portrait's
                            // declared layout height rather than its measured height.
                            layoutParams.height = ivPortrait.getLayoutParams().height;
                            flDoctorPortrait.setLayoutParams(layoutParams);
                        }

                    } catch (Exception ex) {
                        // Any parse or view error is only logged; views set before the failure
                        // keep their new values.
                        ex.printStackTrace();
                    }
                }
            }
        });
        // Shown after the request is queued. On a retry the dialog may still be visible, and the
        // check avoids showing it again.
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    /**
     * Closes the screen for the header's left icon; ids in the switch other than that icon do
     * nothing.
     */
    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.common_head_layout_iv_left:
                finish();
                break;
        }
    }

    /**
     * Fills the views from a raw JSON object instead of a DoctorEntity. It reads DisplayName,
     * DisplayImage and the first entry of DoctorHospitalDepartments, and it logs any error instead
     * of throwing.
     */
    private void showData(JSONObject jsonObject) throws JSONException {
        try {
            if (jsonObject != null && jsonObject.has("DisplayName")) {
                String nickName = JSONUtil.getJSONValue(jsonObject, "DisplayName");
                tvNickname.setText(nickName);
            }
            if (jsonObject != null && jsonObject.has("DisplayImage")) {
                String imgUrl = JSONUtil.getJSONValue(jsonObject, "DisplayImage");
                Utils.loadPortrait(DoctorInforActivity.this, ivPortrait, "",
                        String.format("%s%s", Constants.IM_SERVER_DOMAIN, imgUrl));
            }
            if (jsonObject != null && jsonObject.has("Title")) {
                String title = JSONUtil.getJSONValue(jsonObject, "Title");
            }
            if (jsonObject != null && jsonObject.has("DoctorHospitalDepartments")) {
                JSONArray doctorHospitalDepartmentArray = JSONUtil.getJSONArray(jsonObject, "DoctorHospitalDepartments");
                // These defaults are the literal text "null", which is what appears when a name is
                // missing.
                String strHospital = "null";
                String strDepartments = "null";
                // Only index 0 of the array is read; further hospital/department pairs are
                // ignored.
                JSONObject doctorHospitalDepartmentsObj = JSONUtil.getJSONObjectByIndex(doctorHospitalDepartmentArray, 0);
                if (doctorHospitalDepartmentsObj != null) {
                    if (doctorHospitalDepartmentsObj.has("HospitalDepartment")) {
                        JSONObject hospitalDepartmentObj = JSONUtil.getJSONObject(doctorHospitalDepartmentsObj, "HospitalDepartment");
                        if (hospitalDepartmentObj != null) {
                            //医院
                            if (hospitalDepartmentObj.has("Hospital")) {
                                JSONObject hospitalObj = JSONUtil.getJSONObject(hospitalDepartmentObj, "Hospital");
                                if (hospitalObj != null && hospitalObj.has("Name")) {
                                    strHospital = JSONUtil.getJSONValue(hospitalObj, "Name");
                                }
                            }
                            //科室
                            if (hospitalDepartmentObj.has("Department")) {
                                JSONObject departmentObj = JSONUtil.getJSONObject(hospitalDepartmentObj, "Department");
                                if (departmentObj != null && departmentObj.has("Name")) {
                                    strDepartments = JSONUtil.getJSONValue(departmentObj, "Name");
                                }
                                // Both items are written only inside the Department branch, so a
                                // hospital name without a Department key is never displayed.
                                ctDepartment.setContent(strDepartments);
                                ctHospital.setContent(strHospital);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
