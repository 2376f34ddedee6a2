/*
 * Builds and caches loopj AsyncHttpClient instances, one per cookie store picked from the request
 * URL. It offers static GET, POST, PUT and DELETE helpers, and each of them fetches its client
 * through getInstence before sending. Every fetch rewrites the device, location, role, token and
 * version headers and reapplies the timeout, redirect and cookie settings on the shared client.
 * showErrorToast turns a failure into a toast. A 401 leads to unAuthorized, which cancels the
 * requests of the two server domains' clients, clears the stored user id and cookies, and shows a
 * session-out dialog whose confirm button opens the login screen.
 */
package com.alderen.mobile.android.fzzs.patient.async;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步请求封装
 */
public class AsyncHttpClientUtil {
	/**
	 * Called by the session-out dialog built in unAuthorized. args is the Context passed through
	 * setCallbackArgs, so it is cast back here, and its application context must be a
	 * FZZSApplication.
	 */
	private CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener =
			new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
		@Override
		public void onClick(Object args) {
			// 跳转到Login界面
			FZZSApplication fzzsApplication = (FZZSApplication)((Context)args).getApplicationContext();
			fzzsApplication.toLoginActivity((Context)args);
		}
	};

	/** One client per cookie store, so that cancelAllRequests reaches the requests it has sent. */
	private static final Map<CookieStore, AsyncHttpClient> clients = new HashMap<CookieStore, AsyncHttpClient>();

	/**
	 * Every call sets the headers of its cookie store's client afresh. The context's application
	 * context must be a FZZSApplication, or the location headers throw ClassCastException.
	 */
	public static synchronized AsyncHttpClient getInstence(Context context, String cookieStoreUrl) {
		// The request URL is also the cookie store key, so URLs that map to the same store share
		// one client and its pending requests. The first call for a store creates and registers
		// its client.
		CookieStore cookieStore = FZZSApplication.getCookieStoreInstence(context, cookieStoreUrl);
		AsyncHttpClient client = clients.get(cookieStore);
		if (client == null) {
			client = new AsyncHttpClient();
			clients.put(cookieStore, client);
		}

		// 异步请求属性设置
		client.addHeader("DeviceType", "1");
        client.addHeader("DeviceModel", Build.MODEL);
	    client.addHeader("Accept-Language", "zh-cn,zh");
	    // Headers are added again on every call, so longitude and latitude carry the values the
	    // application holds when the request is made.
	    client.addHeader("Longitude", String.valueOf(((FZZSApplication)context.getApplicationContext()).getLongitude()));
	    client.addHeader("Latitude", String.valueOf(((FZZSApplication)context.getApplicationContext()).getLatitude()));
	    client.addHeader("AppRole", context.getString(R.string.app_role));
	    // If reading the serial throws, the value from JPushInterface.getUdid is sent as the token
	    // instead.
	    try {
	    	client.addHeader("DeviceToken", Build.SERIAL);
		} catch (Exception e) {
			client.addHeader("DeviceToken", JPushInterface.getUdid(context));
		}
	    // A failed package lookup sends the version as -1, so the AppVersion header is set on both
	    // paths.
	    try {
	    	client.addHeader("AppVersion", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (Exception e) {
			client.addHeader("AppVersion", "-1");
		}

	    client.setTimeout(Constants.NETWORK_CONNECT_TIMEOUT);
	    // The three flags enable redirects, relative redirects and circular redirects.
	    client.setEnableRedirects(true, true, true);
	    client.setURLEncodingEnabled(true);
	    // Resolves the cookie store for the URL again, so cookies set by responses are kept where
	    // later calls with the same URL read them.
	    client.setCookieStore(FZZSApplication.getCookieStoreInstence(context, cookieStoreUrl));

	    return client;
	}
	public static RequestHandle get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
    	// Only this get overload passes the context to the client, which tags the request so it
    	// can be cancelled per context; the other get overloads send untagged requests.
    	return getInstence(context, url).get(context, url, responseHandler);
	}
	public static RequestHandle get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).get(url, params, responseHandler);
    }

	public static RequestHandle get(Context context, String url, JsonHttpResponseHandler responseHandler) {
		return getInstence(context, url).get(url, responseHandler);
    }
	public static RequestHandle get(Context context, String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
		return getInstence(context, url).get(url, params, responseHandler);
    }

	public static RequestHandle get(Context context, String url, BinaryHttpResponseHandler responseHandler) {
    	return getInstence(context, url).get(url, responseHandler);
    }

	public static RequestHandle post(Context context, String url, AsyncHttpResponseHandler responseHandler) {
    	return getInstence(context, url).post(url, responseHandler);
    }

	@Deprecated
	public static RequestHandle post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).post(context, url, params, responseHandler);
    }
	public static RequestHandle post(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		// The entity is always sent with the content type application/json, so callers must pass a
		// JSON body.
		return getInstence(context, url).post(context, url, entity, "application/json", responseHandler);
    }

	public static RequestHandle put(Context context, String url, AsyncHttpResponseHandler responseHandler) {
    	return getInstence(context, url).put(url, responseHandler);
    }
	public static RequestHandle put(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).put(context, url, entity, "application/json", responseHandler);
    }

	@Deprecated
	public static RequestHandle put(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).put(context, url, params, responseHandler);
    }
	/**
	 * update sends a PUT. Its overloads differ from put only in which client method they call; for
	 * example, update with params does not pass the context.
	 */
	public static RequestHandle update(Context context, String url, AsyncHttpResponseHandler responseHandler) {
    	return getInstence(context, url).put(url, responseHandler);
    }

	@Deprecated
	public static RequestHandle update(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).put(url, params, responseHandler);
    }

	public static RequestHandle update(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).put(context, url, entity, "application/json", responseHandler);
    }

	/**
	 * merge sends a POST through the same client methods as post, except that merge with params
	 * does not pass the context.
	 */
	public static RequestHandle merge(Context context, String url, AsyncHttpResponseHandler responseHandler) {
    	return getInstence(context, url).post(url, responseHandler);
    }
	@Deprecated
	public static RequestHandle merge(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).post(url, params, responseHandler);
    }
	public static RequestHandle merge(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		return getInstence(context, url).post(context, url, entity, "application/json", responseHandler);
    }

	public static RequestHandle delete(Context context, String url, AsyncHttpResponseHandler responseHandler) {
    	// DELETE carries no body and is tagged with the context.
    	return getInstence(context, url).delete(context, url, responseHandler);
    }

	/**
	 * 显示错误
	 *
	 * @param context
	 * @param statusCode
	 * @param responseBody
	 */
	public static void showErrorToast(Context context, int statusCode, byte[] responseBody){
		// Any exception from parsing or from showing a toast, such as a body that is not JSON,
		// falls to the catch, which shows the generic unexpected-error toast.
		try {
			if(responseBody != null){
				// Only the Message field of the JSON body is read. If it is null, the error is
				// reported as service unavailable whatever the status.
				String errorMsg = JSONUtil.getJSONValue(new JSONObject(new String(responseBody)), "Message");
				// 正常预参数处理
				if(errorMsg != null){
					// Example: 412 with body {"Message":"Phone taken"} shows "Phone taken", while
					// 400 shows the generic retry text even when a message is present.
					switch (statusCode) {
					case 401:
						// unAuthorized is an instance method because the dialog listener is an
						// instance field, so a new instance is created for the call.
						new AsyncHttpClientUtil().unAuthorized(context);
						break;
					case 502:
					case 503:
						Toast.makeText(context, R.string.service_not_available, Toast.LENGTH_SHORT).show();
						break;
					case 400:
						Toast.makeText(context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
						break;
					case HttpStatus.SC_REQUEST_TIMEOUT:
						Toast.makeText(context, R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
						break;
					// 306 and 505 produce no toast.
					case 306:
						break;
					case 403:
					case 412:
						Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						break;
					case 500:
						// 服务器错误提示
						Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						break;
					case 505:
						break;
					default:
						Toast.makeText(context, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
						break;
					}
				}else{
					Toast.makeText(context, R.string.service_not_available, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, R.string.network_anomaly, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// The inner try stops a failure of the fallback toast itself from propagating out of
			// this method.
			try {
				Toast.makeText(context, R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}


	/**
	 * 未授权 跳转至登录界面
	 *
	 * @param context
	 */
	public void unAuthorized(Context context){
		try {
			// The shared isShowing flag makes a call do nothing while a dialog is showing, so 401
			// responses that arrive together do not each clear state and open a dialog.
			if(!CommonActionDialog.isShowing){
				// cancelAllRequests(true) interrupts running requests of the clients for the two
				// server domains; getInstence creates either client if it does not exist yet.
				getInstence(context, Constants.IM_SERVER_DOMAIN).cancelAllRequests(true);
				getInstence(context, Constants.HEALTHIM_SERVER_DOMAIN).cancelAllRequests(true);
				SharedPreferences preference = context.getSharedPreferences("session_table", Context.MODE_PRIVATE);
				// commit writes synchronously, so the empty user id is stored before the dialog
				// appears.
				preference.edit().putString("user_id", "").commit();
				FZZSApplication.clearCookies();
				CommonActionDialog dialog = new CommonActionDialog(context);
				dialog.setOnSureActionExecuteDialogUpdateClickListener(onSureActionExecuteDialogUpdateClickListener);
				dialog.setCallbackArgs(context);
				// The dialog is shown before its content and title are set and its cancel button
				// is hidden. Confirming runs the listener above with this context.
				dialog.show();
				dialog.hideCancelButton();
				dialog.setContent(context.getResources().getString(R.string.session_out));
				dialog.setTitle(context.getResources().getString(R.string.hint));
				dialog.hideCancelButton();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
