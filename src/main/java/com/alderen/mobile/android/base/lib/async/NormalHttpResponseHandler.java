/*
 * Base response handler that stores an optional Context and a caller-supplied args object. On
 * failure it may toast a message chosen from the status and the body's JSON "Message", then hands
 * the result to subclasses through onRequestFailure. On success it forwards straight to
 * onRequestSuccess. args is passed back in both callbacks.
 */
package com.alderen.mobile.android.base.lib.async;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * 抽象类，用于封装异步网络请求对象 AsyncHttpResponseHandler
 * 
 * 
 */
public abstract class NormalHttpResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * This stays null when the Looper, Looper-plus-args or args-only constructor is used.
	 */
	private Context context;

	/**
	 * Opaque value returned to the subclass callbacks; null unless a constructor sets it.
	 */
	private Object args; // 用户自定义的参数

	public NormalHttpResponseHandler() {
		super();
		// The no-argument constructor falls back to the application's context, so its toasts do
		// not depend on an activity.
		context = FZZSApplication.getInstance().getApplicationContext();
	}

	public NormalHttpResponseHandler(Looper looper) {
		super(looper);
	}

	public NormalHttpResponseHandler(Looper looper, Object args) {
		super(looper);
		this.args = args;
	}

	public NormalHttpResponseHandler(Context ctx) {
		super();
		this.context = ctx;
	}
	
	
	public NormalHttpResponseHandler(Context ctx, Looper looper, Object args) {
		super(looper);
		this.args = args;
		this.context = ctx;
	}

	public NormalHttpResponseHandler(Object args) {
		super();
		this.args = args;
	}

	/**
	 * With a null body the toasts are skipped and only onRequestFailure runs.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		if (binaryData != null) {
			try {
				// A body that is not a JSON object throws here and goes to the catch, which shows
				// request_timeout_with_try.
				JSONObject jsontmp = new JSONObject(new String(binaryData));
				String errorMsg = JSONUtil.getJSONValue(jsontmp, "Message");
				// 400, 403, 404, 412 and 500 show the server's Message, or the generic retry text
				// when it is null. 502 and 503 show service_not_available. Any other status shows
				// nothing here.
				switch (statusCode) {
				case 400:
					if (errorMsg != null) {
						Toast.makeText(this.context, errorMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this.context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
					}
					break;
				case 401:
					// The session timeout goes to the shared logout dialog.
					new AsyncHttpClientUtil().unAuthorized(this.context);
					break;
				case 403:
					if (errorMsg != null) {
						Toast.makeText(this.context, errorMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this.context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
					}
					break;
				case 404:
					if (errorMsg != null) {
						Toast.makeText(this.context, errorMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this.context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
					}
					break;
				case 412:
					if (errorMsg != null) {
						Toast.makeText(this.context, errorMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this.context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
					}
					break;
				case 500:
					if (errorMsg != null) {
						Toast.makeText(this.context, errorMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this.context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
					}
					break;
				case 502:
					Toast.makeText(this.context, R.string.service_not_available, Toast.LENGTH_SHORT).show();
					break;
				case 503:
					Toast.makeText(this.context, R.string.service_not_available, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// The null check keeps this fallback toast from running when no context was
				// stored.
				if (context != null) {
					Toast.makeText(this.context, context.getResources().getString(R.string.request_timeout_with_try), Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			} finally {
				// Being in finally, the subclass callback runs exactly once, whether the switch
				// finished or threw.
				onRequestFailure(statusCode, headers, binaryData, error, args);
			}
		} else {
			onRequestFailure(statusCode, headers, binaryData, error, args);
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		 onRequestSuccess(statusCode, headers, binaryData,args);
	}

	/**
	 * mArgs is the args given to the constructor, or null.
	 */
	public abstract void onRequestSuccess(int statusCode, Header[] headers, byte[] binaryData, Object mArgs);

	public abstract void onRequestFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error, Object mArgs);
}
