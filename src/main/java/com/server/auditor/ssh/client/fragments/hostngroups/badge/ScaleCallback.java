/*
 * Callback interface that receives a single float scale value.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.badge;

public interface ScaleCallback {

    void setScale(float scale);

}
