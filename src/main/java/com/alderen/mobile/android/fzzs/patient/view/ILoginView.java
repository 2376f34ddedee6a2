/*
 * Login screen contract: progress display, a success notification and access to SharedPreferences.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import android.content.SharedPreferences;

public interface ILoginView {

    void dismissProgress();

    void showProgress();

    void loginSuccess();

    SharedPreferences getSharedPreferences();
}
