/*
 * Keeps this screen's identity list in step with newly created identities and offers a button to
 * create one. It registers on the event bus in onCreate and unregisters in onDestroy, and between
 * them each posted IdentityWrapper reloads all identities from the identity database adapter.
 * setupActions clears and hides the floating menu, then shows the activity's floating button and
 * makes it open CreateIdentityFragment in the content frame on the back stack.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.fragments.identity.CreateIdentityFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityWrapper;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class IdentityManagerFragment extends KeysManagerFragment {

    protected void collapseFabMenu() {
        if (fabMenu != null && !fabMenu.isOpened()) {
            fabMenu.hideMenuButton(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onSshIdentityCreated(IdentityWrapper item) {
        // The whole list is rebuilt from the database rather than adding the posted item.
        List<Object> items = new ArrayList<>();
        items.addAll(SAFactory.getInstance().getIdentityDBAdapter()
                .getItemsForBaseAdapter());
        setItems(items);
    }

    @Override
    protected void setupActions() {
        super.setupActions();
        // Hides the menu button only while the menu is closed.
        collapseFabMenu();
        initFloatingActionMenu();
        // getNewItemButton also shows the button; it is null when the activity has none.
        final FloatingActionButton newIdentityButton = getNewItemButton();
        if (newIdentityButton != null) {
            newIdentityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, new CreateIdentityFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.select_identity;
    }
}
