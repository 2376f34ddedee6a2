/*
 * Static wrappers around loopj's AsyncHttpClient that keep one shared client per cookie store,
 * chosen from the context and request URL. Each wrapper calls getInstence to find or create that
 * client and reset its headers and settings, then sends the request. "update" is sent as PUT and
 * "merge" as POST, and overloads that take an HttpEntity send it as "application/json".
 * showErrorToast turns a failed response's status and JSON "Message" into a toast. A 401 goes to
 * unAuthorized, which cancels requests on two server domains, blanks the stored user id, clears
 * cookies and shows a dialog whose confirm button opens the login screen.
 */
package com.alderen.mobile.android.base.lib.async;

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
import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.lib.util.JSONUtil;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * AsyncHttpClientUtil
 * 封装loopj的AsyncHttpClient的常用方法
 * 带HttpEntity参数的post、put、update、merge请求以JSON格式发送
 */
public class AsyncHttpClientUtil {

	/**
	 * Confirm handler for the session-timeout dialog built in unAuthorized. That method passes its
	 * Context through setCallbackArgs, so args arrives here as that Context.
	 */
	private CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener = new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
		@Override
		public void onClick(Object args) {
			// If args is not a Context, or its application context is not an FZZSApplication,
			// these casts throw ClassCastException.
			FZZSApplication app = (FZZSApplication) ((Context) args).getApplicationContext();
			app.toLoginActivity((Context) args);
		}
	};

	/** One client per cookie store, so that cancelAllRequests reaches the requests it has sent. */
	private static final Map<CookieStore, AsyncHttpClient> clients = new HashMap<CookieStore, AsyncHttpClient>();

	/**
	 * Every call sets the headers of its cookie store's client afresh. synchronized only serialises
	 * this setup. The application context must be an FZZSApplication or the casts throw
	 * ClassCastException.
	 */
	public static synchronized AsyncHttpClient getInstence(Context ctx, String requesturl) {
		// The map key is the store returned here, so URLs that resolve to an equal CookieStore
		// share one client and its headers. The map is only read or written inside this
		// synchronized method.
		CookieStore cookieStore = FZZSApplication.getCookieStoreInstence(ctx, requesturl);
		AsyncHttpClient client = clients.get(cookieStore);
		if (client == null) {
			client = new AsyncHttpClient();
			clients.put(cookieStore, client);
		}

		// 请求头的信息
		client.addHeader("DeviceType", "1");
		// The client is shared, so header values set here apply to every later request on it until
		// the next getInstence call sets them again.
		client.addHeader("DeviceModel", Build.MODEL);
		client.addHeader("Accept-Language", "zh-cn,zh");
		// Location is read from the application on each call, so the headers carry the coordinates
		// held at setup time, not at send time.
		client.addHeader("Longitude", String.valueOf(((FZZSApplication) ctx.getApplicationContext()).getLongitude()));
		client.addHeader("Latitude", String.valueOf(((FZZSApplication) ctx.getApplicationContext()).getLatitude()));

		client.addHeader("AppRole", ctx.getString(R.string.app_role));
		// If reading the serial throws, the push SDK's UDID is sent as the device token instead.
		try {
			client.addHeader("DeviceToken", Build.SERIAL);
		} catch (Exception e) {
			client.addHeader("DeviceToken", JPushInterface.getUdid(ctx));
		}
		// versionCode is looked up for this package. Any failure, such as the package not being
		// found, sends "-1" instead.
		try {
			// 获取版本号（内部识别号）
			client.addHeader("AppVersion", String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode));
		} catch (Exception e) {
			// 获取不到版本号时，返回-1
			client.addHeader("AppVersion", "-1");
		}
		// 30000 ms, which is a 30 second timeout.
		client.setTimeout(30000);// 设置默认的请求超时时间
		// The three flags enable redirects, relative redirects and circular redirects.
		client.setEnableRedirects(true, true, true);// 设置默认是否启动重定向
		client.setURLEncodingEnabled(true);

		// 为不同的主机添加cookies,保持会话在同一主机上
		client.setCookieStore(FZZSApplication.getCookieStoreInstence(ctx, requesturl));

		return client;
	}

	/**
	 * get请求
	 * *
	 */
	public static RequestHandle get(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
		// Only this GET overload passes ctx on to the client as the request's context. The other
		// GET overloads send the URL and parameters without it.
		return AsyncHttpClientUtil.getInstence(ctx, url).get(ctx, url, responseHandler);
	}

	/**
	 * get请求
	 * *
	 */
	public static RequestHandle get(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// For GET, the RequestParams are encoded into the query string.
		return AsyncHttpClientUtil.getInstence(ctx, url).get(url, params, responseHandler);
	}

	/**
	 * get请求
	 * 返回值处理为JsonObject或者JsonArray
	 * *
	 */
	public static RequestHandle get(Context ctx, String url, JsonHttpResponseHandler responseHandler) {
		return AsyncHttpClientUtil.getInstence(ctx, url).get(url, responseHandler);
	}

	/**
	 * get请求
	 * 返回值处理为JsonObject或者JsonArray
	 * *
	 */
	public static RequestHandle get(Context ctx, String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
		return AsyncHttpClientUtil.getInstence(ctx, url).get(url, params, responseHandler);
	}

	public static RequestHandle get(Context ctx, String url, BinaryHttpResponseHandler responseHandler) {
		return AsyncHttpClientUtil.getInstence(ctx, url).get(url, responseHandler);
	}

	/**
	 * post请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle post(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
		// POST with no body.
		return AsyncHttpClientUtil.getInstence(ctx, url).post(url, responseHandler);
	}

	/**
	 * Deprecated form-parameter POST; the params go as the request body with ctx attached.
	 */
	@Deprecated
	/**
	 * post请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param params          - RequestParams
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle post(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return AsyncHttpClientUtil.getInstence(ctx, url).post(ctx, url, params, responseHandler);
	}

	/**
	 * post请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param entity          - HttpEntity
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle post(Context ctx, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		// The entity is labelled "application/json", so the caller must build it from JSON text.
		return AsyncHttpClientUtil.getInstence(ctx, url).post(ctx, url, entity, "application/json", responseHandler);
	}

	/**
	 * put请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle put(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
		// PUT with no body.
		return AsyncHttpClientUtil.getInstence(ctx, url).put(url, responseHandler);
	}

	/**
	 * put请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param entity          - HttpEntity
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle put(Context ctx, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		// PUT with a JSON entity, labelled the same way as the entity POST.
		return AsyncHttpClientUtil.getInstence(ctx, url).put(ctx, url, entity, "application/json", responseHandler);
	}

	@Deprecated
	/**
	 * put请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param params          - RequestParams
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle put(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return AsyncHttpClientUtil.getInstence(ctx, url).put(ctx, url, params, responseHandler);
	}

	/**
	 * update请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle update(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
		// An "update" is sent as a plain PUT with no body.
		return AsyncHttpClientUtil.getInstence(ctx, url).put(url, responseHandler);
	}

	@Deprecated
	/**
	 * update请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param params          - RequestParams
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle update(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// Deprecated "update" with form params, sent as PUT without passing ctx to the client.
		return AsyncHttpClientUtil.getInstence(ctx, url).put(url, params, responseHandler);
	}

	/**
	 * update请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param entity          - HttpEntity
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle update(Context ctx, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		// An "update" with an entity is the same call as the entity PUT.
		return AsyncHttpClientUtil.getInstence(ctx, url).put(ctx, url, entity, "application/json", responseHandler);
	}

	/**
	 * merge请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle merge(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
		// A "merge" is sent as a plain POST with no body.
		return AsyncHttpClientUtil.getInstence(ctx, url).post(url, responseHandler);
	}

	@Deprecated
	/**
	 * merge请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param params          - RequestParams
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle merge(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// Deprecated "merge" with form params, sent as POST without ctx.
		return AsyncHttpClientUtil.getInstence(ctx, url).post(url, params, responseHandler);
	}

	/**
	 * merge请求
	 *
	 * @param ctx             - Context
	 * @param url             - String
	 * @param entity          - HttpEntity
	 * @param responseHandler - AsyncHttpResponseHandler
	 * @return RequestHandle
	 */
	public static RequestHandle merge(Context ctx, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		// A "merge" with an entity is the same call as the entity POST.
		return AsyncHttpClientUtil.getInstence(ctx, url).post(ctx, url, entity, "application/json", responseHandler);
	}

	public static RequestHandle delete(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
		// DELETE with no body; ctx is passed through to the client.
		return getInstence(ctx, url).delete(ctx, url, responseHandler);
	}

	/**
	 * A null body means no response reached the app and shows network_anomaly. Otherwise the body
	 * is parsed as a JSON object and its "Message" is read. If Message is null,
	 * service_not_available is shown whatever the status. Any parse or lookup failure shows
	 * unexpected_errors.
	 */
	public static void showErrorToast(Context ctx, int statusCode, byte[] responseBody) {
		try {
			if (responseBody != null) {
				try {
					JSONObject jsontmp = new JSONObject(new String(responseBody));
					String errorMsg = JSONUtil.getJSONValue(jsontmp, "Message");
					if (errorMsg != null) {
						// Statuses 306 and 505 show nothing. 403, 412 and 500 show the server's
						// message, so 500 with {"Message":"x"} toasts "x". 400 and unlisted codes
						// show the generic retry text. 502 and 503 show service_not_available.
						switch (statusCode) {
							case 306:
								break;
							case 400:
								Toast.makeText(ctx, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
								break;
							case 401:
								// unAuthorized is an instance method because it uses the instance
								// listener, so a throwaway instance is created here.
								new AsyncHttpClientUtil().unAuthorized(ctx);
								break;
							case 403:
								Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
								break;
							case HttpStatus.SC_REQUEST_TIMEOUT:
								Toast.makeText(ctx, R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
								break;
							case 412:
								Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
								break;
							case 500:
								Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
								break;
							case 502:
								Toast.makeText(ctx, R.string.service_not_available, Toast.LENGTH_SHORT).show();
								break;
							case 503:
								Toast.makeText(ctx, R.string.service_not_available, Toast.LENGTH_SHORT).show();
								break;
							case 505:
								break;
							default:
								Toast.makeText(ctx, R.string.operation_failed_with_try, Toast.LENGTH_SHORT).show();
								break;
						}
					} else {
						Toast.makeText(ctx, R.string.service_not_available, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ctx, R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					Toast.makeText(ctx, R.string.network_anomaly, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(ctx, R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e1) {
			// Failures in showing the toast itself are only logged.
			e1.printStackTrace();
		}
	}

	/**
	 * 当出现“用户会话超时/未登录”时，清空用户session并跳转到登录页
	 *
	 * @param ctx - Context
	 */
	public void unAuthorized(Context ctx) {
		try {
			// The dialog's static isShowing flag stops a second session-out dialog when several
			// requests fail with 401. If it is true, nothing here runs.
			if (CommonActionDialog.isShowing == false) {
				// getInstence also resets each client's headers. cancelAllRequests(true)
				// interrupts in-flight requests, but only on the clients for these two domains'
				// cookie stores.
				getInstence(ctx, Constants.IM_SERVER_DOMAIN).cancelAllRequests(true);
				getInstence(ctx, Constants.HEALTHIM_SERVER_DOMAIN).cancelAllRequests(true);
				SharedPreferences preference = ctx.getSharedPreferences("session_table", Context.MODE_PRIVATE);
				// The user id is set to an empty string, not removed, and commit writes it
				// synchronously before the dialog appears.
				preference.edit().putString("user_id", "").commit();
				FZZSApplication.clearCookies();
				CommonActionDialog cad = new CommonActionDialog(ctx);
				cad.setOnSureActionExecuteDialogUpdateClickListener(onSureActionExecuteDialogUpdateClickListener);
				// ctx becomes the listener's args, which is why the listener casts it back to a
				// Context.
				cad.setCallbackArgs(ctx);
				cad.show();
				cad.hideCancelButton();
				cad.setContent(ctx.getResources().getString(R.string.session_out));
				cad.setTitle(ctx.getResources().getString(R.string.hint));
				cad.hideCancelButton();
			}

		} catch (Exception e) {
			// Any failure, such as a context that cannot host a dialog, is only logged.
			e.printStackTrace();
		}
	}
}
