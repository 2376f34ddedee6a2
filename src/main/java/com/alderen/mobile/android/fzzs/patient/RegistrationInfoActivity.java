/*
 * Takes a nickname, creates the patient account from the phone number, password and SMS code that
 * the previous registration screen put in the intent, then signs in through LoginPresenter and
 * opens MainActivity. A tap on the complete button disables it and calls createAccount. A
 * successful answer sets isCreated and calls signIn. The presenter reports back through the
 * ILoginView methods this activity implements: showProgress, dismissProgress, loginSuccess and
 * getSharedPreferences. dismissProgress is the only place the button is enabled again.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.presenter.LoginPresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ILoginView;
import com.alderen.mobile.android.lib.util.CommonHelper;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 注册第二步：填写昵称，创建账号 (POST api/Account/Patient with the phone, password and SMS code
 * of step one), then sign in the way the login screen does and open the main screen.
 */
public class RegistrationInfoActivity extends BaseActivity implements ILoginView {

    private EditText etNickname;
    private Button btnComplete;
    private CusLoadingProgress mProgress;
    private LoginPresenter mPresenter;

    /**
     * Read once in onCreate from the extras named by RegistrationActivity constants, and sent
     * unchanged both in the account request and in sign-in.
     */
    private String phoneNum;
    private String passWord;
    private String verifyCode;
    /* 账号已创建，只需重新登录 */
    private boolean isCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_info_layout);
        etNickname = (EditText) findViewById(R.id.activity_registration_info_layout_et_nickname);
        btnComplete = (Button) findViewById(R.id.activity_registration_info_layout_btn_complete);
        mProgress = new CusLoadingProgress(this);
        mProgress.setCanceledOnTouchOutside(false);
        // The activity is passed twice, as the Context and as the ILoginView that receives the
        // sign-in result.
        mPresenter = new LoginPresenter(this, this);

        Intent intent = getIntent();
        phoneNum = intent.getStringExtra(RegistrationActivity.PHONE);
        passWord = intent.getStringExtra(RegistrationActivity.PASSWORD);
        verifyCode = intent.getStringExtra(RegistrationActivity.VERIFYCODE);
    }

    public void onClickListener(View v) {
        CommonHelper.clapseSoftInputMethod(this);
        if (v.getId() == R.id.common_head_layout_iv_left) {
            finish();
        } else if (v.getId() == R.id.activity_registration_info_layout_btn_complete) {
            // Checks run in order: the network first, then the nickname after trimming, so a
            // nickname of only spaces such as "   " counts as empty and nothing is sent.
            if (!FZZSPUtil.isConnected()) {
                FZZSPToastUtils.showToast(this, R.string.not_available_network_hint, Toast.LENGTH_SHORT);
            } else if (etNickname.getText().toString().trim().length() == 0) {
                FZZSPToastUtils.showToast(this, R.string.registration_info_nickname_hint, Toast.LENGTH_SHORT);
            } else {
                // Disabled before any request so a second tap cannot send a second request;
                // dismissProgress enables it again.
                btnComplete.setEnabled(false);
                // Once the account exists, a later tap, such as after a failed sign-in, only signs
                // in again instead of creating the account a second time.
                if (isCreated) {
                    signIn();
                } else {
                    createAccount();
                }
            }
        }
    }

    /**
     * 创建账号
     */
    private void createAccount() {
        try {
            JSONObject args = new JSONObject();
            args.put("PhoneNumber", phoneNum);
            args.put("Password", passWord);
            args.put("Code", verifyCode);
            args.put("DisplayName", etNickname.getText().toString().trim());
            // The JSON is encoded as UTF-8 so a Chinese nickname reaches the server intact.
            StringEntity params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
            showProgress();
            AsyncHttpClientUtil.post(this, Constants.HEALTHIM_ACCOUNT_PATIENT, params, new NormalHttpResponseHandler(this) {
                @Override
                public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                    // 注册成功，登录
                    isCreated = true;
                    // The progress dialog is left up, so it runs on through sign-in until the
                    // presenter dismisses it.
                    signIn();
                }

                @Override
                public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args) {
                    // A 408 answer sends the same request again; showProgress does nothing while
                    // the dialog is already up, and the button stays disabled.
                    if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        createAccount();
                    } else {
                        dismissProgress();
                    }
                }
            });
        } catch (Exception e) {
            // Failing to build the body or start the request must still re-enable the button, so
            // the dialog is dismissed here.
            e.printStackTrace();
            dismissProgress();
        }
    }

    private void signIn() {
        // Cookies are cleared first so that sign-in does not carry cookies from an earlier
        // session.
        FZZSApplication.clearCookies();
        mPresenter.requestSignIn(phoneNum, passWord);
    }

    @Override
    public void showProgress() {
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    @Override
    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        btnComplete.setEnabled(true);
    }

    @Override
    public void loginSuccess() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        Intent intent = new Intent(this, MainActivity.class);
        // Starting MainActivity in a cleared task removes the registration screens, so Back from
        // the main screen does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // This named preferences file is the one the presenter reads and writes the session
        // through.
        return getSharedPreferences("session_table", Context.MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity itself is torn down.
        mPresenter.onDestory();
        super.onDestroy();
    }
}
