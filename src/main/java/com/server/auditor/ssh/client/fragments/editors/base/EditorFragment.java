/*
 * Base for editor screens with a save action in the options menu. It requests an options menu in
 * onCreate, dims the save icon when isSaveDisabled is true, and calls saveChanges when save is
 * selected. It posts a BackgroundVisibilityEvent with false when the view is created and with true
 * when it is destroyed. initContent runs once the view is created.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.events.BackgroundVisibilityEvent;
import com.server.auditor.ssh.client.fragments.basebackground.ScrollBackgroundFragment;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public abstract class EditorFragment extends ScrollBackgroundFragment {

    public abstract void initContent();
    protected abstract void saveChanges();
    public abstract boolean isSaveDisabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor_menu, menu);
        updateSaveIcon(menu.findItem(R.id.save));

        ThemeUtils.tintMenuIcons(menu, false);
    }

    /**
     * isSaveDisabled is read only here, while the menu is being built; the icon's alpha comes from
     * the 50 or 100 integer resource.
     */
    private void updateSaveIcon(MenuItem item){
        if (isSaveDisabled()){
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));
        }else {
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BusProvider.getInstance().post(new BackgroundVisibilityEvent(false));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().post(new BackgroundVisibilityEvent(true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Selecting save calls saveChanges whatever isSaveDisabled returns; that flag only
            // sets the icon's alpha.
            case R.id.save:
                saveChanges();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initContent();
    }
}
