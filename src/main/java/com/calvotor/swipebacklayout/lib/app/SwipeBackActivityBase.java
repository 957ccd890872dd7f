package com.calvotor.swipebacklayout.lib.app;

import com.calvotor.swipebacklayout.lib.SwipeBackLayout;

/**
 * If a Activity implements this interface, the Activity support swipe back.
 */
public interface SwipeBackActivityBase {
    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    SwipeBackLayout getSwipeBackLayout();

    /**
     * Enables or disables the swipe-back gesture on this activity's SwipeBackLayout.
     */
    void setSwipeBackEnable(boolean enable);

    /**
     * Scroll out contentView and finish the activity
     */
    void scrollToFinishActivity();
}
