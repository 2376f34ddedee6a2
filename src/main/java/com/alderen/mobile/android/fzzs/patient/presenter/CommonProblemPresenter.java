/*
 * Loads a doctor's list of common problems for a view, both as a full refresh (onRefresh) and page
 * by page (onLoad), with the model doing the network calls. A successful JSON array goes to
 * startAsynTask, which parses it on a worker thread under ANALYSIS_CIRCLE_COMMON_PROBLEM_TAG. The
 * presenter passes true for a refresh and false for a page. When the parse reports back, the view
 * gets updateItems for a refresh or loadItems for a page. Failures are sorted by HTTP status into
 * one retry, a service-unavailable toast, the inherited unauthorized() handling, or a generic
 * error toast, and every reported path stops the view's refresh indicator. refreshTime and
 * loadTime count attempts, so a timeout or a failure with no response is retried at most once.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ICommonProblemModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.CommonProblemModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ICommonProblemView;

import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.json.JSONArray;

public class CommonProblemPresenter extends BasePresenter {
	/**
	 * Attempt counter for refreshes. onRefresh raises it, and every success or reported failure
	 * sets it back to 0, so a value of 1 in onFailed means the failing call was the first try.
	 */
	private int refreshTime = 0;
	/**
	 * The same kind of counter for paging through onLoad; the same page is retried only while it
	 * is 1.
	 */
	private int loadTime = 0;

	private ICommonProblemModel mModel;
	private ICommonProblemView mView;

	private AsynHelper asynHelper;

	public CommonProblemPresenter(ICommonProblemView view, String doctor_id) {
		mView = view;
		mModel = new CommonProblemModel(doctor_id);
	}

	public void onRefresh() {
		refreshTime++;
		if (mView != null) {
			mModel.requestRefresh(new VolleyUtils.OnFinishedListener<JSONArray>() {

				@Override
				public void onSuccess(JSONArray response) {
					refreshTime = 0;
					// The array and true go to the parse task, and the listener below runs when
					// AsynHelper reports back. The view is told to update its items first, and
					// only then is its refresh indicator stopped.
					startAsynTask(
							AsynHelper.AsynHelperTag.ANALYSIS_CIRCLE_COMMON_PROBLEM_TAG,
							new AsynHelper.TaskFinishedListener() {

								@Override
								public void back(Object object) {
									if (mView != null) {
										mView.updateItems();
									}
									
									if (mView != null) {
										mView.stopRefreshUI();
									}
								}
							}, response, true);
				}

				@Override
				public void onFailed(VolleyError error) {
					try {
						// Volley leaves networkResponse null for failures with no HTTP reply, such
						// as a lost connection, so those cases throw here and are handled by the
						// catch instead of the switch.
						int code = error.networkResponse.statusCode;
						switch (code) {
						case HttpStatus.SC_REQUEST_TIMEOUT:
							// Retries once without resetting refreshTime; a further 408 falls
							// through and is reported. After a 408 retry the counter is 2, so a
							// following no-response failure is reported instead of retried.
							if (refreshTime == 1) {
								onRefresh();
								break;
							}
						case HttpStatus.SC_BAD_GATEWAY:
						case HttpStatus.SC_SERVICE_UNAVAILABLE:
						case HttpStatus.SC_INTERNAL_SERVER_ERROR:
							refreshTime = 0;
							if (mView != null) {
								mView.loadItems();
							}
							
							if (mView != null) {
								mView.stopRefreshUI();
							}
							Toast.makeText(FZZSPApplication.getInstance()
									.getApplicationContext(),
									R.string.service_not_available,
									Toast.LENGTH_SHORT).show();
							break;
						case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
						case HttpStatus.SC_UNAUTHORIZED:
							refreshTime = 0;
							
							if (mView != null) {
								mView.loadItems();
							}
							
							if (mView != null) {
								mView.stopRefreshUI();
							}
							unauthorized();
							break;
						default:
							refreshTime = 0;
							
							if (mView != null) {
								mView.loadItems();
							}
							
							if (mView != null) {
								mView.stopRefreshUI();
							}
							Toast.makeText(FZZSPApplication.getInstance()
									.getApplicationContext(),
									R.string.unexpected_errors,
									Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (Exception e) {
						// Reached for a null networkResponse or for any exception thrown inside
						// the switch. On the first attempt the refresh is sent again once.
						// Otherwise the toast depends on FZZSPUtil.isConnected(): the timeout
						// message when connected, the no-network hint when not.
						if (refreshTime == 1) {
							onRefresh();
						} else {
							refreshTime = 0;
							if (mView != null) {
								mView.loadItems();
							}
							
							if (mView != null) {
								mView.stopRefreshUI();
							}
							Toast.makeText(
									FZZSPApplication.getInstance()
											.getApplicationContext(),
									FZZSPUtil.isConnected() ? R.string.request_timeout_with_try
											: R.string.not_available_network_hint,
									Toast.LENGTH_SHORT).show();

						}
					}
				}
			});
		}
	}

	public void onLoad(int PageIndex) {
		loadTime++;
		// Final copy, so the failure callback can retry the same page.
		final int pageIndex = PageIndex;
		mModel.requestLoadmore(PageIndex, new VolleyUtils.OnFinishedListener<JSONArray>() {

			@Override
			public void onSuccess(JSONArray response) {
				loadTime = 0;
				// false marks this parse as paging, and its listener calls loadItems rather than
				// updateItems.
				startAsynTask(
						AsynHelper.AsynHelperTag.ANALYSIS_CIRCLE_COMMON_PROBLEM_TAG,
						new AsynHelper.TaskFinishedListener() {

							@Override
							public void back(Object object) {
								if (mView != null) {
									mView.loadItems();
								}
								
								if (mView != null) {
									mView.stopRefreshUI();
								}
							}
						}, response, false);

			}

			@Override
			public void onFailed(VolleyError error) {
				try {
					int code = error.networkResponse.statusCode;
					switch (code) {
					case HttpStatus.SC_REQUEST_TIMEOUT:
						// Example: onLoad(3) gets a 408 while loadTime is 1, so onLoad(3) runs
						// again and loadTime becomes 2. If that also gets a 408, the check fails
						// and control falls through to the service-unavailable branch, which
						// resets loadTime to 0.
						if (loadTime == 1) {
							onLoad(pageIndex);
							break;
						}
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						loadTime = 0;
						if (mView != null) {
							mView.loadItems();
						}
						
						if (mView != null) {
							mView.stopRefreshUI();
						}
						Toast.makeText(
								FZZSPApplication.getInstance()
										.getApplicationContext(),
								R.string.service_not_available,
								Toast.LENGTH_SHORT).show();
						break;
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
					case HttpStatus.SC_UNAUTHORIZED:
						loadTime = 0;
						
						if (mView != null) {
							mView.loadItems();
						}
						
						if (mView != null) {
							mView.stopRefreshUI();
						}
						unauthorized();
						break;
					default:
						if (mView != null) {
							mView.loadItems();
						}
						
						if (mView != null) {
							mView.stopRefreshUI();
						}
						loadTime = 0;
						Toast.makeText(FZZSPApplication.getInstance()
								.getApplicationContext(),
								R.string.unexpected_errors, Toast.LENGTH_SHORT)
								.show();
						break;
					}
				} catch (Exception e) {
					// A failure with no response gets the same single retry of the same page; a
					// second one is reported and loadTime is cleared.
					if (loadTime == 1) {
						onLoad(pageIndex);
					} else {
						if (mView != null) {
							mView.loadItems();
						}
						
						if (mView != null) {
							mView.stopRefreshUI();
						}
						loadTime = 0;
						Toast.makeText(
								FZZSPApplication.getInstance()
										.getApplicationContext(),
								FZZSPUtil.isConnected() ? R.string.request_timeout_with_try
										: R.string.not_available_network_hint,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void startAsynTask(AsynHelper.AsynHelperTag mTag,
			AsynHelper.TaskFinishedListener taskFinishedListener, Object... params) {
		try {
			// Only one parse task is tracked. A still-running task is cancelled before the new one
			// starts, so a newer response from either a refresh or a page load replaces an
			// unfinished earlier one.
			if (asynHelper != null) {
				if (asynHelper.getStatus() == AsyncTask.Status.RUNNING)
					asynHelper.cancel(true);
				asynHelper = null;
			}
			asynHelper = new AsynHelper(mTag);
			asynHelper.setOnTaskFinishedListener(taskFinishedListener);

			// On API 11 and up the task runs on a new cached thread pool instead of AsyncTask's
			// default executor; older versions use execute().
			if (Build.VERSION.SDK_INT >= 11) {
				asynHelper.executeOnExecutor(
						Executors.newCachedThreadPool(),
						params);
			} else {
				asynHelper.execute(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// stop all request
	public void onDestory() {
		mModel.stopAllReuqst();
	}
}
