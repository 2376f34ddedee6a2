/*
 * Lets the user type feedback and posts it as JSON to the server's feedbacks endpoint, closing the
 * screen on a 200 or 201 reply. A submit click clears mRetried and calls submitFeedback, which
 * builds the request, sends it through AsyncHttpClientUtil and then shows the loading dialog. The
 * response handler dismisses that dialog, and on a request timeout it calls submitFeedback again,
 * with mRetried allowing only one resend per click.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 意见反馈
 */

public class FeedBackActivity extends Activity {
	private InputMethodManager imm;
	private EditText mFeedbackContent;
	
	private CusLoadingProgress mProgress;
	/**
	 * Becomes true once a timed-out submission has been resent, and is reset on each submit click,
	 * so every click allows exactly one retry.
	 */
	private boolean mRetried;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mFeedbackContent = (EditText) findViewById(R.id.feedback_layout_content);
		mProgress = new CusLoadingProgress(this);
	}
	
	/**
	 * Dispatches clicks by view id; the back action hides the soft keyboard before finishing so it
	 * does not linger over the previous screen.
	 */
	public void onClickListener(View v){
		if(v.getId() == R.id.common_head_layout_iv_left){
			imm.hideSoftInputFromWindow(mFeedbackContent.getWindowToken(), 0);
			finish();
		}else if(v.getId() == R.id.common_head_layout_tv_right){
			mRetried = false;
			submitFeedback();
		}
	}
	
	private void submitFeedback(){
		String content = mFeedbackContent.getText().toString();
		// Empty or whitespace-only text sends nothing and shows no message, while non-blank text
		// is sent untrimmed.
		if(content.trim().length() != 0){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("Content", content);
				// Produces a UTF-8 body of the form {"Content":"..."} tagged as application/json.
				StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
				stringEntity.setContentType("application/json");
				
				AsyncHttpClientUtil.post(this, Constants.HEALTHIM_SERVER_DOMAIN + "api/feedbacks", stringEntity, new NormalHttpResponseHandler(this) {
					
					@Override
					public void onRequestSuccess(int statusCode, Header[] headers,
							byte[] responseBody, Object args) {
						if(statusCode == 200 || statusCode == 201){
							if(mProgress != null && mProgress.isShowing()){
								mProgress.dismiss();
							}
							
							Toast.makeText(FeedBackActivity.this, getString(R.string.feedback_submit_success), Toast.LENGTH_LONG).show();
							finish();
						}else{
							if(mProgress != null && mProgress.isShowing()){
								mProgress.dismiss();
							}
							
							Toast.makeText(FeedBackActivity.this, getString(R.string.feedback_submit_failed), Toast.LENGTH_LONG).show();
						}
					}
					
					@Override
					public void onRequestFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error, Object args) {
						// Only a timeout on the first attempt is resent, and the dialog stays up
						// across that retry; any other failure, or a second timeout, just
						// dismisses the dialog without telling the user.
						if(statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !mRetried){
							mRetried = true;
							submitFeedback();
						}else{
							if(mProgress != null && mProgress.isShowing()){
								mProgress.dismiss();
							}
						}
					}
				});
				
				// Shown after the post call returns; the isShowing check keeps a retry from
				// showing it a second time.
				if(mProgress != null && !mProgress.isShowing()){
					mProgress.show();
				}
				
			} catch (Exception e) {
				// An exception while building the JSON or entity is only logged, and because it
				// jumps past the show call, no dialog appears.
				e.printStackTrace();
			}
		}
	}
}
