package com.alderen.mobile.android.lib.abstr;

import android.app.Application;

import java.net.HttpURLConnection;

/**
 * Base of the app's Application. The library calls back into it through the two hooks below:
 * the image loader's downloader hands every connection it opens to loadImageConfig (to add
 * cookies or headers before the request is sent), and toOtherActivity lets library code ask the
 * app to navigate without knowing its screens.
 */
public abstract class BaseApplication extends Application {

	/**
	 * Called by the image downloader for each HTTP connection, before it connects.
	 */
	public abstract void loadImageConfig(HttpURLConnection connection);

	/**
	 * Navigation request from library code; the object says where to go.
	 */
	public abstract void toOtherActivity(Object object);
}
