/*
 * Callback with two show notifications, one plain and one carrying a count.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.badge;

public interface ShowListener {

    void onShow();

    void onShow(int count);

}
