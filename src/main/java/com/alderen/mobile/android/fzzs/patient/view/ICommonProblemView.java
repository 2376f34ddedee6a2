/*
 * View contract for loading, updating and ending the refresh of a common-problem list.
 */
package com.alderen.mobile.android.fzzs.patient.view;

public interface ICommonProblemView {

    void loadItems();

    void updateItems();

    void stopRefreshUI();
}
