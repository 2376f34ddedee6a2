/*
 * Drives the circle chat list screen. It asks the model for a fresh first page or for the page
 * after a given topic, hands each returned JSONArray to a background AsynHelper task, and then
 * tells the view to refresh its items and stop the refresh indicator. Both requests use a counter
 * that rises on each call, and a timeout or a failure with no HTTP status resends the request only
 * while the counter is 1, so each user action gets at most one automatic retry. Failures that are
 * not retried reset the counter, reload the view's items, end the refresh UI, and either show a
 * message or call unauthorized(). Only one parse task is kept, and starting a new one cancels one
 * that is still running.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.model.ICircleModel;
import com.alderen.mobile.android.fzzs.patient.model.impl.CircleModel;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ICircleView;

import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.json.JSONArray;

public class CirclePresenter extends BasePresenter {
	private ICircleModel mModel;
	private ICircleView mView;

	/**
	 * Attempts made for the current refresh: 1 on the first try, which is the only value that
	 * allows a resend, 2 during the resend, and 0 after success or a final failure.
	 */
	private int refreshTime = 0;
	/**
	 * Attempt counter for the load-more request, kept the same way as refreshTime.
	 */
	private int loadTime = 0;
	
	/**
	 * Most recent list-parsing task, held so that the next startAsynTask call can cancel it if it
	 * is still running.
	 */
	private AsynHelper asynHelper;
	/**
	 * 通过构造函数传入一个View接口.
	 * 
	 */
	public CirclePresenter(ICircleView view) {
		this.mView = view;
		this.mModel = new CircleModel();
	}

	/**
	 * 请求刷新圈聊列表
	 *
	 */
	public void onRefresh() {
		// Raised before sending so the failure handlers can tell the first try from the automatic
		// resend.
		refreshTime++;
		if(mView != null){
			mModel.requestRefresh(new VolleyUtils.OnFinishedListener<JSONArray>() {
				@Override
				public void onSuccess(JSONArray jsonArray) {
					refreshTime = 0;
					// Parsing runs off the main thread. Refresh passes true as the last task
					// parameter, and onLoad passes false for the same tag.
					startAsynTask(AsynHelper.AsynHelperTag.ANALYSIS_CIRCLE_LIST_TAG, new AsynHelper.TaskFinishedListener(){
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
						// Volley leaves networkResponse null when no HTTP reply arrived, for
						// example on a connection timeout or with no network. The exception this
						// raises sends control to the catch block below.
						int statusCode = error.networkResponse.statusCode;
						switch (statusCode) {
						// A 408 retries once; a repeated 408 is handled like the 5xx failures below.
						case HttpStatus.SC_REQUEST_TIMEOUT:
							// Trace: the first try fails with 408 while refreshTime is 1, and
							// onRefresh resends and raises it to 2. If the resend also gets 408,
							// this test fails and control falls into the server error case.
							if(refreshTime == 1){
								onRefresh();
								break;
							}
						case HttpStatus.SC_BAD_GATEWAY:
						case HttpStatus.SC_SERVICE_UNAVAILABLE:
						case HttpStatus.SC_INTERNAL_SERVER_ERROR:
							// Final failure: resetting the counter gives the next user refresh its
							// own single retry.
							refreshTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								// Only the refresh path calls setCreateRefresh(false); the failure
								// handling in onLoad never does.
								mView.setCreateRefresh(false);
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
								mView.setCreateRefresh(false);
							}
							if(mView != null){
								mView.stopRefreshUI();
							}
							// 401 and 407 go to the inherited unauthorized() instead of a toast.
							unauthorized();
							break;
						default:
							refreshTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								mView.setCreateRefresh(false);
							}
							if(mView != null){
								mView.stopRefreshUI();
							}
							Toast.makeText(FZZSPApplication.getInstance().getApplicationContext(), R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (Exception e) {
						// No status code was available. The first attempt is resent once, and a
						// second such failure shows the timeout hint if FZZSPUtil.isConnected() is
						// true, or the no-network hint if it is false.
						if(refreshTime == 1){
							onRefresh();
						}else{
							refreshTime = 0;
							if(mView != null){
								mView.loadItems();
							}
							if(mView != null){
								mView.setCreateRefresh(false);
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
	 * Fetches the page after the topic fromTopicId and appends it. Unlike onRefresh, the request
	 * is sent even when the view is null; the null checks guard only the view calls.
	 */
	public void onLoad(String fromTopicId) {
		loadTime++;
		mModel.requestLoadmore(fromTopicId, new VolleyUtils.OnFinishedListener<JSONArray>() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				loadTime = 0;
				startAsynTask(AsynHelper.AsynHelperTag.ANALYSIS_CIRCLE_LIST_TAG, new AsynHelper.TaskFinishedListener(){
					@Override
					public void back(Object object) {
						//通知view更新列表
						if(mView != null){
							// After a load-more, the view is told loadItems, whereas a refresh
							// calls updateItems.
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
						// Same one-retry rule: the resend raises loadTime to 2, so a repeated 408
						// falls through to the server error case.
						if(loadTime == 1){
							onLoad(fromTopicId);
							break;
						}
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
					if(loadTime == 1){
						onLoad(fromTopicId);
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
	 * Replaces the previous parse task: a running one is cancelled with interruption allowed, then
	 * a new AsynHelper for the tag receives the listener and the params. From API 11 it runs on a
	 * newly built cached thread pool, so it does not wait behind other AsyncTasks on the default
	 * serial executor. Older versions use execute. Exceptions while starting are only printed.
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
			if (Build.VERSION.SDK_INT >= 11) {
				asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), params);
			}else {
				asynHelper.execute(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * 销毁时停止所有网络请求.
	 */
	public void onDestory() {
		mModel.stopAllReuqst();
	}
}
