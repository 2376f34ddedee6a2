/*
 * Shows a payment order for a doctor service and takes payment for it. It reads order, doctor and
 * patient details from the launching Intent, asks PaymentOrderDetailPresenter for the doctor's
 * profile and the patient's coin balance, and shows the price, the balance deduction and the
 * amount left to pay. The pay button picks one of three routes: a balance-only payment screen, an
 * Alipay order, or a WeChat Pay order. The last two start with a presenter request whose reply
 * comes back through onPaid or onWxPaid. Alipay's answer arrives on a worker thread and is handed
 * to mHandler, which calls onPaidFinished to close pooled activities and navigate. The fields
 * accountMark and deduceAmount are shared by the balance reply, the checkbox listener and the pay
 * requests.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.alipay.AlipayConfig;
import com.alderen.mobile.android.fzzs.patient.alipay.PayResult;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.presenter.PaymentOrderDetailPresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.IPaymentOrderView;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Implements IPaymentOrderView so the presenter built in getDoctorInfo can report replies,
 * progress and button state back to this screen.
 */
public class PaymentOrderDetailActivity extends BaseActivity implements IPaymentOrderView {

    private PaymentOrderDetailPresenter mPresenter;
    private RadioButton rdoAlipay;
    private RadioButton rdoWeichat;
    private Button btnPay;
    private CheckBox chkUseAccount;
    private LinearLayout llDoctorPortrait;
    private ImageView imgDoctorHonor;
    private CircleImageView civDoctorPortrait;
    private TextView tvDoctorName;
    private TextView tvDoctorHospital;
    private TextView tvDoctorTitle;
    private TextView tvDoctorSubject;
    private TextView tvPatientName;
    private TextView tvServiceType;
    private TextView tvOrderPrice;
    private TextView tvDeduction;
    private TextView tvPayAmount;
    private TextView tvAmountMark;
    /**
     * Raw balance text taken from the server's Coins value. It stays empty until
     * requestServiceDataSuccess fills it, which is why the pay click checks it with isEmpty before
     * parsing it.
     */
    private String accountMark = "";
    private CusLoadingProgress mProgress;
    private FZZSPApplication fzzspApplication;
    /**
     * Message code that the Alipay worker thread puts on its Message; mHandler acts only on this
     * code.
     */
    private final static int SDK_PAY_FLAG = 1;
    /**
     * Navigation codes read from Intent extras with fixed defaults. They are passed on to the
     * result screens and decide the branches taken in onPaidFinished.
     */
    private int paymentRequestForm;
    private int paymentSuccessPageAction;
    private int intentActionFrom;
    private InputMethodManager inputMethodManager;

    private String patientId;

