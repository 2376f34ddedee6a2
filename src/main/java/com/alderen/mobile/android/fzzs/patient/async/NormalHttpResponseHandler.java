/*
 * Base handler for loopj responses. It shows a toast for known HTTP error statuses, starts the
 * session-out flow on 401 and an update prompt on 306, then hands every outcome to the subclass.
 * Success goes to onRequestSuccess and failure to onRequestFailure, and both receive the args
 * object given to the constructor unchanged. On failure, the subclass callback runs once whether
 * the body is missing, parsed or not valid JSON.
 */
package com.alderen.mobile.android.fzzs.patient.async;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.util.UpdatePromptUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 自定义异步请求回掉类
 */
public abstract class NormalHttpResponseHandler extends AsyncHttpResponseHandler {
	/**
	 * 扩展参数
	 */
	private Object args;
	/**
	 * Only the no-argument constructor (which takes it from the application instance) and the
	 * Context constructors set this. The Looper-only, Looper-with-args and args-only constructors
	 * leave it null; toasts in onFailure then throw and fall to the catch, whose null check skips
	 * the fallback toast.
	 */
	private Context context;

	public NormalHttpResponseHandler() {
		this.context = FZZSApplication.getInstance().getApplicationContext();
	}
	/**
	 * Passing a Looper makes loopj deliver the callbacks on that looper's thread.
	 */
	public NormalHttpResponseHandler(Looper looper) {
		super(looper);
	}
	public NormalHttpResponseHandler(Looper looper, Object args) {
		super(looper);
		this.args = args;
	}
	public NormalHttpResponseHandler(Context context) {
		this.context = context;
	}
	public NormalHttpResponseHandler(Context context, Looper looper, Object args) {
		super(looper);
		this.args = args;
		this.context = context;
	}
	public NormalHttpResponseHandler(Object args) {
		this.args = args;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// A null body skips all toasts and goes straight to the subclass.
		if(responseBody != null){
			try {
				// 获取具体错误信息
				JSONObject responseJson = new JSONObject(new String(responseBody));
				String errorMsg = JSONUtil.getJSONValue(responseJson, "Message");
				// Statuses not listed here, such as 408 or 504, show nothing and are left to
				// onRequestFailure.
				switch (statusCode) {
					case 401:
						// 检测授权过期，跳转到登录/注册界面授权
						new AsyncHttpClientUtil().unAuthorized(context);
						break;
					case 502:
					case 503:
						// 服务器无法连接
						Toast.makeText(context, R.string.service_not_available, Toast.LENGTH_SHORT).show();
						break;
					case 400:
						if(errorMsg != null){
							// 服务器返回错误提示
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
						}
						break;
					case 306:
						// 版本更新
						if(errorMsg != null && !"".equals(errorMsg)){
							String info = JSONUtil.getJSONValue(responseJson, "Info");
							UpdatePromptUtil updatePromptUtil = new UpdatePromptUtil(context);
							updatePromptUtil.updateApplicationLastVersion(errorMsg, info);
						}
						Log.i("", "版本更新");
						break;
					case 403:
						if(errorMsg != null){
							// 服务器返回错误提示
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
						}
						break;
					case 404:
						if(errorMsg != null){
							// 服务器返回错误提示
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
						}
						break;
					case 412:
						if(errorMsg != null){
							// 数据验证错误提示
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
						}
						break;
					case 500:
						// 服务器错误提示
						if(errorMsg != null){
							// 服务器返回错误提示
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				// 失败提示
				if(context != null){
					// Reached when the body is not JSON or a toast fails. For example, a 503 with
					// an HTML body reports the service as unavailable, while a 500 with the same
					// body is shown as a timeout.
					int msgId = (statusCode == 502 || statusCode == 503) ? R.string.service_not_available : R.string.request_timeout_with_try;
					Toast.makeText(context, context.getResources().getString(msgId), Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			} finally {
				// 请求 失败处理
				onRequestFailure(statusCode, headers, responseBody, error, args);
			}
		}else{
			// 请求 失败处理
			onRequestFailure(statusCode, headers, responseBody, error, args);
		}
	}

	/**
	 * The status and body of a successful response are not checked here; they are forwarded
	 * unchanged.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// 请求 成功处理
		onRequestSuccess(statusCode, headers, responseBody, args);
	}

	/**
	 * 请求成功处理
	 *
	 * @param statusCode
	 * @param headers
	 * @param responseBody
	 * @param args
	 */
	public abstract void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args);


	/**
	 * 请求 失败处理
	 *
	 * @param statusCode
	 * @param headers
	 * @param responseBody
	 * @param error
	 * @param args
	 */
	public abstract void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error, Object args);
}
