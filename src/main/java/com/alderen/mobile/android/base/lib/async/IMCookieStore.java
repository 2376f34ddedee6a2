package com.alderen.mobile.android.base.lib.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.SerializableCookie;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent cookie store of the IM host, kept apart from the business host's store (loopj's
 * PersistentCookieStore): both hosts share one address, and cookies do not tell ports apart, so
 * each session needs its own store. Cookies live in memory and in the shared preferences file
 * IMCookiePrefsFile, so the IM session survives a restart. Expired cookies are dropped on load.
 */
public class IMCookieStore implements CookieStore {
	private static final String LOG_TAG = "IMCookieStore";
	private static final String COOKIE_PREFS = "IMCookiePrefsFile";
	private static final String COOKIE_NAME_STORE = "names";
	private static final String COOKIE_NAME_PREFIX = "cookie_";

	private final ConcurrentHashMap<String, Cookie> cookies;
	private final SharedPreferences cookiePrefs;

	public IMCookieStore(Context context) {
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		cookies = new ConcurrentHashMap<String, Cookie>();

		// 读取保存的cookie
		String storedCookieNames = cookiePrefs.getString(COOKIE_NAME_STORE, null);
		if (storedCookieNames != null) {
			for (String name : TextUtils.split(storedCookieNames, ",")) {
				String encodedCookie = cookiePrefs.getString(COOKIE_NAME_PREFIX + name, null);
				if (encodedCookie != null) {
					Cookie decodedCookie = decodeCookie(encodedCookie);
					if (decodedCookie != null) {
						cookies.put(name, decodedCookie);
					}
				}
			}
			clearExpired(new Date());
		}
	}

	@Override
	public void addCookie(Cookie cookie) {
		String name = cookie.getName() + cookie.getDomain();

		SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
		// An expired cookie removes the stored one of the same name and domain
		if (!cookie.isExpired(new Date())) {
			cookies.put(name, cookie);
			prefsWriter.putString(COOKIE_NAME_PREFIX + name, encodeCookie(new SerializableCookie(cookie)));
		} else {
			cookies.remove(name);
			prefsWriter.remove(COOKIE_NAME_PREFIX + name);
		}
		prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
		prefsWriter.commit();
	}

	@Override
	public List<Cookie> getCookies() {
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean clearedAny = false;
		SharedPreferences.Editor prefsWriter = cookiePrefs.edit();

		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				it.remove();
				prefsWriter.remove(COOKIE_NAME_PREFIX + entry.getKey());
				clearedAny = true;
			}
		}

		if (clearedAny) {
			prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
		}
		prefsWriter.commit();
		return clearedAny;
	}

	@Override
	public void clear() {
		SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
		for (String name : cookies.keySet()) {
			prefsWriter.remove(COOKIE_NAME_PREFIX + name);
		}
		prefsWriter.remove(COOKIE_NAME_STORE);
		prefsWriter.commit();
		cookies.clear();
	}

	private String encodeCookie(SerializableCookie cookie) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ObjectOutputStream outputStream = new ObjectOutputStream(os);
			outputStream.writeObject(cookie);
		} catch (Exception e) {
			Log.d(LOG_TAG, "IOException in encodeCookie", e);
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : os.toByteArray()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private Cookie decodeCookie(String cookieString) {
		int len = cookieString.length();
		byte[] bytes = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			bytes[i / 2] = (byte) Integer.parseInt(cookieString.substring(i, i + 2), 16);
		}
		try {
			ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return ((SerializableCookie) objectInputStream.readObject()).getCookie();
		} catch (Exception e) {
			Log.d(LOG_TAG, "Exception in decodeCookie", e);
			return null;
		}
	}
}
