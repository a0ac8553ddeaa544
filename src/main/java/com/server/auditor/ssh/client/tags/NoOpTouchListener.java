/*
 * Touch listener that never consumes events, leaving every touch to the view's own handling.
 */
package com.server.auditor.ssh.client.tags;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
