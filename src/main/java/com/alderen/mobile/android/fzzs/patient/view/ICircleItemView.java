/*
 * Callbacks a circle item presenter uses on its screen: refresh or remove one entry, redraw
 * everything, and open or close an account-picker dialog and a text-input dialog, each of which is
 * handed the presenter.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import com.alderen.mobile.android.fzzs.patient.entity.CircleEntity;
import com.alderen.mobile.android.fzzs.patient.presenter.CircleItemPresenter;

public interface ICircleItemView {

    void refreshItem(CircleEntity entity);

    void refreshAll();

    void removeItem(CircleEntity entity);

    void showAccountsDialog(CircleItemPresenter circleItemPresenter, String[] names, String[] ids, String title, String hint);

    void dismissAccountsDialog();

    void showInputDialog(CircleItemPresenter circleItemPresenter, String title, String hint, String type);

    void dismissInputDialog();
}
