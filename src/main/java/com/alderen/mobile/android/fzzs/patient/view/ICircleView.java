/*
 * View contract for a circle list: refresh animation, loading and updating items, and ending the
 * refresh UI.
 */
package com.alderen.mobile.android.fzzs.patient.view;

public interface ICircleView {

    void startRefreshAnim();

    void loadItems();

    void updateItems();

    void stopRefreshUI();

    void setCreateRefresh(boolean isPullFoot);

}
