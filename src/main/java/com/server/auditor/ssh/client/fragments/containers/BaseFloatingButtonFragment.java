/*
 * Shared setup for fragments that drive the activity-wide floating action button and floating
 * action menu. Each time a view is created, initFloatingButtons finds both controls in the
 * activity, clears old menu entries and hides them. Subclasses then add their own entries through
 * addMenuButton and show the button with resetFab. Each menu entry runs its action and then closes
 * the menu.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;

public abstract class BaseFloatingButtonFragment extends Fragment {

    protected FloatingActionButton fab;
    protected FloatingActionMenu fabMenu;

    // Loads the icon scaled down to 80% of its size
    private Drawable loadScaledIcon(int iconResourceId) {
        Drawable menuIcon = getResources().getDrawable(iconResourceId);
        if (menuIcon != null) {
            // The cast needs a BitmapDrawable resource. Sizes are truncated, so a 48x30 icon
            // becomes 38x24.
            Bitmap origin = ((BitmapDrawable) menuIcon).getBitmap();
            menuIcon = new BitmapDrawable(
                    getResources(),
                    Bitmap.createScaledBitmap(
                            origin,
                            (int) (menuIcon.getIntrinsicWidth() * 0.8),
                            (int) (menuIcon.getIntrinsicHeight() * 0.8),
                            true)
            );
        }

        return menuIcon;
    }

    protected void addMenuButton(int menuButtonTitle, int iconId,
                                 final MenuButtonAction action) {
        // Does nothing when the fragment is detached from its activity, and the button is added
        // only if the menu was found.
        if (getActivity() != null) {
            FloatingActionButton menuButton = new FloatingActionButton(new ContextThemeWrapper(getActivity(), R.style.FabMenuButtonsStyle));

            menuButton.setImageDrawable(loadScaledIcon(iconId));
            menuButton.setLabelText(getActivity().getResources().getString(menuButtonTitle));
            // The menu closes with an animation after the action has run.
            menuButton.setOnClickListener(v -> {
                action.perform();
                if (fabMenu != null) {
                    fabMenu.close(true);
                }

            });
            if (fabMenu != null) {
                fabMenu.addMenuButton(menuButton);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before the view is built, so the shared controls are reset before a subclass that
        // calls super first adds its buttons.
        initFloatingButtons();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    protected void initFloatingButtons() {
        // Both controls belong to the activity, not this fragment, so either may be absent; that
        // is why both lookups are null-checked.
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            fabMenu.hideMenuButton(false);
        }
        fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            // Hidden without animation, and its icon and enabled state are reset to the add
            // button's defaults.
            fab.hide(false);
            fab.setEnabled(true);
        }
    }

    protected void resetFab() {
        // Only a hidden button is shown, without animation.
        if (fab != null && fab.isHidden()) {
            fab.show(false);
        }
    }

    protected void collapseMenu() {
        // Toggles only when the menu is open, so it never opens a closed menu.
        if (fabMenu != null && fabMenu.isOpened()) {
            fabMenu.toggle(false);
        }
    }

    public interface MenuButtonAction {
        void perform();
    }
}
