/*
 * Stand-in for com.amap.api.location.AMapLocationListener (AMap location), used because the AMap
 * SDK cannot be had from Maven Central.
 */
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
