/*
 * Decides whether the pull-to-refresh gesture may start by asking the listed child views, looked
 * up by id, whether they can scroll up. With no ids listed, the default single-target check
 * applies.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A swipe-refresh layout that pulls only while none of its swipeable children can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Empty by default, so the default check applies until setSwipeableChildren is called.
     */
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    public boolean isRefreshInProgress() {
        return isRefreshing();
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren.length == 0) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildren) {
            // Ids that are not found, and children that are not shown, are skipped, so they never
            // block the pull.
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
