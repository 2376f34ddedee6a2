package com.alderen.mobile.android.lib.imageloader;

import android.content.Context;

import com.alderen.mobile.android.lib.abstr.BaseApplication;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader with connect/read timeouts in milliseconds. Every HTTP connection it opens is
 * handed to the application's loadImageConfig first, so the app can add cookies or headers.
 */
public class BaseImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

	public BaseImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection conn = super.createConnection(url, extra);
		Context app = context.getApplicationContext();
		if (app instanceof BaseApplication) {
			((BaseApplication) app).loadImageConfig(conn);
		}
		return conn;
	}
}
