/*
 * Shows the consulting services a doctor has priced and lets the patient pick one of five options
 * (free, common, VIP, 6-hour urgent, 24-hour urgent), then submits the choice, updates its price,
 * or opens a payment screen. onCreate reads intent extras and the session account, binds views,
 * and loadData asks SelectServicePresenter for the doctor profile and the service list; results
 * come back through the ISelectServiceView callbacks. bindServicePrice and setPanelShow fill the
 * price panels and store each service's raw JSON as the tag of its price TextView, which the
 * submit, price-update and payment-intent steps read back. The pay-later choice lives as a Boolean
 * in a view tag that every selection change resets, and the extra_payment_from_action value picks
 * the endpoint, the panel layout and the next-button route.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.presenter.SelectServicePresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ISelectServiceView;
import com.alderen.mobile.android.lib.util.JSONUtil;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the five radio buttons and as the presenter's view; panel, header
 * and next-button clicks go to onClickListener, which nothing in this class registers.
 */
public class PaymentSelectServiceActivity extends BaseActivity implements View.OnClickListener, ISelectServiceView {
    /**
     * One loading dialog shared by loadData, submitFreeConsulting, putServicePrice and the
     * presenter's showProgress and dismissProgress callbacks.
     */
    private CusLoadingProgress mProgress;
    /**
     * 界面控件
     */
    private View rlDoctorInfo, llcommonPanel, llVipPanel, llPayLaterPanel, cbxPayLater,
            freeTypePanel;
    /**
     * Exclusivity among these five is enforced by onClick, which walks lstRadioButtons and
     * unchecks every button but the clicked one.
     */
    private RadioButton rdoFreeType, rdoCommonType, rdoVIPType, rdoUrgent6Type, rdoUrgent24Type;
    private Button btnNext;
    private LinearLayout llSeviceGuidelines;
    /**
     * The four price views also carry data: setPanelShow stores the full service JSON string in
     * each one's tag, and the submit and intent builders parse it back to find the chosen
     * service's Id, Price, type and ReplyTime.
     */
    private TextView tvCommonTypePrice, tvVIPTypePrice, tvUrgent6Price, tvUrgent24Price, tvDoctorName, tvDoctorHospital,
            tvDoctorSubject, tvDoctorTitle, tvCommonName, tvVipName, tvUrgent6Name, tvUrgent24Name, tvCommonHint, tvVipHint,
            tvUrgent6Hint, tvUrgent24Hint, tvPayLaterHint, tvFreeHint, tvPayLaterText, tvFreeTypeRights, tvTipReduce;
    /**
     * A portrait is set selected when its service is switched on and deselected when it is not;
     * ivMemberType shows the free panel's member badge.
     */
    private ImageView ivCommonPortrait, ivVipPortrait, ivUrgent6Portrait, ivUrgent24Portrait, ivMemberType;
    private CircleImageView civDoctorPortrait;
    /**
     * Filled in initWidget in the order free, common, VIP, 6-hour, 24-hour.
     */
    private List<RadioButton> lstRadioButtons = new ArrayList<>();
    /**
     * The three quota counters are parsed from the service response and gate the pay-later box and
     * the free option; serviceStatus comes from the response's "Status" field and picks the panel
     * layout (0, 1, 2 or 4) in setConsultingServiceView.
     */
    private int intentActionFrom, paymentRequestForm, todayFreeConsultingTimes, consultingTimes,
            serviceStatus,
            urgentFreeTimes;
    /**
     * consultingId is read only from extras when paymentRequestForm is 16405; orderId is set only
     * by requestRefreshPrice and is forwarded by buildPayIntent.
     */
    private String doctorId, patientId, doctorName, patientName, consultingId, orderId;
    private View rlUrgent6, rlUrgent24;
    private View llCommonTypeRightsPanel, llVIPTypeRightsPanel, costTypePanel, urgentPanel;
    private ImageView imgDoctorHonor;
    private LinearLayout llDoctorHonor;
    /**
     * Loaded from Realm only in the branch of initParams where paymentRequestForm is not 16405;
     * checkNeedSelectMembers compares member ids against its id.
     */
    private AccountEntity accountEntity;
    private SharedPreferences preferences;
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private Realm accountRealm;
    /**
     * setPanelShow overwrites servicePricesId with every enabled service it binds, so it holds the
     * Id of the last one bound.
     */
    private int paymentSuccessPageAction, servicePricesId, visitListItemType;
    private SelectServicePresenter mPresenter;
    /**
     * The "Patients" array from the non-16405 response; toIntentActivity decides from it whether a
     * member must be chosen and passes it to the member list screen.
     */
    private JSONArray addedDoctorMembers;
    /**
     * Cleared when the service response carries no prices.
     */
    private boolean hasServices = true;
    /**
     * True only when the member's free quota for today is above zero; the next button uses it to
     * pick which toast to show when nothing is selected.
     */
    private boolean isFreeTypeUse;//免费咨询是否可用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: preferences and accountRealm must exist before initParams reads them, and
        // initWidget must bind views before loadData triggers callbacks that touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_select_service_layout);
        ((FZZSPApplication) getApplication()).addToActivityPool(this, "PaymentSelectServiceActivity");
        // The "session_table" preferences hold the logged-in user id under "user_id".
        preferences = getSharedPreferences("session_table", MODE_PRIVATE);
        accountRealm = FZZSPApplication.getInstance().getAccountsRealm();
        initParams();
        initWidget();
        loadData();
    }

    /**
     * Reads extras with defaults 16407, 16405, 16403 and 1; with 16405 all ids and names come from
     * the intent, otherwise the patient comes from the session and the doctor from the intent. Any
     * exception is only printed, so fields not yet assigned stay null or zero.
     */
    private void initParams() {
        try {
            Intent intent = getIntent();
            intentActionFrom = intent.getIntExtra("extra_intent_action", 16407);
            paymentRequestForm = intent.getIntExtra("extra_payment_from_action", 16405);
            paymentSuccessPageAction = intent.getIntExtra("extra_page_action", 16403);
            visitListItemType = intent.getIntExtra("visit_item_type", 1);

            if (paymentRequestForm == 16405) {
                patientId = intent.getStringExtra("extra_patient_id");
                doctorId = intent.getStringExtra("extra_doctor_id");
                doctorName = intent.getStringExtra("extra_doctor_name");
                patientName = intent.getStringExtra("extra_patient_name");
                consultingId = intent.getStringExtra("extra_consulting_id");
            } else {
                // Falls back to "0" when no user is stored; the same lookup is repeated for the
                // Realm query below.
                patientId = preferences.getString("user_id", "0");
                // Realm's findFirst returns null when no account matches; the exception that
                // follows on the next line is caught below, leaving doctorId and doctorName unset.
                accountEntity = accountRealm.where(AccountEntity.class).equalTo("id", preferences.getString("user_id", "0")).findFirst();
                patientName = accountEntity.getAccountName();
                doctorId = intent.getStringExtra("extra_doctor_id");
                doctorName = intent.getStringExtra("extra_doctor_name");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds every widget and registers this activity on each radio button; the pay-later
     * "checkbox" is a plain View whose checked state is kept in its tag and shown by swapping its
     * background drawable.
     */
    private void initWidget() {
        mProgress = new CusLoadingProgress(this);
        try {
            freeTypePanel = (View) findViewById(R.id.payment_select_service_layout_ll_free_panel);
            llcommonPanel = (View) findViewById(R.id.payment_select_service_layout_ll_common_panel);
            llVipPanel = (View) findViewById(R.id.payment_select_service_layout_ll_vip_panel);
            rlUrgent6 = (View) findViewById(R.id.payment_select_service_layout_rl_urgent_6);
            rlUrgent24 = (View) findViewById(R.id.payment_select_service_layout_rl_urgent_24);
            rdoFreeType = (RadioButton) findViewById(R.id.payment_select_service_layout_rb_free);
            rdoFreeType.setOnClickListener(this);
            lstRadioButtons.add(rdoFreeType);
            rdoCommonType = (RadioButton) findViewById(R.id.payment_select_service_layout_rb_common);
            rdoCommonType.setOnClickListener(this);
            lstRadioButtons.add(rdoCommonType);
            rdoVIPType = (RadioButton) findViewById(R.id.payment_select_service_layout_rb_vip);
            rdoVIPType.setOnClickListener(this);
            lstRadioButtons.add(rdoVIPType);
            rdoUrgent6Type = (RadioButton) findViewById(R.id.payment_select_service_layout_rb_urgent_6);
            rdoUrgent6Type.setOnClickListener(this);
            lstRadioButtons.add(rdoUrgent6Type);
            rdoUrgent24Type = (RadioButton) findViewById(R.id.payment_select_service_layout_rb_urgent_24);
            rdoUrgent24Type.setOnClickListener(this);
            lstRadioButtons.add(rdoUrgent24Type);
            tvCommonTypePrice = (TextView) findViewById(R.id.payment_select_service_layout_tv_common_price);
            tvVIPTypePrice = (TextView) findViewById(R.id.payment_select_service_layout_tv_vip_price);
            tvUrgent6Price = (TextView) findViewById(R.id.payment_select_service_layout_tv_urgent_6_price);
            tvUrgent24Price = (TextView) findViewById(R.id.payment_select_service_layout_tv_urgent_24_price);
            llPayLaterPanel = findViewById(R.id.payment_select_service_layout_rl_pay_later);
            tvFreeTypeRights = (TextView) findViewById(R.id.payment_select_service_layout_tv_free_rights);
            cbxPayLater = findViewById(R.id.payment_order_layout_chk_pay_after);
            tvCommonName = (TextView) findViewById(R.id.payment_select_service_layout_tv_common_name);
            tvVipName = (TextView) findViewById(R.id.payment_select_service_layout_tv_vip_name);
            tvUrgent6Name = (TextView) findViewById(R.id.payment_select_service_layout_tv_urgent_6_name);
            tvUrgent24Name = (TextView) findViewById(R.id.payment_select_service_layout_tv_urgent_24_name);
            tvCommonHint = (TextView) findViewById(R.id.payment_select_service_layout_chk_common_rights);
            tvVipHint = (TextView) findViewById(R.id.payment_select_service_layout_chk_vip_rights);
            tvUrgent6Hint = (TextView) findViewById(R.id.payment_select_service_layout_tv_urgent_6_hint);
            tvUrgent24Hint = (TextView) findViewById(R.id.payment_select_service_layout_tv_urgent_24_hint);
            ivCommonPortrait = (ImageView) findViewById(R.id.payment_select_service_layout_rl_iv_common_portrait);
            ivVipPortrait = (ImageView) findViewById(R.id.payment_select_service_layout_rl_iv_vip_portrait);
            ivUrgent6Portrait = (ImageView) findViewById(R.id.payment_select_service_layout_iv_urgent_6);
            ivUrgent24Portrait = (ImageView) findViewById(R.id.payment_select_service_layout_iv_urgent_24);
            tvPayLaterText = (TextView) findViewById(R.id.payment_order_layout_tv_pay_later_text);
            tvPayLaterHint = (TextView) findViewById(R.id.payment_order_layout_tv_pay_later_hint);
            tvFreeHint = (TextView) findViewById(R.id.payment_select_service_layout_tv_free_hint);
            btnNext = (Button) findViewById(R.id.payment_select_service_layout_btn_next);
            llSeviceGuidelines = (LinearLayout) findViewById(R.id.payment_select_service_layout_ll_service_guidelines);
            rlDoctorInfo = findViewById(R.id.payment_select_service_layout_rl_doctor_info);
            civDoctorPortrait = (CircleImageView) findViewById(R.id.layout_iv_portrait);
            tvDoctorName = (TextView) findViewById(R.id.payment_order_layout_tv_doctor_name);
            tvDoctorHospital = (TextView) findViewById(R.id.payment_order_layout_tv_doctor_hospital);
            tvDoctorSubject = (TextView) findViewById(R.id.payment_order_layout_tv_doctor_subject);
            tvDoctorTitle = (TextView) findViewById(R.id.payment_order_layout_tv_doctor_title);
            ivMemberType = (ImageView) findViewById(R.id.payment_select_service_layout_rl_iv_free_portrait);
            imgDoctorHonor = (ImageView) findViewById(R.id.img_doctor_honor_header);

            llDoctorHonor = (LinearLayout) findViewById(R.id.payment_order_layout_ll_portrait);
            // Toggles the Boolean tag and the drawable together; with no service checked it only
            // toasts, and while the tag is still null (before updateCheckStatus or
            // updatePayLaterStatus set it) a tap changes nothing.
            cbxPayLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!(rdoFreeType.isChecked()) && !(rdoCommonType.isChecked()) && !(rdoVIPType.isChecked()) && !(rdoUrgent6Type.isChecked()) && !(rdoUrgent24Type.isChecked())) {
                        Toast.makeText(PaymentSelectServiceActivity.this, "请您先选择服务", Toast.LENGTH_SHORT).show();
                    } else if (cbxPayLater.getTag() != null) {
                        boolean selectTag = (boolean) cbxPayLater.getTag();
                        if (selectTag) {
                            cbxPayLater.setTag(false);
                            setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_off));
                        } else {
                            cbxPayLater.setTag(true);
                            setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_on));
                        }
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Can run more than once (the dialog listener calls it again), so it resets the
     * enabled-service counter and builds a fresh presenter before issuing both requests.
     */
    private void loadData() {
        isSwitchCount = 0;
        mPresenter = new SelectServicePresenter(this);
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        // Example: with doctorId "12" and patientId "34" this gives the domain followed by
        // "api/Consulting/SelectService?doctorId=12&patientId=34"; for 16406 the faq GetService
        // URL below replaces it and carries only the doctor id.
        String url = String.format("%s/SelectService?doctorId=%s&patientId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting", doctorId, patientId);
        if (paymentRequestForm == 16406) {
            url = String.format("%s/GetService?doctorId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/faq", doctorId);
        }
        //获取医生信息
        mPresenter.requestDoctorInfo(String.format("%s?id=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/Doctor", doctorId));
        // Replies arrive through requestDoctorInfo and requestServiceDataSuccess; the VIP
        // out-of-quota text uses the title stored by the former and falls back to a default string
        // while it is still null.
        mPresenter.requestServiceData(url);
    }

    /**
     * Builds the panel layout for the 16405 flow from the response and serviceStatus, which
     * requestServiceDataSuccess sets just before this call. With no prices it only toasts and
     * leaves every panel as the layout defines it. A status other than 0, 1, 2 or 4 changes no
     * panel before binding.
     */
    private void setConsultingServiceView(JSONObject retJson) {
        try {
            JSONArray servicePricesArray = JSONUtil.getJSONArray(retJson, "ServicePrices");
            if (servicePricesArray == null || servicePricesArray.length() <= 0) {
                //如果没有医生还没有设置收费项目的页面提示
                hasServices = false;
                Toast.makeText(PaymentSelectServiceActivity.this, "您选择的医生还没有设置服务收费标准，暂时无法支付", Toast.LENGTH_LONG).show();
            } else {
                // A value that isn't an integer string makes parseInt throw, and the catch below
                // then skips all panel setup and binding.
                todayFreeConsultingTimes = Integer.parseInt(JSONUtil.getJSONValue(retJson, "TodayFreeConsultingToDoctor"));
                consultingTimes = Integer.parseInt(JSONUtil.getJSONValue(retJson, "MemberFreeTimes"));
                urgentFreeTimes = Integer.parseInt(JSONUtil.getJSONValue(retJson, "UrgentFreeTimes"));
                // The 40-pixel top margin is applied to whichever panel the chosen status makes
                // the first one shown.
                int margTop = 40;
                LinearLayout.LayoutParams llPanelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llPanelLayout.setMargins(0, margTop, 0, 0);
                switch (serviceStatus) {
                    case 0://什么都没有是 不显示面板
                        freeTypePanel.setVisibility(View.GONE);
                        break;
                    case 1://普通用户是显示所有缴费，不显示免费次数，不显示会员信息
                        llcommonPanel.setLayoutParams(llPanelLayout);
                        llcommonPanel.setVisibility(View.VISIBLE);
                        llVipPanel.setVisibility(View.VISIBLE);
                        freeTypePanel.setVisibility(View.GONE);
                        // performClick runs onClick for the common button, which calls
                        // updatePayLaterStatus(2) and unchecks the others; since the free panel is
                        // hidden here, bindServicePrice will fill the common and VIP panels.
                        rdoCommonType.performClick();
                        rlUrgent6.setVisibility(View.VISIBLE);
                        rlUrgent24.setVisibility(View.VISIBLE);

                        break;
                    case 2://普通会员//显示所有缴费，免费咨询次数(每天免费3次），显示会员信息
                        rlUrgent6.setVisibility(View.VISIBLE);
                        rlUrgent24.setVisibility(View.VISIBLE);
                        // With the free panel visible, bindServicePrice skips price types 1 and 2,
                        // so for member statuses only the urgent panels are filled.
                        freeTypePanel.setVisibility(View.VISIBLE);
                        freeTypePanel.setLayoutParams(llPanelLayout);
                        tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                        // The free option is auto-selected here, before bindServicePrice; because
                        // the free button stays visible, setPanelShow then leaves every urgent
                        // button unchecked.
                        if (todayFreeConsultingTimes > 0) {
                            tvFreeTypeRights.setText(String.format("你已成为%s医生的普通会员，每天免费咨询三次", doctorName));
                            isFreeTypeUse = true;
                            rdoFreeType.performClick();
                            ivMemberType.setImageResource(R.drawable.ic_patient_mem);
                            findViewById(R.id.payment_select_service_layout_ll_free_panel).setClickable(true);
                        } else {
                            // Hiding the free button makes setPanelShow's auto-check condition
                            // true, so the first enabled urgent service gets selected instead.
                            isFreeTypeUse = false;
                            rdoFreeType.setChecked(false);
                            rdoFreeType.setVisibility(View.INVISIBLE);
                            ivMemberType.setImageResource(R.drawable.ic_patient_mem_off);
                            tvFreeTypeRights.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                            tvFreeHint.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                            tvFreeTypeRights.setText(String.format("你已成为%s医生的普通会员，今天咨询次数已用完", doctorName));
                            findViewById(R.id.payment_select_service_layout_ll_free_panel).setClickable(false);
                        }
                        break;
                    case 4://VIP会员//显示所有缴费，免费咨询次数，显示会员信息
                        rlUrgent6.setVisibility(View.VISIBLE);
                        rlUrgent24.setVisibility(View.VISIBLE);
                        freeTypePanel.setVisibility(View.VISIBLE);
                        freeTypePanel.setLayoutParams(llPanelLayout);
                        tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                        if (todayFreeConsultingTimes > 0) {
                            isFreeTypeUse = true;
                            rdoFreeType.performClick();
                            ivMemberType.setImageResource(R.drawable.ic_patient_vip);
                            findViewById(R.id.payment_select_service_layout_ll_free_panel).setClickable(true);
                            tvFreeTypeRights.setText(String.format("你已成为%s医生的VIP会员，每天免费咨询三次", doctorName));
                        } else {
                            isFreeTypeUse = false;
                            rdoFreeType.setChecked(false);
                            rdoFreeType.setVisibility(View.INVISIBLE);
                            ivMemberType.setImageResource(R.drawable.ic_patient_vip_off);
                            findViewById(R.id.payment_select_service_layout_ll_free_panel).setClickable(false);
                            tvFreeHint.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                            tvFreeTypeRights.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                            // Uses the title from requestDoctorInfo, or the default doctor string
                            // if that reply has not arrived.
                            tvFreeTypeRights.setText(getString(R.string.free_consulting_use_out, doctorName,
                                    doctorPosition == null?getString(R.string.doctor):doctorPosition));
                            rdoFreeType.setClickable(false);
                        }
                        break;
                }
                // Guidelines and the next button are only shown once prices exist.
                llSeviceGuidelines.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                //绑定数据
                bindServicePrice(servicePricesArray);
                // Example: if every entry has Switch false, isSwitchCount stays 0 and pay-later is
                // greyed out and made unclickable.
                if (isSwitchCount == 0) {
                    tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                    setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_off));
                    cbxPayLater.setClickable(false);
                    tvPayLaterText.setClickable(false);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the flow where paymentRequestForm is not 16405: it keeps the "Patients" list for
     * member selection, then either toasts when no prices exist or shows the common and VIP panels
     * with prices bound. The pay-later panel is hidden in both cases.
     */
    private void setCommonQuestionBuyServiceView(JSONObject detail) {
        try {
            addedDoctorMembers = JSONUtil.getJSONArray(detail, "Patients");
            JSONArray servicePricesArray = null;
            // "Patients" is stored before this check, so it is kept even when the doctor has no
            // prices.
            servicePricesArray = JSONUtil.getJSONArray(detail, "ServicePrices");
            if (servicePricesArray == null || servicePricesArray.length() <= 0) {
                //如果没有医生还没有设置收费项目的页面提示
                hasServices = false;
                llPayLaterPanel.setVisibility(View.GONE);
                rlDoctorInfo.setVisibility(View.GONE);
                Toast.makeText(PaymentSelectServiceActivity.this, "您选择的医生还没有设置服务收费标准，暂时无法支付", Toast.LENGTH_LONG).show();
            } else {
                // Must be GONE before bindServicePrice runs, because types 1 and 2 are bound only
                // while the free panel is gone.
                freeTypePanel.setVisibility(View.GONE);
                llPayLaterPanel.setVisibility(View.GONE);
                bindServicePrice(servicePricesArray);
                int margTop = 40;
                LinearLayout.LayoutParams llPanelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llPanelLayout.setMargins(0, margTop, 0, 0);
                llcommonPanel.setVisibility(View.VISIBLE);
                llVipPanel.setVisibility(View.VISIBLE);
                llcommonPanel.setLayoutParams(llPanelLayout);
                findViewById(R.id.payment_select_service_layout_btn_next).setVisibility(View.VISIBLE);
                llSeviceGuidelines.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts services with Switch true bound since the last loadData; the one that makes it 1 may
     * be auto-checked, and 0 means the doctor has no enabled service.
     */
    private int isSwitchCount = 0;//是否开通服务的计数

    /**
     * Routes each entry by ServicePriceType: 1 to common and 2 to VIP, both only while the free
     * panel is gone; 4 to urgent, where ReplyTime 6 picks the 6-hour panel and any other value,
     * including a missing one read as 0, picks the 24-hour panel. Other types are ignored, and an
     * exception on one entry stops the rest of the loop.
     */
    private void bindServicePrice(JSONArray servicePrice) {
        try {
            for (int i = 0; i < servicePrice.length(); i++) {
                JSONObject spObj = JSONUtil.getJSONObjectByIndex(servicePrice, i);
                // Boolean.valueOf yields true only for "true" in any case; any other text, or
                // null, counts as switched off.
                boolean isSwitch = Boolean.valueOf(JSONUtil.getJSONValue(spObj, "Switch"));
                int servicePriceType = Integer.valueOf(JSONUtil.getJSONValue(spObj, "ServicePriceType"));
                int replyTime = 0;
                // ReplyTime is parsed only when present, non-empty and not the literal "null";
                // otherwise it stays 0.
                if (spObj.has("ReplyTime") && !TextUtils.isEmpty(JSONUtil.getJSONValue(spObj, "ReplyTime")) && !JSONUtil.getJSONValue(spObj, "ReplyTime").equalsIgnoreCase("null")) {
                    replyTime = Integer.valueOf(JSONUtil.getJSONValue(spObj, "ReplyTime"));
                }
                JSONUtil.getJSONValue(spObj, "Price");
                if (servicePriceType == 1 && freeTypePanel.getVisibility() == View.GONE) {//普通
                    setPanelShow(isSwitch, spObj, tvCommonName, tvCommonHint, tvCommonTypePrice, rdoCommonType, ivCommonPortrait, llcommonPanel);
                } else if (servicePriceType == 2 && freeTypePanel.getVisibility() == View.GONE) {//VIP
                    setPanelShow(isSwitch, spObj, tvVipName, tvVipHint, tvVIPTypePrice, rdoVIPType, ivVipPortrait, llVipPanel);
                } else if (servicePriceType == 4) {//紧急
                    if (replyTime == 6) {
                        setPanelShow(isSwitch, spObj, tvUrgent6Name, tvUrgent6Hint, tvUrgent6Price, rdoUrgent6Type, ivUrgent6Portrait, rlUrgent6);
                    } else {
                        setPanelShow(isSwitch, spObj, tvUrgent24Name, tvUrgent24Hint, tvUrgent24Price, rdoUrgent24Type, ivUrgent24Portrait, rlUrgent24);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For an enabled service it counts it, tags the price view with the entry's JSON, marks the
     * portrait and formats the price; a disabled service is greyed out, its container and radio
     * made unusable, and its price replaced by the not-supported text.
     */
    private void setPanelShow(boolean isSwitch, final JSONObject spObj, TextView tvServiceName, TextView tvServiceHint, TextView tvServicePrice, RadioButton rbButton, ImageView imageView, View view) {
        if (isSwitch) {
            isSwitchCount++;
            String price = JSONUtil.getJSONValue(spObj, "Price");
            int serviceId = Integer.parseInt(JSONUtil.getJSONValue(spObj, "Id"));
            int servicePriceType = Integer.valueOf(JSONUtil.getJSONValue(spObj, "ServicePriceType"));
            tvServicePrice.setTag(spObj.toString());
            servicePricesId = serviceId;
            imageView.setSelected(true);
            // Example: with the free option unavailable, the first enabled entry (count 1) is
            // checked, and the second (count 2) is set unchecked.
            rbButton.setChecked((rdoFreeType.getVisibility() == View.INVISIBLE || freeTypePanel.getVisibility() == View.GONE) && (isSwitchCount == 1));
            if (rbButton.isChecked()) {
                // setChecked does not fire the click listener, so the pay-later state for an
                // auto-checked option is synced here instead of through onClick.
                updateCheckStatus(servicePriceType);
            }
            // Example: price "30" for type 1 shows "30.00元/月"; "0.5" shows ".50" because "###"
            // prints no leading zero. Types 1 and 2 are priced per month, all others per use.
            DecimalFormat df = new DecimalFormat("###.00");
            if (servicePriceType == 1 || servicePriceType == 2) {
                tvServicePrice.setText(String.format("%s元/月", df.format(Double.valueOf(price))));
            } else {
                tvServicePrice.setText(String.format("%s元/次", df.format(Double.valueOf(price))));
            }
        } else {
            //暂时没有设置
            view.setClickable(false);
            rbButton.setChecked(false);
            imageView.setSelected(false);
            tvServiceName.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
            tvServiceHint.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
            tvServicePrice.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
            tvServicePrice.setText(getString(R.string.service_not_support));
            rbButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Syncs pay-later after an auto-check, keyed by ServicePriceType. For 1 and 2 it only shows or
     * hides the hint and recolours text from consultingTimes, without enabling the box; for 4 with
     * urgent quota it also enables the box and resets its tag to false. Other types change
     * nothing.
     */
    private void updateCheckStatus(int servicePriceType) {
        switch (servicePriceType) {
            case 1:
            case 2:
                if (consultingTimes > 0) {
                    tvPayLaterHint.setVisibility(View.INVISIBLE);
                    tvPayLaterHint.setTextColor(this.getResources().getColor(R.color.common_text_title_color));
                    tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_title_color));
                } else {
                    tvPayLaterHint.setVisibility(View.VISIBLE);
                    tvPayLaterHint.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                    tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                }
                break;
            case 4:
                if (urgentFreeTimes > 0) {
                    tvPayLaterText.setClickable(true);
                    cbxPayLater.setClickable(true);
                    cbxPayLater.setTag(false);
                    tvPayLaterHint.setVisibility(View.INVISIBLE);
                    setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_off));
                    tvPayLaterHint.setTextColor(this.getResources().getColor(R.color.common_text_title_color));
                    tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_title_color));
                } else {
                    tvPayLaterHint.setVisibility(View.VISIBLE);
                    tvPayLaterHint.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                    tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                }
                break;
        }
    }

    /**
     * 提交免费咨询
     */
    public void submitFreeConsulting() {
        // PUTs the consulting id and the chosen service's Id to SubmitConsulting, then opens the
        // no-payment result screen. It is reached for the free option and for a pay-later choice
        // in toIntentActivity.
        JSONObject argJson;
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        // Disabled to stop a second submission; both response callbacks re-enable it.
        btnNext.setClickable(false);
        JSONObject serviceObj = null;
        StringEntity entity = null;
        try {
            // serviceObj comes from the tag of whichever paid option is checked; with the free
            // option checked it stays null.
            if (rdoCommonType.isChecked()) {
                if (tvCommonTypePrice.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvCommonTypePrice.getTag().toString());
                }
            } else if (rdoVIPType.isChecked()) {
                if (tvVIPTypePrice.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvVIPTypePrice.getTag().toString());
                }
            } else if (rdoUrgent6Type.isChecked()) {
                if (tvUrgent6Price.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvUrgent6Price.getTag().toString());
                }
            } else if (rdoUrgent24Type.isChecked()) {
                if (tvUrgent24Price.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvUrgent24Price.getTag().toString());
                }
            }
            argJson = new JSONObject();
            argJson.put("ConsultingId", consultingId);
            argJson.put("ServicePriceId", JSONUtil.getJSONValue(serviceObj, "Id"));
            // If building the body throws, entity stays null and the request below is still sent.
            entity = new StringEntity(argJson.toString(), "utf-8");
            entity.setContentType("application/json");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AsyncHttpClientUtil.put(this, String.format("%s/SubmitConsulting", Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting"), entity, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3, Object args) {
                // Each 408 response starts another full submission with the progress dialog still
                // open; other codes close it, and only status 0 gets the network toast.
                btnNext.setClickable(true);
                // 请求超时则重新提交
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    submitFreeConsulting();
                } else {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    if (statusCode == 0) {
                        Toast.makeText(PaymentSelectServiceActivity.this, PaymentSelectServiceActivity.this.getString(R.string.not_available_network_hint), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] arg1, byte[] arg2, Object args) {
                try {
                    btnNext.setClickable(true);
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    // Result action 2 is passed with the entry action and item type; this activity
                    // is not finished here.
                    Intent intent = new Intent(PaymentSelectServiceActivity.this, PaymentResultForNoMoneyActivity.class);
                    intent.putExtra("extra_payment_result_action", 2);
                    intent.putExtra("extra_intent_action", intentActionFrom);
                    intent.putExtra("visit_item_type", visitListItemType);
                    PaymentSelectServiceActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK, the same as the header's back button.
        setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Handles header, panel, pay-later text and next-button clicks. A panel click calls
     * updatePayLaterStatus and then performClick on its radio, which reaches onClick and calls it
     * again with the same code. Codes here are 1 free, 2 common, 4 VIP and 8 urgent, unlike
     * ServicePriceType where 4 means urgent.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                setResult(RESULT_OK);
                this.finish();
                break;
            case R.id.common_head_layout_tv_right:
                toHelpActivity();
                break;
            case R.id.payment_select_service_layout_ll_free_panel://免费面板
                updatePayLaterStatus(1);
                rdoFreeType.performClick();
                break;
            case R.id.payment_select_service_layout_ll_common_panel://普通咨询面板
                updatePayLaterStatus(2);
                rdoCommonType.performClick();
                break;
            case R.id.payment_select_service_layout_ll_vip_panel://VIP服务面板
                updatePayLaterStatus(4);
                rdoVIPType.performClick();
                break;
            case R.id.payment_select_service_layout_rl_urgent_6://6小时紧急面板
                updatePayLaterStatus(8);
                rdoUrgent6Type.performClick();
                break;
            case R.id.payment_select_service_layout_rl_urgent_24://24小时紧急面板
                updatePayLaterStatus(8);
                rdoUrgent24Type.performClick();
                break;
            // Same toggle as the box's own listener, so tapping the text or the box has the same
            // effect.
            case R.id.payment_order_layout_tv_pay_later_text:
                if (!(rdoFreeType.isChecked()) && !(rdoCommonType.isChecked()) && !(rdoVIPType.isChecked()) && !(rdoUrgent6Type.isChecked()) && !(rdoUrgent24Type.isChecked())) {
                    Toast.makeText(this, "请您先选择服务", Toast.LENGTH_SHORT).show();
                } else if (cbxPayLater.getTag() != null) {
                    boolean selectTag = (boolean) cbxPayLater.getTag();
                    if (selectTag) {
                        cbxPayLater.setTag(false);
                        setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_off));
                    } else {
                        cbxPayLater.setTag(true);
                        setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_on));
                    }
                }
                break;
            // Order of checks: no selection gives a toast, no network gives a toast, the free
            // option submits directly, forms 16405 and 16406 first update the price through the
            // presenter, and any other form goes straight to toIntentActivity.
            case R.id.payment_select_service_layout_btn_next://支付按钮
                if (!(rdoFreeType.isChecked()) && !(rdoCommonType.isChecked()) && !(rdoVIPType.isChecked()) && !(rdoUrgent6Type.isChecked()) && !(rdoUrgent24Type.isChecked())) {
                    // Example: a member whose free quota is 0 sees the used-up toast; a non-member
                    // whose doctor enabled nothing (count 0, free panel gone) sees the not-opened
                    // toast; anyone else sees the generic prompt.
                    if (!isFreeTypeUse && freeTypePanel.getVisibility() == View.VISIBLE) {
                        FZZSPToastUtils.showToast(this, "今日咨询次数已用完，请明天咨询", Toast.LENGTH_SHORT);
                    } else if (isSwitchCount == 0 && freeTypePanel.getVisibility() == View.GONE)
                        FZZSPToastUtils.showToast(this, String.format("%s医生尚未开通咨询服务", doctorName), Toast.LENGTH_SHORT);
                    else FZZSPToastUtils.showToast(this, "请您选择服务", Toast.LENGTH_SHORT);
                } else if (!FZZSPUtil.isConnected()) {
                    FZZSPToastUtils.showToast(this, R.string.network_unvaliable, Toast.LENGTH_SHORT);
                } else if (rdoFreeType.isChecked()) {
                    submitFreeConsulting();
                } else if (paymentRequestForm == 16405 || paymentRequestForm == 16406) {
                    putServicePrice();
                } else {
                    toIntentActivity();
                }
                break;
        }
    }

    /**
     * Opens the manual screen with action 16417.
     */
    private void toHelpActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ManualActivity.class);
        intent.putExtra("extra_intent_action", 16417);
        startActivity(intent);
    }

    /**
     * Sends the presenter a JSON with ConsultingId, ServicePriceId, DoctorId, UserId and the
     * chosen Price; the answer arrives in requestRefreshPrice or setBtnClickAble, which re-enable
     * the next button disabled here.
     */
    private void putServicePrice() {
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        btnNext.setClickable(false);
        JSONObject argJson = new JSONObject();
        JSONObject serviceObj = null;
        try {
            if (rdoCommonType.isChecked()) {
                if (tvCommonTypePrice.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvCommonTypePrice.getTag().toString());
                }
            } else if (rdoVIPType.isChecked()) {
                if (tvVIPTypePrice.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvVIPTypePrice.getTag().toString());
                }
            } else if (rdoUrgent6Type.isChecked()) {
                if (tvUrgent6Price.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvUrgent6Price.getTag().toString());
                }
            } else if (rdoUrgent24Type.isChecked()) {
                if (tvUrgent24Price.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvUrgent24Price.getTag().toString());
                }
            }
            argJson.put("ConsultingId", consultingId);
            argJson.put("ServicePriceId", JSONUtil.getJSONValue(serviceObj, "Id"));
            StringEntity entity = new StringEntity(argJson.toString(), "utf-8");
            entity.setContentType("application/json");
            //******************************************更新价格信息******************************************************
            argJson.put("DoctorId", doctorId);
            argJson.put("UserId", patientId);
            argJson.put("Price", JSONUtil.getJSONValue(serviceObj, "Price"));
            mPresenter.putServicePrice(argJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirming the dialog shown by requestRefreshPrice reloads everything through loadData,
     * which resets the counter and binds the panels again.
     */
    private CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener = new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
        @Override
        public void onClick(Object args) {
            try {
                loadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 是否缴费后付款
     */
    private boolean isPayLater() {
        // A null tag, as before any service is chosen, counts as not paying later.
        boolean result = false;
        if (cbxPayLater.getTag() != null) {
            boolean selectTag = (boolean) cbxPayLater.getTag();
            result = selectTag;
        }
        return result;
    }

    /**
     * 设置稍后付款勾选框的背景
     *
     * @param drawable
     */
    public void setCheckBoxBackground(Drawable drawable) {
        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cbxPayLater.setBackground(drawable);
        } else {
            cbxPayLater.setBackgroundDrawable(drawable);
        }
    }

    /**
     * 更新付款方式的状态
     *
     * @param serviceType
     */
    private void updatePayLaterStatus(int serviceType) {
        // Every branch resets the tag to false, so switching services clears an earlier pay-later
        // choice. The box is enabled only when the matching quota is positive: consultingTimes for
        // 2 and 4, urgentFreeTimes for 8. Example: consultingTimes 2 with code 4 enables it;
        // urgentFreeTimes 0 with code 8 shows the hint and keeps it disabled.
        if (((serviceType == 2 || serviceType == 4) && consultingTimes > 0) || (serviceType == 8 && urgentFreeTimes > 0)) {
            tvPayLaterHint.setVisibility(View.INVISIBLE);
            tvPayLaterText.setClickable(true);
            cbxPayLater.setClickable(true);
            cbxPayLater.setTag(false);
            setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_off));
            tvPayLaterHint.setTextColor(this.getResources().getColor(R.color.common_text_title_color));
            tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_title_color));
        } else if (serviceType == 1) {
            if (todayFreeConsultingTimes <= 0) {
                tvFreeHint.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
                rdoFreeType.setVisibility(View.INVISIBLE);
                tvFreeTypeRights.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
            }
            tvPayLaterText.setClickable(false);
            cbxPayLater.setClickable(false);
            cbxPayLater.setTag(false);//默认为 不选中
            setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_off));
            tvPayLaterHint.setVisibility(View.INVISIBLE);
            tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
        } else {
            tvPayLaterHint.setVisibility(View.VISIBLE);
            tvPayLaterText.setClickable(false);
            cbxPayLater.setClickable(false);
            cbxPayLater.setTag(false);
            setCheckBoxBackground(getResources().getDrawable(R.drawable.ic_rect_checkbox_off));
            tvPayLaterHint.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
            tvPayLaterText.setTextColor(this.getResources().getColor(R.color.common_text_input_hint_color));
        }
    }

    /**
     * 检查是选择成员
     * 如果不是登录的账户则跳转到选择加进来的成员页面
     */
    private boolean checkNeedSelectMembers(JSONArray members) {
        // Returns true at the first member whose "Id" differs from the logged-in account id; a
        // null or empty array gives false, and an exception returns whatever was found so far.
        boolean result = false;
        try {
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject memberObj = JSONUtil.getJSONObjectByIndex(members, i);
                if (!accountEntity.getId().equals(JSONUtil.getJSONValue(memberObj, "Id"))) {
                    result = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Packs the chosen service's Price, ServicePriceType, Id and ReplyTime as strings with action
     * 1, plus every id, name and action this screen received, so the next screen can continue the
     * flow; orderId is null unless requestRefreshPrice set it.
     */
    private Intent buildPayIntent(Class className) {
        Intent intent = new Intent(this, className);
        JSONObject serviceObj = null;
        try {
            if (rdoCommonType.isChecked()) {
                if (tvCommonTypePrice.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvCommonTypePrice.getTag().toString());
                }
            } else if (rdoVIPType.isChecked()) {
                if (tvVIPTypePrice.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvVIPTypePrice.getTag().toString());
                }
            } else if (rdoUrgent6Type.isChecked()) {
                if (tvUrgent6Price.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvUrgent6Price.getTag().toString());
                }
            } else if (rdoUrgent24Type.isChecked()) {
                if (tvUrgent24Price.getTag() != null) {
                    serviceObj = JSONUtil.getJSONObject(tvUrgent24Price.getTag().toString());
                }
            }
            intent.putExtra("action", 1);
            intent.putExtra("Price", JSONUtil.getJSONValue(serviceObj, "Price"));
            intent.putExtra("serviceType", JSONUtil.getJSONValue(serviceObj, "ServicePriceType"));
            intent.putExtra("servicePriceId", JSONUtil.getJSONValue(serviceObj, "Id"));
            intent.putExtra("ReplyTime", JSONUtil.getJSONValue(serviceObj, "ReplyTime"));
            Log.i("serviceID", JSONUtil.getJSONValue(serviceObj, "Id"));
            intent.putExtra("extra_patient_id", patientId);
            intent.putExtra("extra_doctor_id", doctorId);
            intent.putExtra("visit_item_type", visitListItemType);
            intent.putExtra("extra_patient_name", patientName);
            intent.putExtra("extra_doctor_name", doctorName);
            intent.putExtra("extra_intent_action", intentActionFrom);
            intent.putExtra("extra_consulting_id", consultingId);
            intent.putExtra("extra_page_action", paymentSuccessPageAction);
            intent.putExtra("extra_payment_from_action", paymentRequestForm);
            intent.putExtra("orderId", orderId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return intent;
    }

    @Override
    public void onClick(View view) {
        // Maps the clicked radio to its pay-later code, then enforces single selection by
        // comparing view ids across lstRadioButtons.
        switch (view.getId()) {
            case R.id.payment_select_service_layout_rb_free:
                updatePayLaterStatus(1);
                break;
            case R.id.payment_select_service_layout_rb_common:
                updatePayLaterStatus(2);
                break;
            case R.id.payment_select_service_layout_rb_vip:
                updatePayLaterStatus(4);
                break;
            case R.id.payment_select_service_layout_rb_urgent_6:
                updatePayLaterStatus(8);
                break;
            case R.id.payment_select_service_layout_rb_urgent_24:
                updatePayLaterStatus(8);
                break;
        }
        for (int i = 0; i < lstRadioButtons.size(); i++) {
            RadioButton rdoTypeItem = lstRadioButtons.get(i);
            if (rdoTypeItem.getId() != view.getId()) {
                rdoTypeItem.setChecked(false);
            } else {
                rdoTypeItem.setChecked(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm instance taken in onCreate.
        super.onDestroy();
        if (accountRealm != null) {
            accountRealm.close();
        }
    }


    @Override
    public void requestServiceDataSuccess(JSONObject detail) {
        try {
            //显示选择服务页层
            llPayLaterPanel.setVisibility(View.VISIBLE);
            rlDoctorInfo.setVisibility(View.VISIBLE);
            if (paymentRequestForm == 16405) {
                serviceStatus = Integer.parseInt(detail.get("Status").toString());
                setConsultingServiceView(detail);
            } else {
                setCommonQuestionBuyServiceView(detail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until requestDoctorInfo stores the doctor's title.
     */
    private String doctorPosition = null;
    @Override
    public void requestDoctorInfo(JSONObject detail) {
        try {
            DoctorEntity docEntity = DoctorEntity.getDoctorInfoEntity(detail);
            tvDoctorName.setText(docEntity.getNickname());
            doctorPosition = docEntity.getTitleName();
            tvDoctorTitle.setText(docEntity.getTitleName());
            tvDoctorHospital.setText(docEntity.getHospital());
            tvDoctorSubject.setText(docEntity.getDepartment());
            if(!"".equals(docEntity.getPortraitUrlForDownLoad()) && docEntity.getPortraitUrlForDownLoad() != null) {
                Utils.loadPortrait(this, civDoctorPortrait, docEntity.getPortraitLocalPath(),
                        docEntity.getPortraitUrlForDownLoad());
            } else {
                civDoctorPortrait.setImageResource(R.drawable.ic_avatar);
            }
            RelativeLayout.LayoutParams rltPmDoctorHead = (RelativeLayout.LayoutParams)llDoctorHonor.getLayoutParams();

            if (docEntity.getTitleGrade() == 1) {
                rltPmDoctorHead.height = imgDoctorHonor.getLayoutParams().height
                        + civDoctorPortrait.getLayoutParams().height + 28;
                llDoctorHonor.setLayoutParams(rltPmDoctorHead);
                imgDoctorHonor.setVisibility(View.VISIBLE);
            } else {
                imgDoctorHonor.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Order of checks: 16405 without pay-later goes to order details; otherwise, if the list holds
     * anyone other than the logged-in user, the member list opens with the "Patients" JSON; else
     * without pay-later, order details; with pay-later, the free submission path.
     */
    private void toIntentActivity() {
        if (this.paymentRequestForm == 16405 && !isPayLater()) {
            startActivityForResult(buildPayIntent(PaymentOrderDetailActivity.class), 0);
        } else if (checkNeedSelectMembers(addedDoctorMembers)) {
            Intent toSelectMemberIntent = buildPayIntent(PayServiceFamilyMemberListActivity.class);
            toSelectMemberIntent.putExtra("extra_data", addedDoctorMembers.toString());
            startActivityForResult(toSelectMemberIntent, 0);
        } else if (!isPayLater()) {
            startActivityForResult(buildPayIntent(PaymentOrderDetailActivity.class), 0);
        } else {
            submitFreeConsulting();
        }
    }

    @Override
    public void showProgress() {
        // Called by the presenter.
        mProgress.show();
    }

    @Override
    public void dismissProgress() {
        mProgress.dismiss();
    }
    @Override
    public void requestRefreshPrice(Boolean isSuccess,String errorInfo,String orderId){
        try{

            this.orderId = orderId;
            btnNext.setClickable(true);
            if (isSuccess) {
                //刷新订单失败
                CommonActionDialog commonActionDialog = new CommonActionDialog(PaymentSelectServiceActivity.this);
                commonActionDialog.setOnSureActionExecuteDialogUpdateClickListener(onSureActionExecuteDialogUpdateClickListener);
                commonActionDialog.setTitle(PaymentSelectServiceActivity.this.getString(R.string.hint));
                commonActionDialog.show();
                // The content is set after show, with the cancel button hidden so confirm is the
                // only way out.
                commonActionDialog.setContent(errorInfo);
                commonActionDialog.hideCancelButton();
            } else {
                toIntentActivity();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
    @Override
    public void setBtnClickAble(){
        btnNext.setClickable(true);
    }
}
