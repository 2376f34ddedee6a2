/*
 * Stand-in for com.amap.api.location.AMapLocationClientOption (AMap location options), used because
 * the AMap SDK cannot be had from Maven Central. Keeps the values it is given.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Hight_Accuracy
	}

	private AMapLocationMode mLocationMode;
	private boolean mNeedAddress;
	private boolean mOnceLocation;
	private boolean mWifiActiveScan;
	private boolean mMockEnable;
	private long mInterval;

	public AMapLocationClientOption() {
	}

	public void setLocationMode(AMapLocationMode locationMode) {
		mLocationMode = locationMode;
	}

	public void setNeedAddress(boolean needAddress) {
		mNeedAddress = needAddress;
	}

	public void setOnceLocation(boolean onceLocation) {
		mOnceLocation = onceLocation;
	}

	public void setWifiActiveScan(boolean wifiActiveScan) {
		mWifiActiveScan = wifiActiveScan;
	}

	public void setMockEnable(boolean mockEnable) {
		mMockEnable = mockEnable;
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}
}
