/*
 * Holds the caller's list of pane fragments and serves them to the pager by position.
 */
package com.server.auditor.ssh.client.tags.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

import java.util.ArrayList;
import java.util.List;

/** The SFTP panes as pages, titled by what each pane shows. */
public class SftpPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    public SftpPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
        // The list is kept, not copied; notifyDataSetChanged makes the pager ask for its items
        // again.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /** Panes are made anew with each view of the screen, so each instance gets its own id. */
    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter names each fragment it keeps by this id, so a new pane in an old
        // position gets its own fragment instead of the previous one.
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every fragment in the list must be an SftpFileSystemFragment, or this cast fails.
        return ((SftpFileSystemFragment) fragments.get(position)).getTitle();
    }
}
