/*
 * Drives a consultation detail screen through the model: it fetches the detail, posts replies,
 * sends a reminder to the doctor and requests an order id, each with a Volley callback. Only the
 * detail response is parsed on a worker thread by an AsynHelper before it reaches the view; the
 * other successes go straight to view methods. Failures follow one pattern. The progress indicator
 * is dismissed, and 500, 502 and 503 show a service-unavailable toast. 401 and 407 go to the
 * inherited unauthorized(), and 408 sends the same call again. A missing network response ends in
 * the catch, which shows a network toast except for the reminder, where it is only printed.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.IConsultDetailModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.ConsultDetailModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.view.IConsultDetailView;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class ConsultDetailPresenter extends BasePresenter {
	private IConsultDetailModel mModel;
	private IConsultDetailView mView;
	private AsynHelper asynHelper;

	public ConsultDetailPresenter(IConsultDetailView view, Context context) {
		mView = view;
		// mContext, a field from BasePresenter, ends up as the given context, because the
		// assignment below replaces the application context set here.
		mContext = FZZSPApplication.getInstance().getApplicationContext();
		mModel = new ConsultDetailModel();
		mContext = context;
	}

	public void requestConsultDetail(final String url) {
		if (mView != null) {
			mView.showProgress();
		}
		// The progress shown above is not dismissed by this success callback; the view gets
		// requestDataSuccess once the parse reports back.
		mModel.requestData(url, new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject object) {
				Log.i("response", object.toString());
				// A new helper is made for each response and nothing is cancelled, so overlapping
				// detail responses each parse and each reach the view.
				AsynHelper asynHelper = new AsynHelper(
						AsynHelper.AsynHelperTag.REQUEST_FOR_CONVERSATION_DETAIL_TAG);
				asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {

					@Override
					public void back(Object object) {
						mView.requestDataSuccess(object);
					}
				});
				if (Build.VERSION.SDK_INT >= 11) {
					asynHelper.executeOnExecutor(
							Executors.newCachedThreadPool(),
							object == null ? "" : object);
				} else {
					asynHelper.execute(object == null ? "" : object);
				}
			}

			@Override
			public void onFailed(VolleyError error) {
				Log.i("error", error.toString());
				mView.dismissProgress();
				int code;
				try {
					code = error.networkResponse.statusCode;
					// There is no default branch and no attempt counter. Statuses not listed show
					// nothing beyond the dismissed progress, and each 408 sends the request again,
					// which shows progress again.
					switch (code) {
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						Toast.makeText(FZZSPApplication.getInstance()
								.getApplicationContext(),
								R.string.service_not_available,
								Toast.LENGTH_SHORT).show();
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						unauthorized();
						break;
					case HttpStatus.SC_REQUEST_TIMEOUT:
						requestConsultDetail(url);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					FZZSPToastUtils.showToast(FZZSPApplication.getInstance()
							.getApplicationContext(),
							R.string.network_unvaliable, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public void postReplyData(final JSONObject object) {
		if (mView != null) {
			mView.showProgress();
		}

		mModel.postReplyData(object, new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject object) {
				try {
					// Exceptions from the view are printed and dropped, so a failing UI update
					// does not propagate out of the Volley callback.
					mView.postReplyDataSuccess(object);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(VolleyError error) {
				Log.i("error", error.toString());
				int code;
				mView.dismissProgress();
				try {
					code = error.networkResponse.statusCode;
					switch (code) {
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						Toast.makeText(FZZSPApplication.getInstance()
								.getApplicationContext(),
								R.string.service_not_available,
								Toast.LENGTH_SHORT).show();
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						unauthorized();
						break;
					case HttpStatus.SC_BAD_REQUEST:
						// For a 400, the body is decoded with the platform default charset and
						// read as JSON. Its Message value, when present, goes to the view, and any
						// parse failure is only printed.
						String resultMessage;
						try {
							JSONObject jsonObject = JSONUtil
									.getJSONObject(new String(
											error.networkResponse.data));
							resultMessage = JSONUtil.getJSONValue(jsonObject,
									"Message");
							if (resultMessage != null) {
								mView.postReplyErrorMessage(resultMessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					case HttpStatus.SC_REQUEST_TIMEOUT:
						// Resends the original payload from the outer parameter; the onSuccess
						// parameter of the same name is out of scope here.
						postReplyData(object);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					FZZSPToastUtils.showToast(FZZSPApplication.getInstance()
							.getApplicationContext(),
							R.string.network_unvaliable, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * Starts without calling showProgress, though its failure path still calls dismissProgress
	 * like the others.
	 */
	public void putRemindDoctor(final String consultingId) {
		mModel.putRemindDoctor(consultingId,
				new VolleyUtils.OnFinishedListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							Log.i("consultRemind", response.toString());
							mView.putRemindDoctorSuccess(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(VolleyError error) {
						Log.i("error", error.toString());
						mView.dismissProgress();
						int code;
						try {
							code = error.networkResponse.statusCode;
							switch (code) {
							case HttpStatus.SC_BAD_GATEWAY:
							case HttpStatus.SC_SERVICE_UNAVAILABLE:
							case HttpStatus.SC_INTERNAL_SERVER_ERROR:
								Toast.makeText(
										FZZSPApplication.getInstance()
												.getApplicationContext(),
										R.string.service_not_available,
										Toast.LENGTH_SHORT).show();
								break;
							case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
							case HttpStatus.SC_UNAUTHORIZED:
								unauthorized();
								break;
							case HttpStatus.SC_REQUEST_TIMEOUT:
								putRemindDoctor(consultingId);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	public void getOrderId(final String url) {
		if (mView != null) {
			mView.showProgress();
		}

		mModel.getOrderId(url, new VolleyUtils.OnFinishedListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				Log.i("response", response.toString());
				// The raw response goes to the view without an async parse, and this callback does
				// not dismiss the progress.
				mView.getOrderIdSuccess(response);
			}

			@Override
			public void onFailed(VolleyError error) {
				Log.i("error", error.toString());
				mView.dismissProgress();
				try {
					int code = error.networkResponse.statusCode;
					switch (code) {
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						Toast.makeText(FZZSPApplication.getInstance()
								.getApplicationContext(),
								R.string.service_not_available,
								Toast.LENGTH_SHORT).show();
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						unauthorized();
						break;
					// Sends the request again with the same url on every 408, like the detail
					// request, with no limit.
					case HttpStatus.SC_REQUEST_TIMEOUT:
						getOrderId(url);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					FZZSPToastUtils.showToast(FZZSPApplication.getInstance()
							.getApplicationContext(),
							R.string.network_unvaliable, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public void onDestory() {
		mModel.stopAllRequest();
	}
}
