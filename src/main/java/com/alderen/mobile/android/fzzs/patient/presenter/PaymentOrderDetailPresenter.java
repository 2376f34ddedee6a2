/*
 * Loads order and doctor details for a payment screen and submits payments through two channels,
 * passing results to the view. Detail requests map HTTP failures to a retry on 408, a call to
 * BasePresenter's unauthorized() on 401/407, or a service-unavailable toast on 500/502/503. Both
 * payment methods show progress, dismiss it and re-enable the view's button on failure, and
 * delegate the error to VolleyUtils.processError, whose timeout callback resends the same payment.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.IPaymentOrderModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.PaymentOrderModel;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.IPaymentOrderView;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class PaymentOrderDetailPresenter extends BasePresenter {
	
	private IPaymentOrderView mView;
	private IPaymentOrderModel mModel;
	
	public PaymentOrderDetailPresenter(IPaymentOrderView mView) {
		// mContext belongs to BasePresenter and is set to the application context rather than the
		// view's context.
		this.mView = mView;
		this.mContext = FZZSPApplication.getInstance()
				.getApplicationContext();
		mModel = new PaymentOrderModel();
	}
	
	/**
	 * Hides the progress indicator only when no response arrives, unlike requestDoctorInfo, which
	 * hides it on every failure.
	 */
	public void requestOrderInfo(final String url){
		mModel.requestData(url, new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				mView.requestServiceDataSuccess(response);
			}

			@Override
			public void onFailed(VolleyError error) {
				// Statuses not listed show nothing. A failure with no network response hides the
				// progress and shows the timeout or no-network hint.
				if (error.networkResponse == null) {
					mView.dismissProgress();
					Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(),
							FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					switch (error.networkResponse.statusCode) {
					case HttpStatus.SC_REQUEST_TIMEOUT:
						// A 408 repeats the same request; each further 408 retries again, with no
						// counter limiting the attempts.
						requestOrderInfo(url);
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						// 401 and 407 both go to BasePresenter's unauthorized handling.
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
	 * Loads doctor details for the view; progress is dismissed before any failure handling,
	 * including the retry on 408.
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
				// A failure without an HTTP response shows the timeout hint when connected and the
				// no-network hint otherwise.
				if (error.networkResponse == null) {
					Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(),
							FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
					return;
				}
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
	 * Submits a payment and passes the response to onPaid. All arguments are final so that the
	 * timeout callback can resend exactly the same request.
	 */
	public void requestPay(final String userId,final String doctorId,final String servicePriceId,final String consultingId,
			final double coins,final int paymentMethod,final String orderId){
		mView.showProgress();
		mModel.postAlipay(userId, doctorId, servicePriceId, consultingId, coins, paymentMethod, orderId, new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				mView.dismissProgress();
				mView.onPaid(response);
			}

			@Override
			public void onFailed(VolleyError error) {
				mView.dismissProgress();
				// Re-enables the view's button on any failure so the user can try again.
				mView.setBtnEnable(true);
				VolleyUtils.processError(mView.getContext(), error, new VolleyUtils.OnRequestTimeoutListener() {
					
					@Override
					public void onTimeout() {
						// The resend calls requestPay again, which shows the progress indicator
						// again before posting.
						requestPay(userId,doctorId,servicePriceId,consultingId,coins,paymentMethod,orderId);
					}
				}, new VolleyUtils.OnNetworkErrorListener() {
					
					// Network errors and other errors need no extra action here beyond what
					// processError itself does.
					@Override
					public void onNetworkError() {
					}
				}, new VolleyUtils.OnRequestOtherErrorListener() {
					
					@Override
					public void onResponseOtherError() {
					}
				});
			}
		});
	}
	/**
	 * Same flow as requestPay, but it goes through the model's requestWXPay and reports to
	 * onWxPaid; its timeout retry resends requestWXPay.
	 */
	public void requestWXPay(final String userId,final String doctorId,final String servicePriceId,final String consultingId,
			final double coins,final int paymentMethod,final String orderId){
		mView.showProgress();
		mModel.requestWXPay(userId, doctorId, servicePriceId, consultingId, coins, paymentMethod, orderId, new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				mView.dismissProgress();
				mView.onWxPaid(response);
			}

			@Override
			public void onFailed(VolleyError error) {
				mView.dismissProgress();
				mView.setBtnEnable(true);
				VolleyUtils.processError(mView.getContext(), error, new VolleyUtils.OnRequestTimeoutListener() {
					
					@Override
					public void onTimeout() {
						requestWXPay(userId,doctorId,servicePriceId,consultingId,coins,paymentMethod,orderId);
					}
				}, new VolleyUtils.OnNetworkErrorListener() {
					
					@Override
					public void onNetworkError() {
					}
				}, new VolleyUtils.OnRequestOtherErrorListener() {
					
					@Override
					public void onResponseOtherError() {
					}
				});
			}
		});
	}
}
