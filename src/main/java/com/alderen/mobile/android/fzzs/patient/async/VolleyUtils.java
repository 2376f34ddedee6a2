package com.alderen.mobile.android.fzzs.patient.async;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.fzzs.patient.R;

import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Volley 请求封装. Every request goes through SingleRequestQueue (same headers and session cookies
 * as the loopj requests) under the caller's tag, so SingleRequestQueue.getInstance().cancelAll(tag)
 * stops it. get parses the answer as the class asked for (String, JSONObject or JSONArray); a
 * JSONObject body answers with a JSONObject, a Map body (sent as a form) with a String.
 *
 * @param <T> the answer type
 */
public class VolleyUtils<T> {

	/**
	 * GET
	 *
	 * @param clazz String.class, JSONObject.class or JSONArray.class
	 */
	public void get(Class<T> clazz, String url, String tag, OnFinishedListener<T> listener) {
		addRequest(new FZZSRequest<T>(Request.Method.GET, url, clazz, null, null, listener), tag);
	}

	/**
	 * POST, JSON body; the answer is a JSONObject
	 */
	@SuppressWarnings("unchecked")
	public void post(String url, JSONObject body, String tag, OnFinishedListener<T> listener) {
		addRequest(new FZZSRequest<T>(Request.Method.POST, url, (Class<T>) JSONObject.class, body, null, listener), tag);
	}

	/**
	 * POST, form body; the answer is a String
	 */
	@SuppressWarnings("unchecked")
	public void post(String url, Map<String, String> params, String tag, OnFinishedListener<T> listener) {
		addRequest(new FZZSRequest<T>(Request.Method.POST, url, (Class<T>) String.class, null, params, listener), tag);
	}

	/**
	 * PUT, JSON body; the answer is a JSONObject
	 */
	@SuppressWarnings("unchecked")
	public void put(String url, JSONObject body, String tag, OnFinishedListener<T> listener) {
		addRequest(new FZZSRequest<T>(Request.Method.PUT, url, (Class<T>) JSONObject.class, body, null, listener), tag);
	}

	/**
	 * DELETE; the answer is a JSONObject
	 */
	@SuppressWarnings("unchecked")
	public void delete(String url, JSONObject body, String tag, OnFinishedListener<T> listener) {
		addRequest(new FZZSRequest<T>(Request.Method.DELETE, url, (Class<T>) JSONObject.class, body, null, listener), tag);
	}

	private void addRequest(Request<T> request, String tag) {
		request.setTag(tag);
		// loopj 同样的 30 秒超时; no retry, so a POST is never sent twice
		request.setRetryPolicy(new DefaultRetryPolicy(Constants.NETWORK_CONNECT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.setShouldCache(false);
		SingleRequestQueue.getInstance().add(request);
	}

	/**
	 * 错误处理: 401 is the session-out path of the loopj side (AsyncHttpClientUtil.unAuthorized);
	 * a timeout (or 408) goes to onTimeout, no connection / a network error to onNetworkError, any
	 * other error to onResponseOtherError. A null listener is replaced by the loopj side's toast.
	 */
	public static void processError(Context context, VolleyError error, OnRequestTimeoutListener onRequestTimeoutListener,
			OnNetworkErrorListener onNetworkErrorListener, OnRequestOtherErrorListener onRequestOtherErrorListener) {
		NetworkResponse response = error == null ? null : error.networkResponse;
		int statusCode = response == null ? 0 : response.statusCode;
		if (statusCode == 401) {
			new AsyncHttpClientUtil().unAuthorized(context);
		} else if (error instanceof TimeoutError || statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
			if (onRequestTimeoutListener != null) {
				onRequestTimeoutListener.onTimeout();
			} else {
				Toast.makeText(context, R.string.request_timeout_with_try, Toast.LENGTH_SHORT).show();
			}
		} else if (error instanceof NetworkError) {
			// NoConnectionError is a NetworkError too
			if (onNetworkErrorListener != null) {
				onNetworkErrorListener.onNetworkError();
			} else {
				Toast.makeText(context, R.string.network_anomaly, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (onRequestOtherErrorListener != null) {
				onRequestOtherErrorListener.onResponseOtherError();
			} else if (response != null) {
				AsyncHttpClientUtil.showErrorToast(context, statusCode, response.data);
			} else {
				Toast.makeText(context, R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Request with an optional JSON body or form parameters, parsed into the answer type.
	 */
	private static class FZZSRequest<T> extends Request<T> {
		private final Class<T> mClazz;
		private final JSONObject mBody;
		private final Map<String, String> mParams;
		private final OnFinishedListener<T> mListener;

		FZZSRequest(int method, String url, Class<T> clazz, JSONObject body, Map<String, String> params,
				final OnFinishedListener<T> listener) {
			super(method, url, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (listener != null) {
						listener.onFailed(error);
					}
				}
			});
			this.mClazz = clazz;
			this.mBody = body;
			this.mParams = params;
			this.mListener = listener;
		}

		@Override
		protected Map<String, String> getParams() {
			return mParams;
		}

		@Override
		public String getBodyContentType() {
			return mBody != null ? "application/json; charset=utf-8" : super.getBodyContentType();
		}

		@Override
		public byte[] getBody() throws com.android.volley.AuthFailureError {
			if (mBody != null) {
				try {
					return mBody.toString().getBytes("utf-8");
				} catch (Exception e) {
					return null;
				}
			}
			return super.getBody();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Response<T> parseNetworkResponse(NetworkResponse response) {
			try {
				String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
				Object result;
				if (mClazz == JSONObject.class) {
					result = text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
				} else if (mClazz == JSONArray.class) {
					result = text.trim().length() == 0 ? new JSONArray() : new JSONArray(text);
				} else {
					result = text;
				}
				return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(T response) {
			if (mListener != null) {
				mListener.onSuccess(response);
			}
		}
	}

	public interface OnFinishedListener<T> {
		void onSuccess(T response);

		void onFailed(VolleyError error);
	}

	public interface OnNetworkErrorListener {
		void onNetworkError();
	}

	public interface OnRequestOtherErrorListener {
		void onResponseOtherError();
	}

	public interface OnRequestTimeoutListener {
		void onTimeout();
	}
}
