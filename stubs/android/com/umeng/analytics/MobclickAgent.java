/*
 * Stand-in for com.umeng.analytics.MobclickAgent (Umeng analytics), used because the Umeng SDK
 * cannot be had from Maven Central. No analytics are collected: the calls do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
