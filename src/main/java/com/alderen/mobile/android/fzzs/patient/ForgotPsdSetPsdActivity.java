/*
 * Final step of password recovery: using the phone number and verification code passed in from
 * ForgotPwdActivity, it checks the two new-password fields and PUTs them as JSON to the account
 * ModifyPassword endpoint. The submit click reaches requestUpdate through onClickListener;
 * requestUpdate validates the input, builds the body, sends it with the shared
 * reqeustUpdateResponseHandler and then shows the loading dialog. On a 200 reply the handler opens
 * the login page with the phone number and finishes this screen; on a timeout it calls
 * requestUpdate again, which reads the fields afresh.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.lib.util.CommonHelper;

import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 通过验证，设置新密码
 */
public class ForgotPsdSetPsdActivity extends Activity {
	private Button btnSubmit;
	private ImageView ivBack;
	private String phoneNum;
	private String verifyCode;
	private CusLoadingProgress mProgress;
	private EditText etPassword;
	private EditText etConfirmPassword;
	private Timer timer;
	private boolean isVerify = false;
	private LinearLayout toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_set_new_psd_layout);

		phoneNum = getIntent()
				.getStringExtra(ForgotPwdActivity.PHONENUM);
		verifyCode = getIntent().getStringExtra(
				ForgotPwdActivity.VERIFYCODE);

		initViews();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		ivBack = (ImageView) findViewById(R.id.common_head_layout_iv_left);
		btnSubmit = (Button) findViewById(R.id.forgot_password_set_new_psd_layout_btn_submit);
		// A fzzs_key string of "0" selects the green button and back icon; any other value selects
		// the blue ones.
		if ("0".equalsIgnoreCase(getResources().getString(R.string.fzzs_key))) {
			btnSubmit
					.setBackgroundResource(R.drawable.common_green_btn_selector);
			ivBack.setImageResource(R.drawable.ic_back_button_green);

		} else {
			btnSubmit.setBackgroundResource(R.drawable.common_blue_btn_selector);
			ivBack.setImageResource(R.drawable.ic_back_button_blue);
		}

		mProgress = new CusLoadingProgress(this);
		etPassword = (EditText) findViewById(R.id.forgot_password_set_new_psd_layout_et_new_password);
		etConfirmPassword = (EditText) findViewById(R.id.forgot_password_set_new_psd_layout_et_confirm_new_password);
	}

	public void onClickListener(View v) {
		if (v.getId() == R.id.common_head_layout_iv_left) {
			// Collapses the soft keyboard before finishing so it does not stay open over the
			// previous screen.
			CommonHelper.clapseSoftInputMethod(this);
			finish();
		} else if (v.getId() == R.id.forgot_password_set_new_psd_layout_btn_submit) {
			requestUpdate();
		}

	}

	/**
	 * Created once as a field initializer bound to this activity and reused for every request,
	 * including timeout resends.
	 */
	private NormalHttpResponseHandler reqeustUpdateResponseHandler = new NormalHttpResponseHandler(
			this) {

		@Override
		public void onRequestSuccess(int statusCode, Header[] headers,
				byte[] responseBody, Object args) {
			// Only 200 counts as success; any other status reaching this callback shows the
			// failure toast.
			if (statusCode == 200) {
				Toast.makeText(ForgotPsdSetPsdActivity.this, "修改密码成功，您可以使用新的密码登录了", Toast.LENGTH_SHORT).show();
				// Passes the phone number to the login page, presumably so the user can sign in
				// with the new password under the same number.
				FZZSApplication.getInstance().toOtherActivity(
						ForgotPsdSetPsdActivity.this,
						Constants.TO_LOGIN_PAGE, phoneNum);
				finish();

				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
			} else {
				Toast.makeText(ForgotPsdSetPsdActivity.this, "修改密码失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onRequestFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error, Object args) {
			// A timeout resends by calling requestUpdate, which re-reads and re-validates the
			// current field text; other failures only dismiss the dialog.
			if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
				requestUpdate();
			} else {
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
			}
		}

	};

	private void requestUpdate() {
		JSONObject args = new JSONObject();
		
		// Both values are trimmed before comparing, so leading and trailing spaces are neither
		// checked nor sent.
		String passWord = etPassword.getText().toString().trim();
		String comfirmPassword = etConfirmPassword.getText().toString().trim();
		
		// Checks run in this order: mismatch, then empty, then length. For example
		// "abc123"/"abc124" gives the mismatch toast, while "abc12"/"abc12" passes the first two
		// checks and fails the six-character minimum with the length toast.
		if (!passWord.equals(comfirmPassword)) {
			FZZSPToastUtils.showToast(this, R.string.password_differ,
					Toast.LENGTH_SHORT);
			return;
		}else if(passWord.length() == 0){
			FZZSPToastUtils.showToast(this, R.string.set_new_password_length_limit, Toast.LENGTH_SHORT);
			return;
		}else if(passWord.length() >= 6 && comfirmPassword.length() >= 6){
			
		}else {
			FZZSPToastUtils.showToast(this, R.string.set_new_password_length_limit, Toast.LENGTH_SHORT);
			return;
		}
		
		try {
			args.put("PhoneNum", phoneNum);
			args.put("Code", verifyCode);
			args.put("Password", passWord);
			args.put("ConfirmPassword", comfirmPassword);
			args.put("AccountType", 4);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// params stays null if creating the entity throws, and the put call below still runs with
		// it.
		StringEntity params = null;
		try {
			params = new StringEntity(args.toString(), "utf-8");
			params.setContentType("application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resolves to the server domain followed by "api/Account/ModifyPassword".
		String url = String
				.format("%s/ModifyPassword", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account");

		AsyncHttpClientUtil.put(this, url, params,
				reqeustUpdateResponseHandler);
		// Shown after the call is issued; the isShowing check keeps a timeout resend from showing
		// it twice.
		if (mProgress != null && !mProgress.isShowing()) {
			mProgress.show();
		}

	}

}
