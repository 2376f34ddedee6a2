package com.alderen.mobile.android.base.lib.listener;

/**
 * Receives item move and dismiss events from an item touch helper.
 */
public interface ItemTouchHelperAdaper {

    /**
     * On item move.
     * 
     * @param fromPosition
     *            the from position
     * @param toPosition
     *            the to position
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * On item dismiss.
     * 
     * @param position
     *            the position
     */
    void onItemDismiss(int position);
}
