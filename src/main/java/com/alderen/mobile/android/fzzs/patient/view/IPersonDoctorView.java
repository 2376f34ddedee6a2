/*
 * Contract for a doctor screen that gets progress calls and its loaded data as a raw string.
 */
package com.alderen.mobile.android.fzzs.patient.view;

public interface IPersonDoctorView {

    void dismissProgress();

    void showProgress();

    void requestDataSuccess(String strDatas);

}
