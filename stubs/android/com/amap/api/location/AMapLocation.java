/*
 * Stand-in for com.amap.api.location.AMapLocation (AMap location fix), used because the AMap SDK
 * cannot be had from Maven Central. The stand-in client never produces one.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String mCity;
	private String mCityCode;
	private int mErrorCode;
	private String mErrorInfo;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return mCity;
	}

	public String getCityCode() {
		return mCityCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorInfo() {
		return mErrorInfo;
	}
}
