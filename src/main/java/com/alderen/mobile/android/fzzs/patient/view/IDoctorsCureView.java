/*
 * View contract for loading, updating and ending the refresh of a doctors list.
 */
package com.alderen.mobile.android.fzzs.patient.view;

public interface IDoctorsCureView {

    void loadItems();

    void updateItems();

    void stopRefreshUI();
}
