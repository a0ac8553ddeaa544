/*
 * Implemented by list pages; the container asks each page which directions and rows allow swipes.
 */
package com.server.auditor.ssh.client.ssh.terminal.lists;

/** Contract between a list page and its container: refresh requests and swipe support. */
public interface ListController {
    void onRefreshRequested();

    int getSwipeDirections();

    boolean isSwipeable(int position);

    void onSwipeCancelled();
}
