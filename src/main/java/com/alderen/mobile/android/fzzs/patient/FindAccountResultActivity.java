/*
 * Turns a scanned QR code result into a doctor record fetched from the server and forwards it to
 * SearchDoctorActivity, together with the patient, problem and photo extras passed through from
 * the launching intent. onCreate copies those extras into fields and calls findAccount only when
 * "qrcode_scan_result" is present; otherwise it finishes at once. findAccount accepts either a
 * full http(s) URL on the server's host or a relative path appended to the server domain, then
 * GETs it, and the handler reads Id and DisplayName from the JSON reply. Depending on
 * visitListItemType the next screen is either started while this one and "FindAccountActivity"
 * close, or started for a result that onActivityResult relays back.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class FindAccountResultActivity extends Activity {
	private boolean goBindingFlag;
	private String patientId;
	private String patientName;
	private String doctorId;
	private String doctorName;
	private String problemContext;
	private List<AttachEntity> lstPhotos;
	private int actionFrom;
	private int visitListItemType;
	private CusLoadingProgress mProgress;
	/**
	 * Allows a single resend after a timeout; it is never reset, so each instance of this screen
	 * retries at most once.
	 */
	private boolean timeoutRetried;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mProgress = new CusLoadingProgress(this);
		
		Intent intent = getIntent();
		try {
			goBindingFlag = intent.getBooleanExtra("goBinding", false);
			patientId = intent.getStringExtra("extra_patient_id");
			patientName = intent.getStringExtra("extra_patient_name");
			doctorId = intent.getStringExtra("extra_doctor_id");
			doctorName = intent.getStringExtra("extra_doctor_name");
			
			// Without these extras, problemContext and lstPhotos stay null and are forwarded as
			// null extras.
			if(intent != null && intent.hasExtra("extra_problem_context")){
				problemContext = this.getIntent().getStringExtra("extra_problem_context");
			}
			
			if(intent != null && intent.hasExtra("extra_photos_list")){
				lstPhotos = (List<AttachEntity>) this.getIntent().getSerializableExtra("extra_photos_list");
			}
			
			if(intent != null && intent.hasExtra("extra_intent_action")){
				// actionFrom stays 0 when the extra is absent; the default given here applies only
				// when the extra exists but is not an int.
				actionFrom = intent.getIntExtra("extra_intent_action", 16407);
			}
			
			// Defaults to 1, which selects the start-and-finish path below; 2 selects the
			// start-for-result path.
			visitListItemType = this.getIntent().getIntExtra("visit_item_type", 1);
			
			if(intent.hasExtra("qrcode_scan_result")){
				String qrcodeResult = intent.getStringExtra("qrcode_scan_result");
				findAccount(qrcodeResult);
			}else{
				finish();
			}
		} catch (Exception e) {
			// Any exception while reading the extras closes the screen without a message.
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// An OK result for request 4168 is relayed to the caller only when the type is 2; with any
		// other type it does nothing and this screen stays open. Every other result or request
		// code closes both this screen and "FindAccountActivity".
		if(resultCode == RESULT_OK && requestCode == 4168){
			if(visitListItemType == 2){
				setResult(RESULT_OK, data);
				finish();
			}
		}else{
			((FZZSPApplication)getApplication()).destroyOneActivity("FindAccountActivity");
			finish();
		}
	}

	private void findAccount(String result){
		String url;
		// Any result containing "http" is treated as an absolute URL and must pass isServerUrl;
		// anything else, e.g. "abc", becomes the server domain followed directly by "abc" with no
		// separator added.
		if(result != null && result.contains("http")){
			if(!isServerUrl(result)){
				Toast.makeText(this, "获取医生信息失败，请重试", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			url = result;
		}else{
			url = String.format("%s%s", Constants.HEALTHIM_SERVER_DOMAIN, result);
		}
		
		// Without connectivity no request is made: a toast is shown and the screen finishes.
		if (FZZSPUtil.isConnected()) {
			// The raw result is handed to the handler as args, so a timeout retry can rerun
			// findAccount on the same input.
			AsyncHttpClientUtil.get(this, url, new NormalHttpResponseHandler(this, this.getMainLooper(), result) {
				
				@Override
				public void onRequestSuccess(int statusCode, Header[] headers,
						byte[] responseBody, Object args) {
					// The dialog appears only once the reply has arrived and is dismissed at the
					// end of this same callback.
					if(mProgress != null && !mProgress.isShowing()){
						mProgress.show();
					}
					
					FZZSPApplication application = (FZZSPApplication) getApplication();
					// When JSONUtil yields null for the body, the else branch below reports
					// failure and closes both screens.
					JSONObject job = JSONUtil.getJSONObject(new String(responseBody));
					try {
						if(job != null){
							String doctorId = JSONUtil.getJSONValue(job, "Id");
							String doctorName = JSONUtil.getJSONValue(job, "DisplayName");
							
							try {
								Intent intent = new Intent();
								intent.setClass(FindAccountResultActivity.this,SearchDoctorActivity.class);
								// 设置来自绑定的标识
								intent.putExtra("goBinding", goBindingFlag);
								intent.putExtra("extra_doctor_id", doctorId);
								intent.putExtra("extra_doctor_name", doctorName);
								intent.putExtra("extra_intent_action", actionFrom);
								intent.putExtra("extra_data", job.toString());

								intent.putExtra("extra_problem_context", problemContext);
								intent.putExtra("extra_photos_list", (Serializable)lstPhotos);
								intent.putExtra("extra_patient_id", patientId);
								intent.putExtra("extra_patient_name", patientName);
								
								intent.putExtra("visit_item_type", visitListItemType);
								
								// CLEAR_TOP makes an existing SearchDoctorActivity in the task
								// come forward with the activities above it removed, instead of
								// stacking a second copy.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								if(visitListItemType == 1){
									startActivity(intent);
									application.destroyOneActivity("FindAccountActivity");
									finish();
								}else{
									// Uses the same request code 4168 that onActivityResult
									// checks, so the doctor screen's result can be passed back up.
									startActivityForResult(intent, 4168);
								}
							} catch (Exception e) {
								Toast.makeText(FindAccountResultActivity.this, "获取医生信息失败，请重试", Toast.LENGTH_SHORT).show();
								
								e.printStackTrace();
								application.destroyOneActivity("FindAccountActivity");
								finish();
							}
						}else{
							Toast.makeText(FindAccountResultActivity.this, "获取医生信息失败，请重试", Toast.LENGTH_SHORT).show();
							application.destroyOneActivity("FindAccountActivity");
							finish();
						}		
						
						if(mProgress != null && mProgress.isShowing()){
							mProgress.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(FindAccountResultActivity.this, "获取医生信息失败，请重试", Toast.LENGTH_SHORT).show();
						application.destroyOneActivity("FindAccountActivity");
						finish();
					}
				}
				
				@Override
				public void onRequestFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error, Object args) {
					// A first timeout refetches using the saved args; any other failure, or a
					// repeated timeout, closes the screen without a toast.
					if(statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !timeoutRetried){
						timeoutRetried = true;
						findAccount(args.toString());
					}else{
						if(mProgress != null && mProgress.isShowing()){
							mProgress.dismiss();
						}
						
						finish();
					}
				}
			});
		} else {
			Toast.makeText(this, R.string.network_unvaliable,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Returns true only for an http or https URI whose host equals the server domain's host,
	 * ignoring case; port and path are not compared. For example, the same host with scheme ftp
	 * gives false, and any parse error also gives false.
	 */
	private boolean isServerUrl(String value){
		try {
			URI uri = new URI(value.trim());
			URI base = new URI(Constants.HEALTHIM_SERVER_DOMAIN);
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(base.getHost());
		} catch (Exception e) {
			return false;
		}
	}
}
