/*
 * Immutable message holding a single visibility flag set at construction.
 */
package com.server.auditor.ssh.client.events;

/** Asks the activity to hide (false) or show again (true) its shared background. */
public class BackgroundVisibilityEvent {

    public final boolean visible;

    public BackgroundVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
