/*
 * Every caller gets EventBus.getDefault(), so posts and subscriptions across the app share one
 * bus.
 */
package com.server.auditor.ssh.client.utils;

import org.greenrobot.eventbus.EventBus;

/** The app's one event bus. */
public final class BusProvider {

    private BusProvider() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
