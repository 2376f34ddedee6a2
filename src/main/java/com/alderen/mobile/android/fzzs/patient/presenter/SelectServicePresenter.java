/*
 * Loads service and doctor data and submits a chosen service price, reporting results to the view.
 * Each failure handler dismisses progress and switches on the HTTP status: 408 resends the same
 * request, 401/407 call BasePresenter's unauthorized(), and 500/502/503 show a service-unavailable
 * toast. A failure without a network response throws inside the switch and is only printed, so the
 * user sees no message.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ISelectServiceModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.SelectServiceModel;
import com.alderen.mobile.android.fzzs.patient.view.ISelectServiceView;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectServicePresenter extends BasePresenter {
	
	private ISelectServiceView mView;
	private ISelectServiceModel mModel;

	public SelectServicePresenter(ISelectServiceView mView) {
		this.mView = mView;
		this.mContext = FZZSPApplication.getInstance().getApplicationContext();
		mModel = new SelectServiceModel();
	}
	
	public void requestServiceData(final String url){
		// Only the progress call is guarded against a null view; the callbacks use mView directly.
		if(mView!=null){
			mView.showProgress();
		}
		mModel.requestData(url,new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				Log.i("response", response.toString());
				mView.dismissProgress();
				mView.requestServiceDataSuccess(response);
			}

			@Override
			public void onFailed(VolleyError error) {
				Log.i("error", error.toString());
				mView.dismissProgress();
				try {
					switch (error.networkResponse.statusCode) {
					case HttpStatus.SC_REQUEST_TIMEOUT:
						// Retries with the same URL on every 408, which shows the progress
						// indicator again.
						requestServiceData(url);
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						unauthorized();
						break;
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
						Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Unlike requestServiceData, this does not show progress before the request, although its
	 * failure path still dismisses it.
	 */
	public void requestDoctorInfo(final String url){
		mModel.requestData(url,new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				mView.requestDoctorInfo(response);
			}

			@Override
			public void onFailed(VolleyError error) {
				mView.dismissProgress();
				try {
					switch (error.networkResponse.statusCode) {
					case HttpStatus.SC_REQUEST_TIMEOUT:
						requestDoctorInfo(url);
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						unauthorized();
						break;
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
						Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Submits the price arguments and reports HasChange, ErrorInfo and OrderId through
	 * requestRefreshPrice. A 408 resends the same args object.
	 */
	public void putServicePrice(final JSONObject args){
		mModel.putServicePrice(args, new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The button and progress are restored before parsing, so they recover even if
					// a missing key throws JSONException.
					mView.setBtnClickAble();
					mView.dismissProgress();
					// Each of these getters throws when its key is absent, in which case
					// requestRefreshPrice is not called.
					boolean isSuccess = response.getBoolean("HasChange");
					String resultInfo = response.getString("ErrorInfo");
					String orderInfo = response.getString("OrderId");
					mView.requestRefreshPrice(isSuccess, resultInfo,
							orderInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(VolleyError error) {
				mView.dismissProgress();
				mView.setBtnClickAble();
				try {
					switch (error.networkResponse.statusCode) {
					case HttpStatus.SC_REQUEST_TIMEOUT:
						putServicePrice(args);
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						unauthorized();
						break;
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
						Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
