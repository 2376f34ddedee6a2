/*
 * A single callback fired when the tips view's acknowledge action is clicked.
 */
package com.alderen.mobile.android.fzzs.patient.view;

public interface ShowTipsViewInterface {
    void gotItClicked();
}
