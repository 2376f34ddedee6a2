package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;

/**
 * 普通界面的基类: the screens only use what Activity offers (each one joins the application's
 * activity pool itself where it needs to).
 */
public class BaseActivity extends Activity {
}
