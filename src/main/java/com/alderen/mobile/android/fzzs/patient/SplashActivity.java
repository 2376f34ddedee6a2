/*
 * Splash screen that waits briefly and then routes the user: a first launch goes to the welcome
 * guide, a missing stored user goes to login, and a stored user is auto-logged in after JPush is
 * initialized. The first-launch flag comes from original_table; the user id and database versions
 * come from session_table. onResume and onPause forward lifecycle events to JPush and Umeng
 * analytics.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity {
	
	private SharedPreferences preferences;
	boolean isFirstOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.splash_layout);
		
		SharedPreferences originalPreferences = this.getSharedPreferences("original_table", Context.MODE_PRIVATE);
		// Defaults to true, so a device with no stored flag counts as a first launch; this screen
		// only reads the flag.
		this.isFirstOpen = originalPreferences.getBoolean("fzzsp_open_first_time", true);
		
		this.preferences = this.getSharedPreferences("session_table", Context.MODE_PRIVATE);
		// Created on the main thread in onCreate, so the delayed message is handled there and may
		// start activities.
		Handler mMainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (isFirstOpen) {
					Intent intent = new Intent(SplashActivity.this, WelcomeGuideActivity.class);
					startActivity(intent);
					SplashActivity.this.finish();
				} else {
					String userId = preferences.getString("user_id", "");
					// A blank or whitespace-only user_id counts as no user.
					if (userId.trim().length() == 0) {
						login();
					} else {
						JPushInterface.setDebugMode(true); 							        //设置开启日志,发布时请关闭日志
						JPushInterface.init(getApplicationContext());     				//初始化 JPush
						autoLogin();
					}
				}
			}
		};
		// A first launch waits 2000 ms and other launches 3000 ms; the message content is never
		// read.
		mMainHandler.sendEmptyMessageDelayed(0,this.isFirstOpen? 2000:3000);
	}

	private void login() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, LoginActivity.class);
		this.startActivity(intent);
		this.finish();
	}

	private void autoLogin() {
		try {
			// An empty account store or outdated database versions send the user to login, and the
			// catch below does the same for any exception.
			if (FZZSPApplication.getInstance().getAccountsRealm().isEmpty() || isNeedLogin()) {
				login();
				return;
			}
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			SplashActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);  
			SplashActivity.this.finish();
		} catch (Exception e) {
			login();
		}
	}

	/**
	 * is need login
	 */
	private boolean isNeedLogin() {
		boolean isNeedLogin = false;
		try {
			int accountDataBaseVersion = this.preferences.getInt("account_database_version_key", 0);
			int systemDataBaseVersion = this.preferences.getInt("system_database_version_key", 0);
			// Missing keys read as 0, so a fresh install needs login; stored versions 3 and 4 also
			// need it because 4 is below 5, while 3 and 5 pass.
			if (3 > accountDataBaseVersion || 5 > systemDataBaseVersion) {
				isNeedLogin = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isNeedLogin;
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}
}
