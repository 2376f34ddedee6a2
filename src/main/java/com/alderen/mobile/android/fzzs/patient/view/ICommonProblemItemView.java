/*
 * Operations an item presenter calls on the common-problem list: refresh an entry, move it next to
 * another entry or to the top, remove it, show or hide progress, and look up the entries above and
 * below.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;

public interface ICommonProblemItemView {

    void refreshItem(CommonProblemEntity entity);

    void moveItem(CommonProblemEntity self, CommonProblemEntity targetEntity);

    void moveToTop(CommonProblemEntity self);

    void removeItem(CommonProblemEntity selectedEntity);

    void dismissProgress();

    void showProgress();

    CommonProblemEntity getAboveItem(CommonProblemEntity entity);

    CommonProblemEntity getBelowItem(CommonProblemEntity entity);
}
