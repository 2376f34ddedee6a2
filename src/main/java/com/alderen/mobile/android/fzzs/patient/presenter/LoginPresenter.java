/*
 * Drives a multi-step sign-in and reports failures to the user as toasts. requestSignIn starts a
 * chain of model calls: sign-in, then IM, then family members, then account. Each success callback
 * starts the next request, and the last two responses are parsed on a background AsynHelper task
 * before the next step runs. The view's progress indicator is shown at the start. Most failure
 * branches dismiss it before showing a toast. The fields errorMessage and password carry data
 * between callbacks that cannot capture local variables.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ILoginModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.LoginModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.util.UpdatePromptUtil;
import com.alderen.mobile.android.fzzs.patient.view.ILoginView;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.net.HttpURLConnection;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPresenter {

	private ILoginView mView;
	private ILoginModel mModel;
	private Activity activity;
	private SharedPreferences preference;
	private AsynHelper asynHelper;
	/**
	 * Filled by onErrorMessageListener when the model reports an error body; the 306/505 branches
	 * parse it as JSON to build the update prompt.
	 */
	private String errorMessage;
	/**
	 * Kept as a field because onAccountFinishedListener is a field, not a closure over
	 * requestSignIn's argument; it is handed to the account-parsing task.
	 */
	private String password= "";

	public LoginPresenter(ILoginView mView, Activity activity) {
		this.mView = mView;
		// Read once here; written only after account parsing finishes, to record the database
		// version keys.
		this.preference = mView.getSharedPreferences();
		this.activity = activity;
		mModel = new LoginModel();
	}

	/**
	 * Entry point of the login chain; calling it again overwrites the stored password before the
	 * new request starts.
	 */
	public void requestSignIn(final String userName, final String password) {
		this.password= password;
		mView.showProgress();
		mModel.requestSignIn(activity, userName, password, onErrorMessageListener, new VolleyUtils.OnFinishedListener<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject response) {
				// The IM request reuses the same credentials; its result goes to
				// onIMFinishedListener, which continues the chain.
				mModel.requestIM(activity,userName,password, onErrorMessageListener,onIMFinishedListener);
			}
			
			@Override
			public void onFailed(VolleyError error) {
				// Used only by the outer catch, and replaced by the no-network hint when there is
				// no connection.
				int msg = R.string.request_timeout_with_try;
				mView.dismissProgress();
				Context context = FZZSPApplication.getInstance()
				.getApplicationContext();
				try {
					// If networkResponse is null, reading statusCode throws and control goes to
					// the outer catch, which shows the timeout or no-network toast.
					switch (error.networkResponse.statusCode) {
					case HttpStatus.SC_REQUEST_TIMEOUT:// 超时
						mView.dismissProgress();
						Toast.makeText(
								context,
								FZZSPUtil.isConnected() ? R.string.request_timeout_with_try
										: R.string.not_available_network_hint,
								Toast.LENGTH_SHORT).show();
						break;
					case 306:
					case 505:// 提示更新版本
						// These codes read the JSON text captured earlier through
						// onErrorMessageListener, not the response body in the VolleyError.
						JSONObject jsonObject =JSONUtil.getJSONObject(errorMessage); 
						String message = JSONUtil.getJSONValue(jsonObject, "Message");
						mView.dismissProgress();
						// With an empty or absent Message, the progress is dismissed but no prompt
						// is shown.
						if (message!=null&& message.length() > 0) {
							new UpdatePromptUtil(activity).updateApplicationLastVersion(message,JSONUtil.getJSONValue(jsonObject, "Info"));
						}
						break;
					// Status 0 gets the same message as a timeout.
					case 0:
						mView.dismissProgress();
						Toast.makeText(context, R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
						break;
					default:
						try {
							mView.dismissProgress();
							String error2 = "";
							// Any other status shows the server's "Message" from the response
							// body, falling back to invalid_login_infor when that text is empty.
							if (error.networkResponse.data != null) {
								String result = new String(error.networkResponse.data);
								JSONObject jsonObject2 = JSONUtil.getJSONObject(result); 
								error2 = JSONUtil.getJSONValue(jsonObject2,	"Message");
							}
							if (error2.length() == 0) {
								error2 = context.getString(R.string.invalid_login_infor);
							}
							Toast.makeText(context, error2,Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(context,R.string.invalid_login_infor,Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					if (!FZZSPUtil.isConnected()) {
						msg = R.string.not_available_network_hint;
					}
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	/**
	 * Passed to every model request so that the raw error text is stored before the failure
	 * callback runs.
	 */
	private OnErrorMessageListener onErrorMessageListener= new OnErrorMessageListener() {

		@Override
		public void onErrorMessage(String errorMessage) {
			LoginPresenter.this.errorMessage=errorMessage;
		}
	};
	/**
	 * Second stage: on IM success it requests the family members. Its failure mapping matches the
	 * sign-in one, but it dismisses the progress inside each branch instead of before the switch.
	 */
	private VolleyUtils.OnFinishedListener<JSONObject> onIMFinishedListener= new VolleyUtils.OnFinishedListener<JSONObject>() {

		@Override
		public void onSuccess(JSONObject response) {
			mModel.requestFamilyMember(onFimalyMemberFinishedListener);
		}

		@Override
		public void onFailed(VolleyError error) {
			int msg = R.string.request_timeout_with_try;
			Context context = FZZSPApplication.getInstance()
			.getApplicationContext();
			try {
				switch (error.networkResponse.statusCode) {
				case HttpStatus.SC_REQUEST_TIMEOUT:// 超时
					mView.dismissProgress();
					Toast.makeText(
							context,
							FZZSPUtil.isConnected() ? R.string.request_timeout_with_try
									: R.string.not_available_network_hint,
							Toast.LENGTH_SHORT).show();
					break;
				case 306:
				case 505:// 提示更新版本
					JSONObject jsonObject =JSONUtil.getJSONObject(errorMessage); 
					String message = JSONUtil.getJSONValue(jsonObject, "Message");
					mView.dismissProgress();
					if (message!=null&& message.length() > 0) {
						new UpdatePromptUtil(activity).updateApplicationLastVersion(message,JSONUtil.getJSONValue(jsonObject, "Info"));
					}
					break;
				case 0:
					mView.dismissProgress();
					Toast.makeText(context, R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
					break;
				default:
					try {
						mView.dismissProgress();
						String error2 = "";
						if (error.networkResponse.data != null) {
							String result = new String(error.networkResponse.data);
							JSONObject jsonObject2 = JSONUtil.getJSONObject(result); 
							error2 = JSONUtil.getJSONValue(jsonObject2,	"Message");
						}
						if (error2.length() == 0) {
							error2 = context.getString(R.string.invalid_login_infor);
						}
						Toast.makeText(context, error2,Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context,R.string.invalid_login_infor,Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// Needed here because, unlike the sign-in failure handler, this one does not
				// dismiss the progress before the switch.
				mView.dismissProgress();
				if (!FZZSPUtil.isConnected()) {
					msg = R.string.not_available_network_hint;
				}
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	/**
	 * Third stage: the family-member array is parsed on a background task, and only when that task
	 * reports back is the account requested.
	 */
	private VolleyUtils.OnFinishedListener<JSONArray> onFimalyMemberFinishedListener= new VolleyUtils.OnFinishedListener<JSONArray>() {

		@Override
		public void onSuccess(JSONArray response) {
			try {
				startAsynTask(
						AsynHelper.AsynHelperTag.ANALYSIS_FAMILY_MEMBER_TAG,
						new AsynHelper.TaskFinishedListener() {
							@Override
							public void back(Object object) {
								mModel.requestAccount(onAccountFinishedListener);
							}
						}, response);
			} catch (Exception e) {
				// If starting the task throws, the exception is only printed, so requestAccount is
				// never called and the chain stops here.
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailed(VolleyError error) {
			showErro(error);// 处理异常
		}
	};
	
	/**
	 * Final stage: the account response and the stored password go to a background parsing task,
	 * whose callback completes the login.
	 */
	private VolleyUtils.OnFinishedListener<String> onAccountFinishedListener= new VolleyUtils.OnFinishedListener<String>() {

		@Override
		public void onSuccess(String response) {
			startAsynTask(
					AsynHelper.AsynHelperTag.ANALYSIS_ACCOUNT_TAG,
					new AsynHelper.TaskFinishedListener() {
						@Override
						public void back(Object object) {
							mView.showProgress();
							// Records the version numbers 3 and 5 under the two database keys
							// before the view is told the login succeeded.
							preference.edit().putInt("account_database_version_key", 3).
							putInt("system_database_version_key", 5).commit();
							mView.loginSuccess();
						}
					},response,password);
		}
		
		@Override
		public void onFailed(VolleyError error) {
			showErro(error);// 处理异常
		}
	};
	
	/**
	 * Shared failure mapping for the family-member and account requests. It covers 408 (timeout or
	 * no network), 500/502/503 (service unavailable), 400/401 (invalid login), 0 (timeout), and
	 * any other code (unexpected error).
	 */
	private void showErro(VolleyError error){
		int msg =R.string.request_timeout_with_try;
		Context context =FZZSPApplication.getInstance()
				.getApplicationContext();
		try {
			
			switch (error.networkResponse.statusCode) {
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:// 超时
				mView.dismissProgress();
				Toast.makeText(context, FZZSPUtil.isConnected()?R.string.request_timeout_with_try:R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
				break;
			case HttpURLConnection.HTTP_BAD_GATEWAY:
			case HttpURLConnection.HTTP_UNAVAILABLE:// 503 错误
			case HttpURLConnection.HTTP_INTERNAL_ERROR:// 服务不可用错误
				mView.dismissProgress();
				Toast.makeText(context, R.string.service_not_available,Toast.LENGTH_SHORT).show();
				break;
			case HttpURLConnection.HTTP_BAD_REQUEST:
			case HttpURLConnection.HTTP_UNAUTHORIZED:// 401 错误
				mView.dismissProgress();
				Toast.makeText(context, R.string.invalid_login_infor,Toast.LENGTH_SHORT).show();
				break;
			case 0:
				mView.dismissProgress();
				Toast.makeText(context, R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
				break;
			// 306 shows nothing and leaves the progress indicator as it is.
			case 306:
				break;
			default:
				mView.dismissProgress();
				// 其它错误
				Toast.makeText(context, R.string.unexpected_errors,Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Reached when networkResponse is null, among other exceptions; it shows the
			// no-network hint only when the device is offline.
			mView.dismissProgress();
			if (!FZZSPUtil.isConnected()) {
				msg = R.string.not_available_network_hint;
			}
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Keeps one AsynHelper at a time: a running predecessor is cancelled before the new task for
	 * this tag is created and started.
	 */
	private void startAsynTask(AsynHelper.AsynHelperTag tag,
			AsynHelper.TaskFinishedListener taskFinishedListener, Object... params) {
		try {
			if (asynHelper != null) {
				if (asynHelper.getStatus() == AsyncTask.Status.RUNNING) {
					asynHelper.cancel(true);
				}
				asynHelper = null;
			}
			asynHelper = new AsynHelper(tag);
			asynHelper.setOnTaskFinishedListener(taskFinishedListener);
			// On API 11 and above, the task runs on its own new cached thread pool instead of the
			// default AsyncTask executor.
			if (Build.VERSION.SDK_INT >= 11) {
				asynHelper.executeOnExecutor(Executors.newCachedThreadPool(),
						params);
			} else {
				asynHelper.execute(params);
			}
		} catch (Exception e) {
			// Failures while starting are only printed, so the listener is not called.
			e.printStackTrace();
		}
	}
	
	/**
	 * Callback the model uses to hand back raw error text before the Volley failure callback
	 * fires.
	 */
	public interface OnErrorMessageListener{
		public void onErrorMessage(String errorMessage);
	}
	
	/**
	 * Stops every pending model request, so none of the chain's callbacks should follow.
	 */
	public void onDestory() {
		mModel.stopAllReuqst();
	}
}
