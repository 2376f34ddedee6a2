/*
 * Keeps one lazily created Volley queue for the whole app. Its HurlStack subclass works in three
 * steps for each request. It first adds the app headers and the matching cookies from the store
 * FZZSApplication picks for the URL. It then sends the request and remembers that thread's
 * HttpURLConnection. Last, it parses every Set-Cookie header of the answer back into the same
 * store.
 */
package com.alderen.mobile.android.fzzs.patient.async;

import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;

import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;

/**
 * 全局唯一的 Volley 请求队列. Its requests go out like the loopj ones (AsyncHttpClientUtil): with
 * the same headers and the session cookies of the store FZZSApplication picks for the URL, and
 * every Set-Cookie of an answer is kept in that store.
 */
public class SingleRequestQueue {
	private static RequestQueue mRequestQueue;

	/**
	 * Synchronized so that concurrent first calls create only one queue; it is built from the
	 * application context so no activity is held.
	 */
	public static synchronized RequestQueue getInstance() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(FZZSPApplication.getInstance().getApplicationContext(), new SessionHurlStack());
		}
		return mRequestQueue;
	}

	/**
	 * HttpURLConnection stack that adds the app's headers and cookies. The connection of each
	 * request is kept per thread (every network dispatcher runs one request at a time) so that all
	 * its Set-Cookie headers can be read, not only the first one Volley passes on.
	 */
	private static class SessionHurlStack extends HurlStack {
		/**
		 * A single BrowserCompatSpec is used to match outgoing cookies, format them into a header
		 * and parse incoming ones.
		 */
		private final CookieSpec mCookieSpec = new BrowserCompatSpec();
		private final ThreadLocal<HttpURLConnection> mConnection = new ThreadLocal<HttpURLConnection>();

		@Override
		protected HttpURLConnection createConnection(URL url) throws IOException {
			HttpURLConnection connection = super.createConnection(url);
			mConnection.set(connection);
			return connection;
		}

		@Override
		public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
				throws IOException, AuthFailureError {
			Context context = FZZSPApplication.getInstance().getApplicationContext();
			URL url = new URL(request.getUrl());
			CookieOrigin origin = new CookieOrigin(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(),
					url.getPath().length() == 0 ? "/" : url.getPath(), "https".equalsIgnoreCase(url.getProtocol()));
			CookieStore cookieStore = FZZSApplication.getCookieStoreInstence(context, request.getUrl());

			// Volley's headers are copied first, then the app headers overwrite any with the same
			// name, and the cookie header is put last.
			Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
			headers.putAll(getAppHeaders(context));
			List<Cookie> cookies = new ArrayList<Cookie>();
			Date now = new Date();
			for (Cookie cookie : cookieStore.getCookies()) {
				// Expired cookies and cookies whose domain, path or secure flag do not fit this
				// URL are left out; if none remain, no cookie header is sent.
				if (!cookie.isExpired(now) && mCookieSpec.match(cookie, origin)) {
					cookies.add(cookie);
				}
			}
			if (!cookies.isEmpty()) {
				for (Header header : mCookieSpec.formatCookies(cookies)) {
					headers.put(header.getName(), header.getValue());
				}
			}

			try {
				HttpResponse response = super.performRequest(request, headers);
				// Runs only when the stack returns a response; if it throws, no cookies are
				// stored.
				storeCookies(mConnection.get(), origin, cookieStore);
				return response;
			} finally {
				// The reference is cleared in every case so that a later request on this thread
				// cannot read this request's connection.
				mConnection.remove();
			}
		}

		private void storeCookies(HttpURLConnection connection, CookieOrigin origin, CookieStore cookieStore) {
			if (connection == null) {
				return;
			}
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				// The status line appears under a null key in getHeaderFields, so null keys are
				// skipped.
				if (field.getKey() == null || !"Set-Cookie".equalsIgnoreCase(field.getKey())) {
					continue;
				}
				for (String value : field.getValue()) {
					try {
						// Each Set-Cookie value is parsed and validated on its own, so one that
						// fails is logged and the rest are still stored.
						for (Cookie cookie : mCookieSpec.parse(new BasicHeader("Set-Cookie", value), origin)) {
							mCookieSpec.validate(cookie, origin);
							cookieStore.addCookie(cookie);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * The headers AsyncHttpClientUtil.getInstence sets on every loopj request.
		 */
		private Map<String, String> getAppHeaders(Context context) {
			Map<String, String> headers = new HashMap<String, String>();
			FZZSApplication application = (FZZSApplication) context.getApplicationContext();
			// These names and values must stay in line with the ones AsyncHttpClientUtil sets, so
			// both clients look alike to the server.
			headers.put("DeviceType", "1");
			headers.put("DeviceModel", Build.MODEL);
			headers.put("Accept-Language", "zh-cn,zh");
			headers.put("Longitude", String.valueOf(application.getLongitude()));
			headers.put("Latitude", String.valueOf(application.getLatitude()));
			headers.put("AppRole", context.getString(R.string.app_role));
			try {
				headers.put("DeviceToken", Build.SERIAL);
			} catch (Exception e) {
				headers.put("DeviceToken", JPushInterface.getUdid(context));
			}
			try {
				// The versionCode is sent, and "-1" is sent when the package info cannot be read.
				headers.put("AppVersion", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
			} catch (Exception e) {
				headers.put("AppVersion", "-1");
			}
			return headers;
		}
	}
}
