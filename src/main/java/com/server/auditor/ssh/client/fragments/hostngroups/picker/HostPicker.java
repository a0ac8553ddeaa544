/*
 * Turns a row into a host picker. A tap replaces the container with a host list, handing it the
 * current excluded hosts and a pick callback. A pick is reported to the listener first, and then
 * the list is popped off the back stack so the screen with the row returns.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.picker;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.fragments.hostngroups.HostsAndGroupsFragment;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/** A "pick a host" row: a tap lists the saved hosts but the excluded ones, a pick is reported. */
public class HostPicker {

    public interface OnHostPickedListener {
        void onHostPicked(Host host);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final OnHostPickedListener listener;
    /**
     * Starts empty, so a tap before any setExcludedHosts call excludes nothing. The list is kept
     * by reference, not copied.
     */
    private List<Host> excludedHosts = new ArrayList<>();

    public HostPicker(FragmentActivity activity, FragmentManager fragmentManager, int containerId,
                      OnHostPickedListener listener) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.listener = listener;
    }

    public void bindViews(ViewGroup root) {
        root.setOnClickListener(v -> {
            HostsAndGroupsFragment hostList = new HostsAndGroupsFragment();
            // The field is read at tap time, so a later setExcludedHosts call applies to the next
            // tap.
            hostList.setPicker(excludedHosts, host -> {
                listener.onHostPicked(host);
                fragmentManager.popBackStack();
            });
            // Added to the back stack so that Back, like a pick, returns to the screen that held
            // the row.
            fragmentManager.beginTransaction().replace(containerId, hostList).addToBackStack(null).commit();
        });
    }

    public void setExcludedHosts(List<Host> excludedHosts) {
        this.excludedHosts = excludedHosts;
    }
}