    private String patientName;
    private String consultingId;
    private String doctorId;
    private String doctorName;
    /**
     * Amount of balance applied to this order, always min(balance, price) or 0. It is set by
     * requestServiceDataSuccess and the checkbox listener, then sent with every pay request.
     */
    private float deduceAmount = 0.0f;
    private TextView tvTipReduce;
    /**
     * Set only when the balance does not exceed the price; in every other case it stays null.
     */
    private String payAmount;
    private String price;
    private String orderId;
    private String serviceType;
    private String servicePriceId;
    private int goPage = 0;
    private int visitListItemType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_order_layout);
        fzzspApplication = (FZZSPApplication) getApplication();
        // Registers this activity in the application's pool under a fixed name, so onPaidFinished
        // can later close it by that name through destroyOneActivity.
        fzzspApplication.addToActivityPool(PaymentOrderDetailActivity.this, "PaymentOrderDetailActivity");
        Intent intent = getIntent();
        // Extras are read only when a patient id is present. Without one, the string fields stay
        // null and the int fields keep their declared values.
        if(intent != null && intent.hasExtra("extra_patient_id")){
            goPage = intent.getIntExtra("goPage",0);
            doctorId = intent.getStringExtra("extra_doctor_id");
            doctorName = intent.getStringExtra("extra_doctor_name");
            patientId = intent.getStringExtra("extra_patient_id");
            visitListItemType = intent.getIntExtra("visit_item_type",1);
            patientName = intent.getStringExtra("extra_patient_name");
            consultingId = intent.getStringExtra("extra_consulting_id");
            intentActionFrom = intent.getIntExtra("extra_intent_action", 16407);
            // 设置请求页面的请求属性 -- 从就诊随访或者我的页面进入的提问，以便申请退款后，返回到不同的页面
            paymentRequestForm = intent.getIntExtra("extra_payment_from_action", 16405);

            // 设置支付成功后页面转向属性
            paymentSuccessPageAction = intent.getIntExtra("extra_page_action", 16403);

            price = intent.getStringExtra("Price");
            orderId = intent.getStringExtra("orderId");
            serviceType = intent.getStringExtra("serviceType");
            servicePriceId = intent.getStringExtra("servicePriceId");
            // replyTime and action are set only when their extras exist. initWidget reads both
            // when it labels the service type.
            if (intent.hasExtra("ReplyTime")) {
                replyTime = intent.getStringExtra("ReplyTime");
            }
            if (intent.hasExtra("action")) {
                action = intent.getIntExtra("action", 0);
            }
        }
        // The order matters. initWidget creates mProgress and reads the extras above.
        // getDoctorInfo creates mPresenter, and loadData needs that presenter, so getDoctorInfo
        // must run before loadData.
        initWidget();
        getDoctorInfo();
        loadData();
    }

    /**
     * Chooses which serviceType code table initWidget uses: the value 1 selects one table, and any
     * other value selects the other.
     */
    private int action;
    /**
     * The value "24" selects one urgent-consult label and any other value selects the other; the
     * check runs only for the urgent service code.
     */
    private String replyTime;
    //加载数据 和 刷新数据
    private void loadData(){
        // Shows the spinner only if it is not already showing. requestServiceDataSuccess or
        // onResume dismisses it.
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        // Asks for the patient account, expanded to Patient and narrowed to Patient/Coins. This
        // matches the Patient.Coins path that requestServiceDataSuccess reads.
        mPresenter.requestOrderInfo(String.format("%sapi/Account/Patient?$expand=Patient&$select=Patient/Coins", Constants.HEALTHIM_SERVER_DOMAIN));
    }

    private void initWidget(){
        // All setup runs in one try block, so an exception at any step skips the rest of the
        // binding and listener setup and is only printed.
        try{
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mProgress = new CusLoadingProgress(this);
            // The spinner cannot be closed by the user; only code dismisses it.
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setCancelable(false);
            civDoctorPortrait = (CircleImageView)findViewById(R.id.layout_iv_portrait);
            tvDoctorName = (TextView)findViewById(R.id.payment_order_layout_tv_doctor_name);
            tvPatientName = (TextView)findViewById(R.id.payment_order_layout_tv_patient_name);
            tvServiceType = (TextView)findViewById(R.id.payment_order_layout_tv_service_type);
            tvOrderPrice = (TextView) findViewById(R.id.payment_order_layout_tv_order_price);
            tvDeduction = (TextView)findViewById(R.id.payment_order_layout_tv_deduction);
            tvPayAmount = (TextView)findViewById(R.id.payment_order_layout_tv_pay_amount);
            tvTipReduce = (TextView)findViewById(R.id.payment_order_layout_tv_tip_reduce);
            tvAmountMark = (TextView)findViewById(R.id.payment_order_layout_tv_account_mark_value);

            tvDoctorHospital = (TextView)findViewById(R.id.payment_order_layout_tv_doctor_hospital);
            tvDoctorSubject = (TextView)findViewById(R.id.payment_order_layout_tv_doctor_subject);
            tvDoctorTitle = (TextView)findViewById(R.id.payment_order_layout_tv_doctor_title);
            btnPay = (Button)findViewById(R.id.payment_order_layout_btn_pay);
            btnPay.setOnClickListener(onPayClickListener);
            rdoAlipay = (RadioButton)findViewById(R.id.payment_order_layout_rb_alipay);
            rdoWeichat = (RadioButton)findViewById(R.id.payment_order_layout_rb_weichat);
            llDoctorPortrait = (LinearLayout)findViewById(R.id.payment_order_layout_ll_portrait);
            imgDoctorHonor = (ImageView)findViewById(R.id.img_doctor_honor_header);
            // 设置病人姓名
            tvPatientName.setText(patientName);
            // 设置订单支付金额
            tvOrderPrice.setText(String.format("%.2f", Float.parseFloat(price)) + "元");

            // 设置服务类别
            String serviceName = "";
            // The two tables use different codes. With action 1, the codes 0, 1, 2 and 4 map to
            // unknown, regular member, VIP and urgent. Otherwise the codes 0, 2, 4 and 8 are used.
            // For example, serviceType "4" shows VIP unless action is 1, in which case it shows an
            // urgent label. A code not in the table leaves the label empty.
            if(action == 1){
                if(serviceType.equalsIgnoreCase(String.valueOf(0))){
                    serviceName = "未知";
                }else if(serviceType.equalsIgnoreCase(String.valueOf(1))){
                    serviceName = "普通会员";
                }else if(serviceType.equalsIgnoreCase(String.valueOf(2))){
                    serviceName = "VIP会员";
                }else if(serviceType.equalsIgnoreCase(String.valueOf(4))){
                    if(replyTime.equals("24")){
                        serviceName = String.format("加急咨询");
                    }else{
                        serviceName = String.format("特急咨询");
                    }
                }
            }else {
                if(serviceType.equalsIgnoreCase(String.valueOf(0))){
                    serviceName = "未知";
                }else if(serviceType.equalsIgnoreCase(String.valueOf(2))){
                    serviceName = "普通会员";
                }else if(serviceType.equalsIgnoreCase(String.valueOf(4))){
                    serviceName = "VIP会员";
                }else if(serviceType.equalsIgnoreCase(String.valueOf(8))){
                    if(replyTime.equals("24")){
                        serviceName = String.format("加急咨询");
                    }else{
                        serviceName = String.format("特急咨询");
                    }
                }
            }

            tvServiceType.setText(serviceName);

            // 设置使用金钱账户的复选框选择事件
            chkUseAccount = (CheckBox)findViewById(R.id.payment_order_layout_chk_account);
            // Recomputes the deduction when the box changes. Checked gives deduction =
            // min(balance, price): balance 30 and price 50 give -30.00 and a pay amount of 20.00,
            // while balance 80 and price 50 give -50.00 and 0.00. Unchecked resets the deduction
            // to 0 and shows the full price.
            chkUseAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // checkBox未被选中的时候，抵扣金额为0.00
                    if (isChecked){
                        try{
                            // If the balance has not loaded yet, accountMark is empty, the parse
                            // throws, and the exception is caught. deduceAmount and the labels
                            // then stay as they were.
                            float acountnum = Float.parseFloat(accountMark);
                            // A balance equal to the price falls into the next branch, which gives
                            // the same result: the full price is deducted and 0.00 is left to pay.
                            if (acountnum > Float.parseFloat(price)){
                                deduceAmount = Float.parseFloat(price);
                                tvDeduction.setText("-" + String.format("%.2f", deduceAmount));
                                tvTipReduce.setText("使用" + String.format("%.2f", Float.parseFloat(price)) + "元抵扣");
                                tvPayAmount.setText(String.format("%.2f", 0d) + "元");
                            }else if (acountnum <= Float.parseFloat(price)) {
                                deduceAmount = acountnum;
                                tvDeduction.setText("-" + String.format("%.2f", deduceAmount));
                                tvTipReduce.setText("使用" + String.format("%.2f", acountnum) + "元抵扣");
                                tvPayAmount.setText(String.format("%.2f", (Float.parseFloat(price) - acountnum)) + "元");
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        deduceAmount = 0f;
                        tvDeduction.setText("-" + String.format("%.2f", deduceAmount));
                        tvTipReduce.setText("使用" + String.format("%.2f", deduceAmount)+ "元抵扣");
                        tvPayAmount.setText(String.format("%.2f", Float.parseFloat(price)) + "元");
                    }
                }
            });

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void getDoctorInfo(){
        // init PaymentPresenter
        mPresenter = new PaymentOrderDetailPresenter(PaymentOrderDetailActivity.this);
        // 根据医生Id查询医生的基本信息
        mPresenter.requestDoctorInfo(String.format("%s?id=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/Doctor", doctorId));
    }

    /**
     * Takes a View argument, the form used for click handlers bound from layout XML; it dispatches
     * on the clicked view's id.
     */
    public void onClickListener(View view){

        switch (view.getId()){
            case R.id.common_head_layout_iv_left:
                PaymentOrderDetailActivity.this.finish();
                break;
            case R.id.payment_order_layout_rb_alipay:
            case R.id.payment_order_layout_rl_alipay_panel:
                // The two radio buttons sit in separate panels, so this code enforces that only
                // one is chosen. Toggling one clears the other. Because toggle also unchecks a
                // checked button, tapping it again leaves no method selected.
                rdoAlipay.toggle();
                rdoWeichat.setChecked(false);
                break;
            case R.id.payment_order_layout_rb_weichat:
            case R.id.payment_order_layout_rl_weichat_panel:
                rdoAlipay.setChecked(false);
                rdoWeichat.toggle();
                break;
            default:
                break;
        }
    }

    private NoDoubleClickListener onPayClickListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            // Without a network connection, only a toast is shown and nothing is sent.
            if (FZZSPUtil.isConnected()) {
                // 余额比支付金额大，直接走余额支付流程。账户余额不足。
                if (!TextUtils.isEmpty(accountMark) && Float.parseFloat(accountMark) >= Float.parseFloat(price) && chkUseAccount.isChecked())  {
                    //  向服务器发送信息
                    btnPay.setEnabled(false);
                    //获取订单信息
                    if(rdoAlipay.isChecked()) {
                        // This branch runs when the balance covers the price and the box is
                        // checked. btnPay was disabled just above; setBtnEnable or onResume
                        // enables it again. With a third-party method chosen, the order is still
                        // sent to that channel, with channel code 3 and the full deduction.
                        mPresenter.requestPay(patientId, doctorId, servicePriceId,
                                consultingId, deduceAmount, 3,orderId);

                    }else if(rdoWeichat.isChecked()){
                        // The WeChat branch uses the same channel code 3 and deduction as the
                        // Alipay branch above; the reply arrives in onWxPaid instead of onPaid.
                        mPresenter.requestWXPay(patientId, doctorId, servicePriceId,
                                consultingId, deduceAmount, 3,orderId);
                    }else{
                        // 未选第三方支付：余额支付页面
                        goWebForPayment();
                    }
                } else {
                    // This branch runs when the balance is short, has not loaded, or the box is
                    // unchecked. deduceAmount is still sent, so a partial balance deduction can be
                    // combined with Alipay or WeChat. If neither method is selected, the tap does
                    // nothing.
                    if(rdoAlipay.isChecked()){
                        // 在手机上无法找到支付宝客户端
                        if(AlipayConfig.isInstall(PaymentOrderDetailActivity.this)){
                            // The channel argument repeats the install check, choosing 4 when
                            // Alipay is installed and 1 otherwise. The reply is handled in onPaid.
                            btnPay.setEnabled(false);
                            // 请求服务器
                            mPresenter.requestPay(patientId, doctorId, servicePriceId,
                                    consultingId,deduceAmount, AlipayConfig.isInstall(PaymentOrderDetailActivity.this) ? 4 : 1,orderId);
                        }else{
                            // Alipay is selected but its client is missing, so only a toast is
                            // shown and no request is made.
                            FZZSPToastUtils.showToast(PaymentOrderDetailActivity.this, R.string.uninstall_alipay, 0);
                        }
                    }else if(rdoWeichat.isChecked()){
                        // 在手机上无法找到微信客户端
                        if (FZZSPApplication.api.isWXAppInstalled() && FZZSPApplication.api.getWXAppSupportAPI() >= 570425345){
                            // WeChat Pay needs the client installed and a supported API level of
                            // at least 570425345. The request uses channel 5, and its reply goes
                            // to onWxPaid.
                            btnPay.setEnabled(false);
                            // 请求服务器
                            mPresenter.requestWXPay(patientId, doctorId, servicePriceId,consultingId,deduceAmount, 5,orderId);
                        }else{
                            // WeChat is selected but the client is missing or too old, so only a
                            // toast is shown and no request is made.
                            FZZSPToastUtils.showToast(PaymentOrderDetailActivity.this, R.string.uninstall_weichat, 0);
                        }

                    }
                }
            } else {
                // Uses the application context for the toast; the pay button is left enabled.
                FZZSPToastUtils.showToast(getApplicationContext(), R.string.network_unvaliable, 0);
            }
        }
    };

    //跳转该支付ACTIVITY(非HTML)
    private void goWebForPayment() {
        // 余额比支付金额大，是适合的，直接走余额支付流程。账户余额不足。
        Intent intent = new Intent(getApplication(),
                PaymentResultForWebActivity.class);
        // Passes everything the balance-payment screen needs. extra_data carries the pay-amount
        // label text, including its currency suffix, not a number.
        intent.putExtra("extra_patient_id",patientId);
        intent.putExtra("extra_doctor_id", doctorId);
        intent.putExtra("extra_patient_name",patientName);
        intent.putExtra("extra_doctor_name", doctorName);
        intent.putExtra("extra_consulting_id",consultingId);
        intent.putExtra("servicePriceId",servicePriceId);
        intent.putExtra("deduceAmount",deduceAmount);
        intent.putExtra("paymentMethod","BalancePayment");
        intent.putExtra("goPage",goPage);
        intent.putExtra("extra_page_action", paymentSuccessPageAction);
        intent.putExtra("extra_payment_from_action",paymentRequestForm);
        intent.putExtra("extra_data",tvPayAmount.getText());
        // Started for a result with request code 8201, so this activity stays on the stack
        // underneath.
        startActivityForResult(intent, 8201);
    }

    /**
     * 方法描述:选择支付服务返回
     *
     * @param object 参数   支付服务返回参数
     */
    @Override
    public void onPaid(JSONObject object) {
        // If the reply says IsPaid, the user goes to PaymentResultForNoMoneyActivity and no
        // third-party payment is started. Otherwise the reply's order fields are handed to the
        // Alipay SDK, but only when Alipay is selected and installed.
        try{
            // 余额比支付金额大，是适合的，直接走余额支付流程。账户余额不足。
            if (object != null
                    && object.has("IsPaid")
                    && Boolean.valueOf(JSONUtil.getJSONValue(object, "IsPaid"))) {
                // 在关闭支付页面前，根据支付来源，完成相应操作后关闭activity
                Intent intent = new Intent(this, PaymentResultForNoMoneyActivity.class);
                // 通过断定支付来源（是否为客服支付），重新设置paymentRequestForm
                if(paymentRequestForm != 16406 && (
                        serviceType.equalsIgnoreCase(String.valueOf(1))
                                || serviceType.equalsIgnoreCase(String.valueOf(2)))){
                    // Remaps paymentRequestForm unless it is 16406: service types 1 and 2 become
                    // 4, type 4 becomes 3, and other types keep their value. For example, type "2"
                    // with 16405 becomes 4. This changes the field itself, so later reads see the
                    // new value.
                    paymentRequestForm = 4;
                }else if(paymentRequestForm != 16406 && serviceType.equalsIgnoreCase(String.valueOf(4))){
                    paymentRequestForm = 3;
                }
                // 客服支付，需要把支付人id传进去，询问是否需要支付通用问题
                if(paymentRequestForm == 16406){
                    // The doctor id is passed only for the 16406 source.
                    intent.putExtra("extra_doctor_id",doctorId);
                }
                intent.putExtra("extra_payment_result_action",paymentRequestForm);
                // 把点击离开支付页面后返回的页面action传过去
                intent.putExtra("extra_intent_action",intentActionFrom);
                // 决定就诊随访页面显示哪个样式
                intent.putExtra("visit_item_type",visitListItemType);
                intent.putExtra("extra_doctor_name", doctorName);
                intent.putExtra("serviceType",serviceType);
                // The result screen opens on top; this activity is not finished here.
                startActivity(intent);
            }else{
                if (rdoAlipay.isChecked()){
                    // 在手机上无法找到支付宝客户端
                    if(AlipayConfig.isInstall(this)){
                        // Maps the reply to Alipay order fields: Number becomes the trade number,
                        // ProductInfo the body, ProductName the subject, TotalPrice the price and
                        // NotifyUrl the notify address.
                        String outTradeNo = JSONUtil.getJSONValue(object,"Number");
                        String body = JSONUtil.getJSONValue(object,"ProductInfo");
                        String subject = JSONUtil.getJSONValue(object,"ProductName");
                        String price = JSONUtil.getJSONValue(object,"TotalPrice");
                        String notifyUrl = JSONUtil.getJSONValue(object,"NotifyUrl");
                        pay(outTradeNo,subject,body,price,notifyUrl);
                    }else{
                        FZZSPToastUtils.showToast(this, R.string.uninstall_alipay, 0);
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onWxPaid(JSONObject object) {
        try {
            // The reply is ignored unless WeChat is still the selected method.
            if(rdoWeichat.isChecked()) {
                if (object != null) {
                    // Boolean.valueOf is true only for the text "true", in any case, so a missing
                    // or different value counts as unpaid and starts a WeChat payment.
                    boolean isPaid = Boolean.valueOf(JSONUtil.getJSONValue(object, "IsPaid"));

                    if (!isPaid) {
                        // Each PayReq field comes from getString, which throws if a key is
                        // missing. The catch below then shows the message in a toast instead of
                        // sending the request.
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                        PayReq req = new PayReq();
                        req.appId = object.getString("AppId");
                        req.partnerId = object.getString("PartnerId");
                        req.prepayId = object.getString("PrepayId");
                        req.nonceStr = object.getString("NonceStr");
                        req.timeStamp = object.getString("TimeStamp");
                        req.packageValue = object.getString("Package");
                        req.sign = object.getString("Sign");
                        // extData packs the navigation fields as JSON text so they travel with the
                        // WeChat request.
                        JSONObject json = new JSONObject();
                        json.put("paymentRequestForm",paymentRequestForm);
                        json.put("paymentSuccessPageAction",paymentSuccessPageAction);
                        json.put("intentActionFrom",intentActionFrom);
                        json.put("doctorId",doctorId);
                        json.put("doctorName",doctorName);
                        json.put("visitListItemType",visitListItemType);
                        req.extData = json.toString();
                        // Hands the request to the WeChat client; the payment outcome is not
                        // handled in this method.
                        msgApi.sendReq(req);
                    } else {
                        // 在关闭支付页面前，根据支付来源，完成相应操作后关闭activity
                        Intent intent = new Intent(this, PaymentResultForNoMoneyActivity.class);
                        // 通过断定支付来源（是否为客服支付），重新设置paymentRequestForm
                        if (paymentRequestForm != 16406 && (
                                serviceType.equalsIgnoreCase(String.valueOf(1))
                                        || serviceType.equalsIgnoreCase(String.valueOf(2)))) {
                            // Applies the same 16406-guarded remap as onPaid, based on
                            // serviceType, before opening the result screen.
                            paymentRequestForm = 4;
                        } else if (paymentRequestForm != 16406 && serviceType.equalsIgnoreCase(String.valueOf(4))) {
                            paymentRequestForm = 3;
                        }
                        // 客服支付，需要把支付人id传进去，询问是否需要支付通用问题
                        if (paymentRequestForm == 16406) {
                            intent.putExtra("extra_doctor_id", doctorId);
                        }
                        intent.putExtra("extra_payment_result_action", paymentRequestForm);
                        // 把点击离开支付页面后返回的页面action传过去
                        intent.putExtra("extra_intent_action", intentActionFrom);
                        // 决定就诊随访页面显示哪个样式
                        intent.putExtra("visit_item_type", visitListItemType);
                        intent.putExtra("extra_doctor_name", doctorName);
                        intent.putExtra("serviceType", serviceType);
                        startActivity(intent);
                    }
                } else {
                    // A null reply logs and shows a server-error toast; nothing else changes.
                    Log.d("PAY_GET", "服务器请求错误");
                    Toast.makeText(PaymentOrderDetailActivity.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e){
            // Any parsing or SDK exception is logged and shown to the user with its message.
            Log.e("PAY_GET", "异常："+e.getMessage());
            Toast.makeText(PaymentOrderDetailActivity.this, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from mHandler after an Alipay success (9000) or pending (8000) status. The checks run
     * in a fixed order: source 16406 first, then success action 16405, then entry 16408, then the
     * default branch. The 16406 check repeats below for extra cleanup, and this activity is
     * finished at the end in every case that does not throw.
     */
    private void onPaidFinished(){
        try{
            // 通过断定支付来源，判断是否为客服支付
            if(paymentRequestForm == 16406){
                // 若是客服支付，询问是否需要支付通用问题。
                Intent intent = new Intent(PaymentOrderDetailActivity.this,CommonProblemActivity.class);
                // The action string tells CommonProblemActivity that it was opened after a
                // payment.
                intent.setAction("extra_payment_common_problem_action");
                intent.putExtra("extra_doctor_id",doctorId);
                intent.putExtra("extra_doctor_name",doctorName);
                startActivity(intent);

            }else if(paymentSuccessPageAction == 16405) {
                // 通过判断成功后跳转的页面，若为从相关医生页面进来支付
                fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
           } else if(intentActionFrom == 16408){
               // Opens the new-conversation screen, then closes the chain of selection and detail
               // screens by their pool names.
               Intent intent = new Intent();
               intent.setClass(PaymentOrderDetailActivity.this, PostConversationNewActivity.class);
               intent.putExtra("visit_item_type",visitListItemType);
               intent.putExtra("goBinding", false);
               startActivity(intent);
               fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
               fzzspApplication.destroyOneActivity("SelectDoctorActivity");
               fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
               fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
               fzzspApplication.destroyOneActivity("PostConsultAndCheckActivity");
               fzzspApplication.destroyOneActivity("DoctorDetailActivity");
               PaymentOrderDetailActivity.this.finish();
           } else {
                // 关闭整个支付过程的窗口
                fzzspApplication.destroyOneActivity("SelectDoctorActivity");
                fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
                fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
                fzzspApplication.destroyOneActivity("PostConsultAndCheckActivity");
                Intent intent = new Intent();
                intent.putExtra("post_conversation_is_success",true);
                setResult(RESULT_OK, intent);
            }
            // For the 16406 source, the family-member list and service selection screens are also
            // removed from the pool.
            if(paymentRequestForm == 16406) {
                fzzspApplication.destroyOneActivity("PayServiceFamilyMemberListActivity");
                fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
                fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
            }
            PaymentOrderDetailActivity.this.finish();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * 方法描述: 账户余额查询
     * @param object 参数
     */
    @Override
    public void requestServiceDataSuccess(JSONObject object) {
        try {
            // Expects a reply shaped as Patient.Coins. If it is missing or not a number, the
            // method stops in the catch and the spinner stays up until onResume.
            JSONObject json = JSONUtil.getJSONObject(object, "Patient");
            accountMark = json.get("Coins").toString();
            tvAmountMark.setText(String.format("%.2f", Float.parseFloat(accountMark)) + "元");
            float acountNum = Float.parseFloat(accountMark);
            // Applies the same min(balance, price) rule as the checkbox listener, whatever the
            // checkbox state is. For example, Coins 12.5 and price 20 give -12.50, a tip of 12.50
            // and 7.50 to pay.
            if (acountNum > Float.parseFloat(price)){
                deduceAmount = Float.parseFloat(price);
                tvDeduction.setText("-" + String.format("%.2f", deduceAmount));
                tvTipReduce.setText("使用" + String.format("%.2f", Float.parseFloat(price)) + "元抵扣");
                tvPayAmount.setText(String.format("%.2f", 0d) + "元");
            }else if (acountNum <= Float.parseFloat(price)) {
                deduceAmount = acountNum;
                tvDeduction.setText("-" + String.format("%.2f", deduceAmount));
                tvTipReduce.setText("使用" + String.format("%.2f", acountNum) + "元抵扣");
                payAmount = String.format("%.2f", (Float.parseFloat(price) - acountNum));
                tvPayAmount.setText(payAmount + "元");
            }
            // The spinner is closed only after the labels are filled.
            if(mProgress != null && mProgress.isShowing()){
                mProgress.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 方法描述: 查询医生信息返回结果。
     * @param data
     */
    @Override
    public void requestDoctorInfo(JSONObject data) {
        try {
            DoctorEntity doctorInfoEntity = DoctorEntity.getDoctorInfoEntity(data);
            tvDoctorName.setText(doctorInfoEntity.getNickname());
            tvDoctorTitle.setText(doctorInfoEntity.getTitleName());
            tvDoctorHospital.setText(doctorInfoEntity.getHospital());
            tvDoctorSubject.setText(doctorInfoEntity.getDepartment());
            // A non-empty portrait URL is loaded through Utils.loadPortrait with its local path;
            // otherwise the default avatar is shown.
            if (!"".equals(doctorInfoEntity.getPortraitUrlForDownLoad()) && doctorInfoEntity.getPortraitUrlForDownLoad() != null)
                Utils.loadPortrait(PaymentOrderDetailActivity.this, civDoctorPortrait, doctorInfoEntity.getPortraitLocalPath(), doctorInfoEntity.getPortraitUrlForDownLoad());
            else
                civDoctorPortrait.setImageResource(R.drawable.ic_avatar);
            // 根据医生职称等级决定是否显示“荣誉版”图标
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llDoctorPortrait.getLayoutParams();
            // Title grade 1 makes the portrait container as tall as the honor icon plus the
            // portrait plus 28, using layout heights in pixels, and then shows the icon. Other
            // grades hide the icon and leave the height alone.
            if (doctorInfoEntity.getTitleGrade() == 1) {
                params.height = imgDoctorHonor.getLayoutParams().height + civDoctorPortrait.getLayoutParams().height + 28;
                llDoctorPortrait.setLayoutParams(params);
                imgDoctorHonor.setVisibility(View.VISIBLE);
            } else {
                imgDoctorHonor.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showProgress() {
        // Called by the presenter; mProgress has to exist, which initWidget ensures.
        mProgress.show();
    }

    @Override
    public void dismissProgress() {
        mProgress.dismiss();
    }

    @Override
    public void setBtnEnable(Boolean flag) {
        // Lets the presenter enable the pay button again after a request that the click handler
        // disabled.
        btnPay.setEnabled(flag);
    }

    /**
     * call alipay sdk pay.
     *
     */
    public void pay(String orderNo,String title,String body,String price,String notifyUrl) {
        try{
            // getOrderInfo takes the body before the title, the reverse of this method's own
            // parameter order.
            String orderInfo = AlipayConfig.getOrderInfo(orderNo,body,title,price,notifyUrl);

            // Signs the unsigned order string; only the signature is URL-encoded afterwards.
            String sign = AlipayConfig.sign(orderInfo);
            try {
                /**
                 * 仅需对sign 做URL编码
                 */
                sign = URLEncoder.encode(sign, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this branch is not reached in practice.
                e.printStackTrace();
            }

            /**
             * 完整的符合支付宝参数规范的订单信息
             */
            final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                    + AlipayConfig.getSignType();

            // The final string is orderInfo, then &sign="signature", then the sign-type pair,
            // joined in that order.
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(PaymentOrderDetailActivity.this);
                    // 调用支付接口，获取支付结果
                    String result = alipay.pay(payInfo,true);
                    // The raw result string goes to the main thread inside msg.obj, tagged with
                    // SDK_PAY_FLAG.
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            // PayTask.pay blocks until the user leaves the Alipay screen, so it runs on its own
            // thread.
            payThread.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Built during field setup on the main thread, so it takes the main looper and handleMessage
     * can update the UI.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Parses the raw SDK string; only getResultStatus decides what happens next.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(PaymentOrderDetailActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // 支付成功后，添加支付相应属性，并关闭activity
                        onPaidFinished();
                    } else if(TextUtils.equals(resultStatus, "8000")) {
                    	// Status 8000, shown as "result being confirmed", leads to the same
                    	// onPaidFinished navigation as success.
                    	Toast.makeText(PaymentOrderDetailActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        // 支付成功后，添加支付相应属性，并关闭activity
                        onPaidFinished();
                    }else if(TextUtils.equals(resultStatus, "6001")) {
                    	// Status 6001 only shows a cancelled toast, and the user stays on this
                    	// screen. Any other status is treated as a failure.
                    	Toast.makeText(PaymentOrderDetailActivity.this, "支付已取消", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其余状态视为支付失败
                        Toast.makeText(PaymentOrderDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    @Override
    public Context getContext() {
        // Gives the presenter this activity as its Context.
        return PaymentOrderDetailActivity.this;
    }


    @Override
    protected void onResume() {
        // Runs whenever the screen returns, for example after the Alipay or WeChat client or the
        // balance screen. It enables the pay button again, closes any spinner and hides the
        // keyboard. Every exception is swallowed.
        super.onResume();
        try{
            if(btnPay != null && !btnPay.isEnabled()){
                btnPay.setEnabled(true);
            }
            if(mProgress != null && mProgress.isShowing()){
                mProgress.dismiss();
            }
            // The decor view's window token is used to hide the soft keyboard if the input method
            // is active.
            if(inputMethodManager.isActive()){
                inputMethodManager.hideSoftInputFromWindow(PaymentOrderDetailActivity.this.getWindow().peekDecorView().getWindowToken(), 0);
            }
        }catch (Exception ex){

        }
    }
}
