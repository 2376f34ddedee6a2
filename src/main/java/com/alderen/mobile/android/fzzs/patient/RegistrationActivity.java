/*
 * Runs one screen that collects a phone number, password and SMS code for registration, or, when
 * launched with HEAD_TITLE_TAG set to HEAD_TITLE_TAG_DATA, binds that phone number to the current
 * account. The get-code button goes through getVerifyCode and requestVerifyCode; a 200 reply
 * starts a one-second Timer whose ticks reach mHandleMessage on the main thread through handler,
 * which drives the button's countdown. The next-step button validates the fields and stores them
 * in phoneNum, passWord and verifyCode, then checkVerifyCode asks the server to confirm the code.
 * On success, registration mode opens RegistrationInfoActivity with the three values. Bind mode
 * instead posts to BindPhoneNumber, fetches the account through LoginModel, parses it in an
 * AsynHelper task, and returns the phone number as the activity result.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.model.impl.LoginModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.view.CusHeadView;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第一步：填写电话号码、验证码、密码等信息
 * 
 */
public class RegistrationActivity extends BaseActivity {
    /**
     * Value of the HEAD_TITLE_TAG extra that selects bind mode: init swaps the title and button
     * text, and a confirmed code leads to bingPhoneNumWithWeiXin instead of
     * RegistrationInfoActivity.
     */
    public final static int HEAD_TITLE_TAG_DATA = 1;
    public static final String HEAD_TITLE_TAG = "head_title_tag";
    /**
     * Extra keys under which phone, password and code are handed to RegistrationInfoActivity.
     */
    public static final String PHONE = "phone";
    public static final String PASSWORD = "password";
    public static final String VERIFYCODE = "verifyCode";
    /**
     * Static, so the value belongs to the class, not to one screen; init sets it from the
     * launching intent and the checkVerifyCode success callback reads it to pick the next step.
     */
    private static int headTitleTag = 0;
    private ImageView ivBack;
    private Button btnGetVerifyCode;
    private EditText etPhoneNumber;
    private EditText etPwd;
    private EditText etVerifyCode;
    private Button btnNextStep;
    /**
     * Created in startTimer and cancelled in mHandleMessage when the countdown hits zero or a code
     * request fails.
     */
    private Timer timer = null;
    private boolean isVerify = false;
    private AsynHelper asynHelper = null;
    /**
     * phoneNum and passWord are refreshed on every click; verifyCode only once all next-step
     * checks pass. The verify, bind and account-parsing steps later reuse these values.
     */
    private String phoneNum;
    private String passWord;
    private String verifyCode;
    private CusHeadView registHeadTitle;
    private CusLoadingProgress mProgress;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so Timer ticks and failure signals from other threads update the button there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mHandleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_layout);
        init();
    }

    /**
     * Looks up the views, picks the theme from the fzzs_key resource and applies bind-mode texts;
     * it runs once from onCreate.
     */
    private void init() {
        mProgress = new CusLoadingProgress(this);
        registHeadTitle = (CusHeadView) findViewById(R.id.registration_layout_toolbar);
        ivBack = (ImageView) findViewById(R.id.common_head_layout_iv_left);
        btnNextStep = (Button) findViewById(R.id.registration_layout_btn_next_step);
        btnGetVerifyCode = (Button) findViewById(R.id.registration_layout_btn_get_verify_code);
        etPhoneNumber = (EditText) findViewById(R.id.registration_layout_et_phonenum);
        etPwd = (EditText) findViewById(R.id.registration_layout_et_password);
        etVerifyCode = (EditText) findViewById(R.id.registration_layout_et_verify_code);
        // Only the exact resource value "0", case aside, gets the green button and back-arrow
        // styling; any other value keeps the default buttons with a blue back arrow.
        if ("0".equalsIgnoreCase(getResources().getString(R.string.fzzs_key))) {
            btnNextStep.setBackgroundResource(R.drawable.common_green_btn_selector);
            btnGetVerifyCode.setBackgroundResource(R.drawable.get_verify_code_green_btn_bg_selecotr);
            btnGetVerifyCode.setTextColor(getResources().getColor(R.color.common_green_color));
            ivBack.setImageResource(R.drawable.ic_back_button_green);
        } else {
            ivBack.setImageResource(R.drawable.ic_back_button_blue);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra falls back to 0, meaning plain registration.
            headTitleTag = intent.getIntExtra(HEAD_TITLE_TAG, 0);
        }
        if (headTitleTag == HEAD_TITLE_TAG_DATA) {
            registHeadTitle.setTvTitleString(getString(R.string.weixin_login_bing_phonenum));
            btnNextStep.setText(R.string.weixin_login_bing_complete);
        }
    }

    /**
     * Dispatches on the clicked view's id. Phone and password are read and trimmed before
     * branching, so every branch and later callback sees the current field contents.
     */
    public void onClickListener(View v) {
        passWord = etPwd.getText().toString().trim();
        phoneNum = etPhoneNumber.getText().toString().trim();
        if (v.getId() == R.id.common_head_layout_iv_left) {
            CommonHelper.clapseSoftInputMethod(this);
            finish();
        } else if (v.getId() == R.id.registration_layout_btn_get_verify_code) {
            if (!FZZSPUtil.isConnected()) {
                showToast(R.string.not_available_network_hint);
            } else {
                getVerifyCode();
            }
        } else if (v.getId() == R.id.registration_layout_btn_next_step) {
            if (!FZZSPUtil.isConnected()) {
                showToast(R.string.not_available_network_hint);
            } else if (phoneNum == null) {
                showToast(R.string.please_fill_out_the_phone_num);
            } else if (phoneNum.length() >= 11 && Utils.isMobileNO(phoneNum)) {
                if (passWord.length() == 0) {
                    showToast(R.string.please_fill_out_the_password);
                } else if (passWord.length() < 6) {
                    showToast(R.string.set_new_password_length_limit);
                } else if (etVerifyCode.length() == 0) {
                    showToast(R.string.verify_code_no_empty);
                } else if (etVerifyCode.length() < 6) {
                    showToast(R.string.please_fill_out_the_verify_code);
                } else {
                    verifyCode = etVerifyCode.getText().toString().trim();
                    // Disabled to block repeat submissions; it is enabled again when verification
                    // fails, when the next activity is opened, or when the bind flow ends either
                    // way.
                    btnNextStep.setEnabled(false);
                    checkVerifyCode();
                }
            } else {
                showToast(R.string.doctor_phone_number_error);
            }
        }
    }

    /**
     * Validates the phone field directly instead of phoneNum; a valid number disables the button
     * until the countdown ends or the request fails.
     */
    private void getVerifyCode() {
        if (etPhoneNumber.length() == 0) {
            showToast(R.string.please_fill_out_the_phone_num);
        } else if (Utils.isMobileNO(etPhoneNumber.getText().toString().trim())) {
            btnGetVerifyCode.setEnabled(false);
            requestVerifyCode();
        } else {
            showToast(R.string.enter_your_phone_number_is_not_correct);
        }
    }

    /**
     * Sends the phone number, encrypted with Utils.encryptVerification, and IsRegister=true as a
     * JSON body to the SendCode endpoint.
     */
    private void requestVerifyCode() {
        JSONObject args = new JSONObject();
        try {
            args.put("PhoneNumber", Utils.encryptVerification(etPhoneNumber.getText().toString().trim(), "YOUR_KEY"));
            args.put("IsRegister", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringEntity params = null;
        try {
            params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Gives HEALTHIM_SERVER_DOMAIN + "api/SmsCode/SendCode"; the domain is joined without a
        // separator, so it must end with "/".
        String Url = String.format("%s/SendCode", Constants.HEALTHIM_SERVER_DOMAIN + "api/SmsCode");
        AsyncHttpClientUtil.post(this, Url, params, new NormalHttpResponseHandler(this, getMainLooper(), params) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object tag) {
                // Only status 200 starts the countdown; any other success code sends
                // GET_VERIFY_CODE_FAILED, which re-enables the button.
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                        startTimer();
                        break;
                    default:
                        handler.sendEmptyMessage(Constants.GET_VERIFY_CODE_FAILED);
                        break;
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object tag) {
                // A 408 sends the whole request again with the button still disabled, and does so
                // each time a 408 comes back.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    requestVerifyCode();
                } else {
                    // The button is restored first, whatever toast follows.
                    handler.sendEmptyMessage(Constants.GET_VERIFY_CODE_FAILED);
                    // The listed statuses end silently; any other status shows the server's
                    // "Message" field if the body has one, else the default failure text.
                    switch (statusCode) {
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    case HttpStatus.SC_BAD_GATEWAY:
                    case HttpStatus.SC_NOT_FOUND:
                    case HttpStatus.SC_BAD_REQUEST:
                    case HttpStatus.SC_FORBIDDEN:
                    case HttpStatus.SC_PRECONDITION_FAILED:
                    case 306:
                        break;
                    default:
                        String tempStr = null;
                        // A failure can arrive with no body.
                        if (responseBody != null) {
                            String data = new String(responseBody);
                            JSONObject object = JSONUtil.getJSONObject(data);
                            tempStr = JSONUtil.getJSONValue(object, "Message");
                        }
                        Toast.makeText(RegistrationActivity.this, tempStr != null ? tempStr : getString(R.string.request_verify_code_failed), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Ticks start at once and repeat every 1000 ms. Because seconds is decremented before sending,
     * the first message carries 59 and the sixtieth, about 59 seconds later, carries 0, which
     * stops the countdown.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            int seconds = 60;
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = Constants.GET_VERIFY_CODE_WHAT;
                // The int is boxed into msg.obj; mHandleMessage parses it back through toString.
                msg.obj = --seconds;
                handler.sendMessage(msg);
            }
        }, 0, 1000);

    }

    /**
     * Runs on the main thread via handler and is the only place that changes the get-code button's
     * text and state after a request.
     */
    private void mHandleMessage(Message msg) {
        switch (msg.what) {
        case Constants.GET_VERIFY_CODE_WHAT:
            int time = Integer.valueOf(msg.obj.toString());
            // At 0 the timer is cancelled and the button returns to its original label; for
            // example 42 shows "42" followed by the litter_second_to_try_again text.
            if (time <= 0) {
                if (timer != null) {
                    timer.cancel();
                }
                btnGetVerifyCode.setEnabled(true);
                btnGetVerifyCode.setText(R.string.registration_get_verify_code);
            } else {
                btnGetVerifyCode.setText(String.format("%s%s", time, getString(R.string.litter_second_to_try_again)));
            }
            break;
        // Stops any running countdown so a failed request leaves the button usable again.
        case Constants.GET_VERIFY_CODE_FAILED:
            if (timer != null) {
                timer.cancel();
            }
            btnGetVerifyCode.setEnabled(true);
            btnGetVerifyCode.setText(R.string.registration_get_verify_code);
            break;
        }
    }

    /**
     * Requires exactly a 6-character code and an 11-character phone; the query values are read
     * again from the fields, not from phoneNum and verifyCode.
     */
    private void checkVerifyCode() {
        if ((verifyCode.length() == 6) && (phoneNum.length() == 11)) {
            String url = String.format("%s?phonenumber=%s&code=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/SmsCode", etPhoneNumber.getText().toString().trim(), etVerifyCode
                    .getText().toString().trim());
            AsyncHttpClientUtil.get(this, url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // In bind mode the button stays disabled until the bind or the account fetch
                    // finishes.
                    if (headTitleTag == HEAD_TITLE_TAG_DATA) {
                        bingPhoneNumWithWeiXin();
                    } else {
                        // Re-enabled before leaving, because this activity stays in the back stack
                        // and may be returned to.
                        btnNextStep.setEnabled(true);
                        Intent intent = new Intent();
                        intent.setClass(RegistrationActivity.this, RegistrationInfoActivity.class);
                        intent.putExtra(PHONE, phoneNum);
                        intent.putExtra(PASSWORD, passWord);
                        intent.putExtra(VERIFYCODE, verifyCode);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    switch (statusCode) {
                    case HttpStatus.SC_REQUEST_TIMEOUT:
                        // A timeout retries the check with the fields' current values; the button
                        // stays disabled meanwhile.
                        checkVerifyCode();
                        break;
                    default:
                        btnNextStep.setEnabled(true);
                        String tempStr = null;
                        // connection errors deliver no body
                        if (responseBody != null) {
                            String data = new String(responseBody);
                            JSONObject object = JSONUtil.getJSONObject(data);
                            tempStr = JSONUtil.getJSONValue(object, "Message");
                        }
                        Toast.makeText(RegistrationActivity.this, tempStr != null ? tempStr : getString(R.string.verify_code_incorrect), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                }
            });
        } else {
            // Reached when a padded code shrank below 6 characters on trimming, or the phone is
            // longer than 11.
            btnNextStep.setEnabled(true);
            showToast(R.string.please_fill_out_the_verify_code);
        }
    }

    /**
     * Posts phone, password and code as JSON to BindPhoneNumber under a progress dialog;
     * cancelling that dialog cancels the request in flight.
     */
    private void bingPhoneNumWithWeiXin() {
        JSONObject args = new JSONObject();
        try {
            args.put("PhoneNumber", phoneNum);
            args.put("Password", passWord);
            args.put("Code", verifyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity param = null;
        try {
            param = new StringEntity(args.toString(), "utf-8");
            param.setContentType("application/json");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // The guard keeps timeout retries from showing the dialog again while it is already up.
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        String url = Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/BindPhoneNumber";
        // bingPhoneNumResponseHandler is a field initialised when the activity is built, so it
        // exists by the time this runs.
        final RequestHandle requestHandle = AsyncHttpClientUtil.post(this, url, param, bingPhoneNumResponseHandler);
        // The listener is replaced on each call, so a cancel always targets the most recent
        // request.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (requestHandle != null) {
                    requestHandle.cancel(true);
                }
            }
        });
    }

    /**
     * Success does not look at the response body; it goes on to load the account, which carries
     * the bind to completion.
     */
    NormalHttpResponseHandler bingPhoneNumResponseHandler = new NormalHttpResponseHandler() {
        @Override
        public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object tag) {
            LoginModel loginModel = new LoginModel();
            loginModel.requestAccount(onGetInfoListener);
        }

        @Override
        public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object tag) {
            // A timeout repeats the whole bind call; any other failure restores the button, closes
            // the dialog and shows the server message or a default text.
            if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                bingPhoneNumWithWeiXin();
            } else {
                try {
                    btnNextStep.setEnabled(true);
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }

                    String tempStr = null;
                    if (responseBody != null) {
                        String data = new String(responseBody);
                        JSONObject object = JSONUtil.getJSONObject(data);
                        tempStr = JSONUtil.getJSONValue(object, "Message");
                    }
                    Toast.makeText(RegistrationActivity.this, tempStr != null ? tempStr : getString(R.string.weixin_login_bing_phonenum_failed),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Receives the account fetched after a successful bind; the progress dialog is closed here on
     * both success and failure.
     */
    private VolleyUtils.OnFinishedListener onGetInfoListener = new VolleyUtils.OnFinishedListener() {
        @Override
        public void onSuccess(Object response) {
            JSONUtil.getJSONObject(response.toString());
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            Toast.makeText(RegistrationActivity.this, R.string.weixin_login_bing_phonenum_success, Toast.LENGTH_SHORT).show();
            // The raw response and the entered password are handed to an ANALYSIS_ACCOUNT_TAG
            // task, whose back callback receives the parsed AccountEntity.
            starAsynTask(AsynHelper.AsynHelperTag.ANALYSIS_ACCOUNT_TAG, new AsynHelper.TaskFinishedListener() {
                @Override
                public void back(Object object) {
                    AccountEntity user = (AccountEntity) object;
                    btnNextStep.setEnabled(true);
                    // 返回将电话号码，传回到上一级页面 (填写电话，密码，验证码完成绑定)
                    Intent intent = new Intent();
                    // The phone number returned to the caller comes from the parsed account, not
                    // from phoneNum.
                    intent.putExtra("PhoneNumber", user.getPhoneNum());
                    RegistrationActivity.this.setResult(RESULT_OK, intent);

                    finish();
                }
            }, response, passWord);
        }

        @Override
        public void onFailed(VolleyError error) {
            btnNextStep.setEnabled(true);
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            Toast.makeText(RegistrationActivity.this, R.string.weixin_login_bing_phonenum_failed, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * A running earlier task is cancelled and a new one built each time, since one AsyncTask
     * instance cannot run twice. From HONEYCOMB on it runs on its own cached pool, not the default
     * serial executor, and any exception during setup is swallowed.
     */
    private void starAsynTask(AsynHelper.AsynHelperTag tag, AsynHelper.TaskFinishedListener taskFinishedListener, Object... params) {

        try {
            if (asynHelper != null) {
                if (asynHelper.getStatus() == AsyncTask.Status.RUNNING) {
                    asynHelper.cancel(true);
                }
                asynHelper = null;
            }
            asynHelper = new AsynHelper(tag);
            asynHelper.setOnTaskFinishedListener(taskFinishedListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), params);
            } else {
                asynHelper.execute(params);
            }

        } catch (Exception ex) {

        }
    }
    
    /**
     * Shorthand for a short toast of a string resource.
     */
    private void showToast(int strId){
        FZZSPToastUtils.showToast(this, strId, Toast.LENGTH_SHORT);
    }

}
