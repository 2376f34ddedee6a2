/*
 * Completes a WeChat login or share round trip that the SDK delivers to this activity. Each
 * incoming intent goes to the application-wide API object, which calls back onResp. A share result
 * only shows a toast, while a successful login sends its auth code to submitToServer, whose JSON
 * reply supplies a UnionId for submitToIMServer. That second success runs a background task over
 * the first reply, stores version numbers and broadcasts success; failure paths end in
 * loginFailed, which broadcasts a separate action and finishes.
 */
package com.alderen.mobile.android.fzzs.patient.wxapi;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private CusLoadingProgress mProgress;
	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		preference = getSharedPreferences("session_table", Context.MODE_PRIVATE);
		FZZSPApplication.api.handleIntent(getIntent(), this);
		mProgress = new CusLoadingProgress(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent() in step with the newest SDK delivery when
		// this activity is reused instead of recreated.
		setIntent(intent);
		FZZSPApplication.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		switch (baseReq.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// The transaction tag tells share requests (containing "Share") apart from logins; an
		// empty tag is treated as a login.
		String transaction = baseResp.transaction;
		try {
			switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				
				if(!TextUtils.isEmpty(transaction) && transaction.contains("Share")){
					FZZSPToastUtils.showToast(this, R.string.weichat_share_success, 0);
					finish();
					break;
				}
				
				// Any non-share success is assumed to be an auth response; if it is not a
				// SendAuth.Resp the cast throws and the catch block reports failure.
				SendAuth.Resp resp = (SendAuth.Resp) baseResp;
				submitToServer(resp.code);

				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				// A cancelled share shows no toast, but the failure broadcast below is still sent
				// for shares and logins alike.
				if(TextUtils.isEmpty(transaction) || !transaction.contains("Share"))
					Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.weichat_code_cancel_error_hint, Toast.LENGTH_SHORT).show();
				loginFailed();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.weichat_code_reject_error_hint, Toast.LENGTH_SHORT).show();
				loginFailed();
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.weichat_code_error_hint, Toast.LENGTH_SHORT).show();
				loginFailed();
				break;
			default:
				// Only unrecognised error codes detach the shared API object before failing.
				FZZSPApplication.api.detach();
				Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.weichat_code_error_hint, Toast.LENGTH_SHORT).show();
				loginFailed();
				break;

			}
		} catch (Exception e) {
			Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.weichat_code_error_hint, Toast.LENGTH_SHORT).show();
			loginFailed();
			e.printStackTrace();
		}
	}

	private void submitToServer(final String code) {
		String path = String.format("%s?code=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/WeiXin/Authorize", code);
		AsyncHttpClientUtil.post(this, path, new NormalHttpResponseHandler(this) {

			@Override
			public void onRequestSuccess(int statusCode, Header[] headers, byte[] body, Object obj) {
				try {
					// The body is decoded with the platform default charset, and this whole string
					// is later handed to the background task in submitToIMServer.
					String str = new String(body);
					JSONObject json = new JSONObject(str);
					JSONObject jsonObject = JSONUtil.getJSONObject(json, "Patient");
					String unionId = JSONUtil.getJSONValue(jsonObject, "UnionId");
					submitToIMServer(unionId, str);
				} catch (Exception e) {
					e.printStackTrace();
					loginFailed();
				}
			}

			@Override
			public void onRequestFailure(int statuCode, Header[] headers, byte[] body, Throwable error, Object obj) {
				// A 408 resends the same code, and each further 408 resends again; 306 fails
				// without a toast, while any other status shows a toast first.
				if (statuCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					submitToServer(code);
				} else if (statuCode == 306) {
					loginFailed();
				} else {
					Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					loginFailed();
				}
			}
		});
	}

	private void submitToIMServer(final String unionId, final String response) {
		// The IM server's reply body is never read; only the success callback matters, and it
		// works from the first server's response.
		String path = String.format("%s?unionId=%s", Constants.IM_SERVER_DOMAIN + "api/Account/WXAuthorize", unionId);
		AsyncHttpClientUtil.post(this, path, new NormalHttpResponseHandler(this) {

			@Override
			public void onRequestSuccess(int statusCode, Header[] headers, byte[] body, Object obj) {
				AsynHelper asynHelper = new AsynHelper(AsynHelper.AsynHelperTag.WECHAT_ACCOUNT_TAG);
				asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {

					public void back(Object object) {
						// commit() writes synchronously, so these version numbers are stored
						// before the success broadcast lets other components react.
						preference.edit().putInt("account_database_version_key", 3).putInt("system_database_version_key", 5).commit();
						loginSuccess();
					}
				});

				// From API 11 the task gets a fresh cached thread pool instead of the default
				// executor; a null first-step body is passed on as an empty string.
				if (Build.VERSION.SDK_INT >= 11) {
					asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), response != null ? response : "");
				} else {
					asynHelper.execute(response != null ? response : "");
				}
			}

			@Override
			public void onRequestFailure(int statuCode, Header[] headers, byte[] body, Throwable error, Object obj) {
				if (statuCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					submitToIMServer(unionId, response);
				} else if (statuCode == 306) {
					loginFailed();
				} else {
					Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					loginFailed();
				}
			}
		});
	}

	private void loginSuccess() {
		if (mProgress != null && !mProgress.isShowing()) mProgress.dismiss();
		// Receivers listen for this action; a failed login sends a different one, and a successful
		// share sends neither.
		Intent intent = new Intent("weixin_login_broadcast_reciver");
		sendBroadcast(intent);
		finish();
	}

	private void loginFailed() {
		Intent intent = new Intent("wx_login_failed_broadcast");
		sendBroadcast(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		try {
			// Dismissing a still-showing dialog releases its window with the activity; errors here
			// are swallowed so super.onDestroy() always runs.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			CommonHelper.clapseSoftInputMethod(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
