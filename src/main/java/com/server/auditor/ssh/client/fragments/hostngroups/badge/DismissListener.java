/*
 * Callback with two dismiss notifications, one plain and one carrying a count.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.badge;

public interface DismissListener {

    void onDismiss();

    void onDismiss(int count);

}
