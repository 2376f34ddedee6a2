/*
 * Stand-in for com.amap.api.location.AMapLocationClient (AMap location, a device service), used
 * because the AMap SDK cannot be had from Maven Central. There is no location device here: the
 * client starts and stops, but never gets a fix, so the listener is never called.
 */
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
	private AMapLocationListener mListener;
	private AMapLocationClientOption mOption;
	private boolean mStarted;

	public AMapLocationClient(Context context) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		mOption = option;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void startAssistantLocation() {
	}

	public void startLocation() {
		mStarted = true;
	}

	public void stopLocation() {
		mStarted = false;
	}
}
