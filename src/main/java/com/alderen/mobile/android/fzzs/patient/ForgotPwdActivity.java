/*
 * Runs the first step of password recovery: the user enters a phone number, requests an SMS code,
 * types it in, and the server checks the code before the set-new-password screen opens.
 * getVerifyCode validates the number and disables the send button, and requestVerifyCode posts the
 * number to the SendCode endpoint. A 200 reply starts a Timer whose ticks pass through the Handler
 * to mHandleMessage, which shows the countdown and re-enables the button at zero or on a failed
 * send. The next-step button validates both fields and calls checkVerifyCode, whose response
 * handler either forwards phone number and code to ForgotPsdSetPsdActivity or toasts the server's
 * message. A 408 timeout in either request reissues that request.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.alderen.mobile.android.base.lib.util.LogUtil;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ForgotPwdActivity extends Activity
{
    /**
     * Created fresh by each startTimer call; mHandleMessage cancels it when the countdown reaches
     * zero or when a send fails.
     */
    private Timer timer;

    private ImageView ivBack;
    private EditText etPhoneNumber, etVerifyCode;
    private Button btnGetVerifyCode, btnNextStep;

    private CusLoadingProgress mProgress;
    /**
     * Set to true once the server accepts the code.
     */
    private boolean isVerify = false;
    
    /**
     * Intent extra keys under which the verified phone number and code are passed to
     * ForgotPsdSetPsdActivity.
     */
    public static String PHONENUM = "phoneNum";
    public static String VERIFYCODE = "verifyCode";

    /**
     * Created during field initialization on the main thread, so it is bound to the main looper;
     * the Timer thread posts here so that button updates happen on the UI thread.
     */
    private Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            ForgotPwdActivity.this.mHandleMessage(msg);
        }

    };

    /**
     * Handles the two messages of the verify-code flow: countdown ticks carry the remaining
     * seconds in obj, and the failure message carries nothing.
     */
    private void mHandleMessage(Message msg)
    {
        switch (msg.what)
        {
            // countdown tick
            case Constants.GET_VERIFY_CODE_WHAT:

                // obj is the Integer set by the TimerTask; the first tick carries 59, so the
                // button reads 59 followed by the retry suffix.
                int seconds = Integer.valueOf(msg.obj.toString());
                // At zero the countdown is over: the timer is stopped so no negative values
                // arrive, and the button gets back its original label.
                if (seconds <= 0)
                {
                    timer.cancel();
                    btnGetVerifyCode.setEnabled(true);
                    btnGetVerifyCode.setText(R.string.registration_get_verify_code);
                } else
                {
                    btnGetVerifyCode.setText(String.format("%s%s", seconds, getString(R.string.litter_second_to_try_again)));
                }
                break;
            // sending the verify code failed
            case Constants.GET_VERIFY_CODE_FAILED:

                // A failure can arrive before any timer exists, since startTimer runs only after a
                // 200 reply.
                if (timer != null)
                {
                    timer.cancel();
                }

                btnGetVerifyCode.setEnabled(true);
                btnGetVerifyCode.setText(R.string.registration_get_verify_code);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_layout);

        initViews();

    }

    /**
     * Looks up the views and applies one of two colour themes chosen by the fzzs_key string
     * resource: a value equal to "0", ignoring case, selects the green drawables and colour,
     * anything else the blue ones.
     */
    private void initViews()
    {
        mProgress = new CusLoadingProgress(this);

        etPhoneNumber = (EditText) findViewById(R.id.forgot_password_layout_et_username);
        etVerifyCode = (EditText) findViewById(R.id.forgot_password_layout_et_verify_code);
        etVerifyCode.addTextChangedListener(onVerifyCodeChangeWatcher);

        btnGetVerifyCode = (Button) findViewById(R.id.forgot_password_layout_btn_get_verify_code);
        btnNextStep = (Button) findViewById(R.id.forgot_password_layout_btn_next_step);

        ivBack = (ImageView) findViewById(R.id.common_head_layout_iv_left);

        if ("0".equalsIgnoreCase(getResources().getString(R.string.fzzs_key)))
        {
            btnNextStep.setBackgroundResource(R.drawable.common_green_btn_selector);
            btnGetVerifyCode.setBackgroundResource(R.drawable.get_verify_code_green_btn_bg_selecotr);
            btnGetVerifyCode.setTextColor(getResources().getColor(R.color.common_green_color));
            ivBack.setImageResource(R.drawable.ic_back_button_green);
        } else
        {
            btnNextStep.setBackgroundResource(R.drawable.common_blue_btn_selector);
            btnGetVerifyCode.setBackgroundResource(R.drawable.get_verify_code_btn_bg_selecotr);
            btnGetVerifyCode.setTextColor(getResources().getColor(R.color.common_blue_color));
            ivBack.setImageResource(R.drawable.ic_back_button_blue);
        }

    }

    /**
     * Dispatches clicks by view id; clicks from views with other ids are ignored.
     */
    public void onClickListener(View v)
    {
        if (v.getId() == R.id.forgot_password_layout_btn_get_verify_code)
        {
            getVerifyCode();

        } else if (v.getId() == R.id.common_head_layout_iv_left)
        {
            // close keyboard
            CommonHelper.clapseSoftInputMethod(ForgotPwdActivity.this);
            finish();
        } else if (v.getId() == R.id.forgot_password_layout_btn_next_step)
        {
            String phoneNum = etPhoneNumber.getText().toString().trim();
            // Both the length check and Utils.isMobileNO must pass; a 10-digit number is rejected
            // before isMobileNO is consulted.
            if (phoneNum.length() < 11 || !Utils.isMobileNO(phoneNum))
            {
                showToast(R.string.please_fill_in_correct_phonenumber);
                return;
            } else if ("".equals(etVerifyCode.getText().toString().trim()))
            {
                showToast(R.string.verify_code_no_empty);
                return;
            } else
            {
                // Codes shorter than 6 characters are rejected here; the request itself is sent by
                // checkVerifyCode only when the trimmed code is exactly 6 characters and the phone
                // number exactly 11.
                if (etVerifyCode.getText().length() == 0)
                {
                    showToast(R.string.verify_code_no_empty);
                } else if (etVerifyCode.getText().length() < 6)
                {
                    showToast(R.string.please_fill_out_the_verify_code);
                } else
                {
                    checkVerifyCode();

                }

            }
        }
    }

    /**
     * An empty field gives a long toast; a number accepted by Utils.isMobileNO disables the
     * button, so no second send can start while the request and countdown run; anything else gives
     * a short toast. Any exception re-enables the button and is logged.
     */
    private void getVerifyCode()
    {
        try
        {
            if (etPhoneNumber.getText().toString().trim().equals(""))
            {
                FZZSPToastUtils.showToast(this, R.string.please_fill_out_the_phone_num, Toast.LENGTH_LONG);
            } else if (Utils.isMobileNO(etPhoneNumber.getText().toString().trim()))
            {
                btnGetVerifyCode.setEnabled(false);
                requestVerifyCode();
            } else
            {
                btnGetVerifyCode.setEnabled(true);
                FZZSPToastUtils.showToast(this, R.string.please_fill_in_correct_phonenumber, Toast.LENGTH_SHORT);
            }
        } catch (Exception e)
        {
            btnGetVerifyCode.setEnabled(true);
            LogUtil.log(getClass().getName(), "getVerifyCode error: " + e.toString());
        }
    }

    /**
     * Builds a JSON body with IsRegister false and the phone number passed through
     * Utils.encryptVerification, then posts it. The button stays disabled until the countdown ends
     * or a failure message arrives.
     */
    private void requestVerifyCode()
    {
        JSONObject args = new JSONObject();
        try
        {
            args.put("IsRegister", false);
            args.put("PhoneNumber",  Utils.encryptVerification(etPhoneNumber.getText().toString().trim(),
                    "YOUR_KEY"));

        } catch (Exception e)
        {
            // If a put fails, the request still goes out with whatever fields were already added.
            e.printStackTrace();
        }
        StringEntity params = null;
        try
        {
            params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // The URL is the server domain plus api/SmsCode, with /SendCode appended by the format
        // string.
        AsyncHttpClientUtil.post(this, String.format("%s/SendCode", Constants.HEALTHIM_SERVER_DOMAIN + "api/SmsCode"), params,
                new NormalHttpResponseHandler(this, getMainLooper(), params)
                {

                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args)
                    {
                        // Only an exact 200 starts the countdown; any other status reaching
                        // onRequestSuccess is treated as a failed send.
                        if (statusCode == HttpStatus.SC_OK)
                        {
                            startTimer();
                        } else
                        {
                            handler.sendEmptyMessage(Constants.GET_VERIFY_CODE_FAILED);
                        }
                    }

                    @Override
                    public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error,
                            Object args)
                    {
                        // retry on timeout
                        if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT)
                        {
                            // Each 408 reissues the whole request, re-reading the phone field,
                            // while the button stays disabled.
                            requestVerifyCode();

                        } else
                        {
                            handler.sendEmptyMessage(Constants.GET_VERIFY_CODE_FAILED);
                        }
                    }
                });
    }

    private TextWatcher onVerifyCodeChangeWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (s.length() == 6)
            {
            }
        }
    };

    /**
     * Schedules a task with no initial delay and a 1000 ms period. The task's counter starts at 60
     * and is decremented before sending, so ticks carry 59, 58, … 0, and the zero tick makes
     * mHandleMessage cancel the timer about 59 seconds after the first tick.
     */
    private void startTimer()
    {
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            int seconds = 60;
            @Override
            public void run()
            {
                // The TimerTask runs on the Timer's background thread, so it hands the value to
                // the handler instead of touching the button.
                Message msg = handler.obtainMessage();
                msg.what = Constants.GET_VERIFY_CODE_WHAT;
                msg.obj = --seconds;
                handler.sendMessage(msg);
            }

        }, 0, 1000);
    }

    /**
     * Sends the check only when the trimmed code has exactly 6 characters and the trimmed phone
     * number exactly 11; otherwise it returns with no feedback. Both values go straight into the
     * query string of a GET to api/SmsCode.
     */
    private void checkVerifyCode()
    {
        if (etVerifyCode.getText().toString().trim().length() == 6
                && etPhoneNumber.getText().toString().trim().length() == 11)
        {
            AsyncHttpClientUtil.get(this, String.format("%s?phonenumber=%s&code=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/SmsCode", etPhoneNumber
                    .getText().toString().trim(),etVerifyCode.getText().toString().trim()), checkVerifyCodeResponseHandler);
        }
    }

    /**
     * One handler instance serves every checkVerifyCode call, timeout retries included.
     */
    private AsyncHttpResponseHandler checkVerifyCodeResponseHandler = new NormalHttpResponseHandler(this)
    {

        @Override
        public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args)
        {
            // The trimmed phone number and code are handed on to ForgotPsdSetPsdActivity; this
            // activity is not finished and stays in the back stack.
            isVerify = true;
            Intent intent = new Intent();
            intent.setClass(ForgotPwdActivity.this, ForgotPsdSetPsdActivity.class);
            intent.putExtra(PHONENUM, etPhoneNumber.getText().toString().trim());
            intent.putExtra(VERIFYCODE, etVerifyCode.getText().toString().trim());
            startActivity(intent);
            
        }

        @Override
        public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args)
        {
            try
            {
                // A 408 repeats the check with the current field values.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT)
                {
                     checkVerifyCode();
                } else
                {
                    // The server's JSON Message field is shown when the body has one; a null body
                    // or a missing field falls back to the generic incorrect-code text.
                    String errorMsg = null;
                    if (responseBody != null)
                    {
                        String jsonData = new String(responseBody);
                        JSONObject jsonObj = JSONUtil.getJSONObject(jsonData);
                        errorMsg = JSONUtil.getJSONValue(jsonObj, "Message");
                    }

                    Toast.makeText(ForgotPwdActivity.this,
                            (errorMsg == null ? getString(R.string.verify_code_incorrect) : errorMsg), Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    private void showToast(int strId)
    {
        FZZSPToastUtils.showToast(this, strId, Toast.LENGTH_SHORT);
    }

}
