/*
 * Drives the doctors' cure list for common problems. Refresh and load-more requests go through the
 * model, each JSONArray result is parsed by a background AsynHelper task, and the view is then
 * told to update or load its items and stop its refresh UI. A per-request counter allows one
 * automatic resend after a 408 or after a failure with no HTTP status. A repeated 408 shows the
 * request_timeout_with_try message instead of falling into the server error case. Load-more takes
 * a long updateTime rather than a topic id, and only the latest parse task is kept.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ICommonProblemDoctorsModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.CommonProblemDoctorsModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.IDoctorsCureView;

import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.json.JSONArray;

public class CommonProblemDoctorsCurePresenter extends BasePresenter {
	private ICommonProblemDoctorsModel mModel;
	private IDoctorsCureView mView;

	/**
	 * Attempt counter for the current refresh: 1 on the first try, 2 during the automatic resend,
	 * and 0 after success or a final failure.
	 */
	private int refreshTime = 0;
	/**
	 * Attempt counter for load-more, kept the same way as refreshTime.
	 */
	private int loadTime = 0;
	
	/**
	 * Latest parse task, held so that startAsynTask can cancel it before starting another.
	 */
	private AsynHelper asynHelper;
	/**
	 * 通过构造函数传入一个View接口.
	 * 
	 */
	public CommonProblemDoctorsCurePresenter(IDoctorsCureView view) {
		this.mView = view;
		this.mModel = new CommonProblemDoctorsModel();
	}

	/**
	 * 请求刷新医生诊治列表
	 *
	 */
	public void onRefresh() {
		// Raised before sending so the handlers can tell the first try from the resend.
		refreshTime++;
		// Without a view, no request is sent and no callback follows.
		if(mView != null){
			mModel.requestRefresh(new VolleyUtils.OnFinishedListener<JSONArray>() {
				@Override
				public void onSuccess(JSONArray jsonArray) {
					refreshTime = 0;
					// Refresh passes true as the last task parameter, and onLoad passes false with
					// the same tag.
					startAsynTask(AsynHelper.AsynHelperTag.ANALYSIS_DOCTORS_CURE_LIST_TAG, new AsynHelper.TaskFinishedListener(){
						@Override
						public void back(Object object) {
							//通知view更新列表
							if(mView != null){
								mView.updateItems();
							}
							//通知view刷新完毕
							if(mView != null){
								mView.stopRefreshUI();
							}
						}
						
					}, jsonArray, true);
				}

				@Override
				public void onFailed(VolleyError error) {
					try {
						// networkResponse can be null when Volley got no HTTP reply, such as on a
						// timeout or with no connection. The exception this raises is handled in
						// the catch block.
						int statusCode = error.networkResponse.statusCode;
						switch (statusCode) {
						// A 408 resends once, under the same one-retry rule through refreshTime.
						case HttpStatus.SC_REQUEST_TIMEOUT:
							// Trace: the first try gets 408 with refreshTime at 1, and onRefresh
							// resends and sets it to 2. If that also gets 408, the else branch
							// resets the counter to 0 and shows the timeout message.
							if(refreshTime == 1){
								onRefresh();
							}else{
								refreshTime = 0;
								if(mView != null){
									mView.loadItems();
								}
								if(mView != null){
									mView.stopRefreshUI();
								}
								Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
							}
							break;
						case HttpStatus.SC_BAD_GATEWAY:
						case HttpStatus.SC_SERVICE_UNAVAILABLE:
						case HttpStatus.SC_INTERNAL_SERVER_ERROR:
							// Final failure: resetting the counter lets the next user refresh have
							// its own retry.
							refreshTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								mView.stopRefreshUI();
							}
							Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
							break;
						case HttpStatus.SC_UNAUTHORIZED:
						case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
							refreshTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								mView.stopRefreshUI();
							}
							// 401 and 407 use the unauthorized() handling inherited from
							// BasePresenter in place of a toast.
							unauthorized();
							break;
						default:
							refreshTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								mView.stopRefreshUI();
							}
							Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (Exception e) {
						// No status code: the first attempt is resent once. After that, the toast
						// depends on FZZSPUtil.isConnected(), showing the timeout hint when
						// connected and the no-network hint when not.
						if(refreshTime == 1){
							onRefresh();
						}else{
							refreshTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								mView.stopRefreshUI();
							}
							Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Fetches the next page keyed by updateTime and appends it. The request is sent even when the
	 * view is null; each null check guards only a view call.
	 */
	public void onLoad(long updateTime) {
		loadTime++;
		mModel.requestLoadmore(updateTime, new VolleyUtils.OnFinishedListener<JSONArray>() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				loadTime = 0;
				startAsynTask(AsynHelper.AsynHelperTag.ANALYSIS_DOCTORS_CURE_LIST_TAG, new AsynHelper.TaskFinishedListener(){
					@Override
					public void back(Object object) {
						//通知view更新列表
						if(mView != null){
							// After a load-more, loadItems is called, where a refresh calls
							// updateItems.
							mView.loadItems();
						}
						//通知view刷新完毕
						if(mView != null){
							mView.stopRefreshUI();
						}
					}
					
				}, jsonArray, false);
			}

			@Override
			public void onFailed(VolleyError error) {
				try {
					int statusCode = error.networkResponse.statusCode;
					switch (statusCode) {
					case HttpStatus.SC_REQUEST_TIMEOUT:
						// Same rule as refresh: the resend raises loadTime to 2, so a second 408
						// takes the else branch and shows the timeout message.
						if(loadTime == 1){
							onLoad(updateTime);
						}else{
							loadTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								mView.stopRefreshUI();
							}
							Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
						}
						break;
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						loadTime = 0;
						if(mView != null){
							mView.loadItems();
						}
						if(mView != null){
							mView.stopRefreshUI();
						}
						Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.service_not_available, Toast.LENGTH_SHORT).show();
						break;
					case HttpStatus.SC_UNAUTHORIZED:
					case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
						loadTime = 0;
						if(mView != null){
							mView.loadItems();
						}
						if(mView != null){
							mView.stopRefreshUI();
						}
						unauthorized();
						break;
					default:
						if(mView != null){
							mView.loadItems();
						}
						if(mView != null){
							mView.stopRefreshUI();
						}
						loadTime = 0;
						Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
					// No status code: the first attempt resends with the same updateTime, and a
					// later failure picks its hint from the connection state.
					if(loadTime == 1){
						onLoad(updateTime);
					}else{
						if(mView != null){
							mView.loadItems();
						}
						if(mView != null){
							mView.stopRefreshUI();
						}
						loadTime = 0;
						Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Cancels a still-running previous task, then starts a new AsynHelper for the tag with the
	 * listener and params. Exceptions while starting are only printed.
	 */
	private void startAsynTask(AsynHelper.AsynHelperTag asynHelperTag, AsynHelper.TaskFinishedListener listener, Object... params){
		try {
			if (asynHelper != null) {
				if (asynHelper.getStatus() == AsyncTask.Status.RUNNING) {
					asynHelper.cancel(true);
				}
				asynHelper = null;
			}
			asynHelper = new AsynHelper(asynHelperTag);
			asynHelper.setOnTaskFinishedListener(listener);
			// executeOnExecutor exists from API 11. Each call builds a new cached thread pool, so
			// the task does not queue on the default serial executor.
			if (Build.VERSION.SDK_INT >= 11) {
				asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), params);
			}else {
				asynHelper.execute(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
