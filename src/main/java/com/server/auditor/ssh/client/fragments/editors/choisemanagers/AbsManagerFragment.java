/*
 * Base for full-screen pickers that list items of type T and hand the tapped one to an
 * ItemChosenListener before popping the back stack. Callers fill the list with setItems, register
 * a listener with setListener, then place the fragment with showIn. onCreateView inflates the list
 * and asks the subclass for its adapter through createAdapter. After the view is created,
 * setupActions clears the activity's floating menu and floating button so subclasses can add their
 * own through addAction or getActionButton, and onDestroyView clears them again. A
 * BackgroundVisibilityEvent is posted with false when the view is built and with true when it is
 * destroyed.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.events.BackgroundVisibilityEvent;
import com.server.auditor.ssh.client.fragments.basebackground.SimpleBackgroundFragment;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.fragments.containers.BaseFloatingButtonFragment;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsManagerFragment<T> extends SimpleBackgroundFragment implements
        EditorCallback {

    public interface ItemChosenListener<T>{
        void onItemChosen(T item);
    }

    private ViewGroup additionalPanel;
    private TextView emptyView;
    private ListView listView;
    /**
     * Built once per view by createAdapter; it stays null until onCreateView, which is why
     * setItems and loadItems check it.
     */
    private BaseAdapter adapter;
    private FloatingActionButton actionButton;

    /**
     * Set by initFloatingActionMenu from the activity's views; null before that or when the
     * activity has no such menu.
     */
    protected FloatingActionMenu fabMenu;

    protected ItemChosenListener<T> listener;
    /**
     * Final and handed to subclass adapters; setItems replaces its contents in place, never the
     * reference, so adapters built over it see new data.
     */
    protected final List<T> items = new ArrayList<>();

    protected ListView getListView() {
        return listView;
    }

    /**
     * Copies the elements, so later changes to the caller's list are not seen. Items set before
     * the view exists are picked up when the adapter is built. Passing items itself leaves it
     * empty, since it is cleared before the copy.
     */
    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected abstract BaseAdapter createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the parent is not used; this fragment inflates its own layout
        // without a parent and wraps it at the return.
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = View.inflate(getActivity(), R.layout.manager_dialog, null);
        additionalPanel = (ViewGroup) contentView.findViewById(R.id.additional_panel_frame);
        listView = initListView(contentView);
        // createAdapter runs here, inside onCreateView, so a subclass cannot rely on anything it
        // sets up after calling super.onCreateView.
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The unchecked cast relies on the subclass adapter returning a T from getItem.
                T item = (T) adapter.getItem(position);
                // listener must already be set through setListener; after reporting, the fragment
                // removes itself by popping the back stack, which undoes showIn.
                listener.onItemChosen(item);
                popBackStack(getFragmentManager());
            }
        });

        BusProvider.getInstance().post(new BackgroundVisibilityEvent(false));
        return wrapWithBackground(contentView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs again once the view is gone, so buttons this screen added are removed and the
        // floating button is hidden with its click handler cleared.
        initFloatingActionMenu();
        BusProvider.getInstance().post(new BackgroundVisibilityEvent(true));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupActions();
    }

    /**
     * Runs once the view is built. Subclasses add their floating buttons here after calling super,
     * which leaves the activity's floating menu empty and its floating button hidden.
     */
    protected void setupActions() {
        initFloatingActionMenu();
    }

    protected void initFloatingActionMenu() {
        // Both views are looked up on the activity each time; either may be absent, and then its
        // part is skipped.
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        actionButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fabMenu != null) {
            fabMenu.close(false);
            fabMenu.removeAllMenuButtons();
            fabMenu.hideMenuButton(false);
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(null);
            actionButton.hide(false);
        }
    }

    /**
     * Adds a labelled button to the activity's floating menu and shows the menu.
     */
    protected void addAction(int titleRes, int iconRes, BaseFloatingButtonFragment.MenuButtonAction action) {
        // Returns early before initFloatingActionMenu has run or when the activity has no floating
        // menu, so no button is added.
        if (fabMenu == null) {
            return;
        }
        FloatingActionButton button = new FloatingActionButton(new ContextThemeWrapper(getActivity(), R.style.FabMenuButtonsStyle));
        button.setImageResource(iconRes);
        button.setLabelText(getString(titleRes));
        button.setOnClickListener(v -> {
            fabMenu.close(true);
            action.perform();
        });
        fabMenu.addMenuButton(button);
        fabMenu.showMenuButton(false);
    }

    /**
     * Shows the activity's floating button for this screen; null when the activity has none.
     */
    protected FloatingActionButton getActionButton() {
        if (actionButton != null) {
            actionButton.show(false);
        }
        return actionButton;
    }

    /**
     * Same as getActionButton, so calling it also makes the button visible.
     */
    protected FloatingActionButton getNewItemButton() {
        return getActionButton();
    }

    /**
     * Hook for screens with a search field.
     */
    protected void initSearch() {
    }

    /**
     * Shows the current items; subclasses that load their own items override it.
     */
    protected void loadItems() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected ViewGroup showAdditionalPanel() {
        // additionalPanel is only set in onCreateView, so this must be called after it.
        additionalPanel.setVisibility(View.VISIBLE);
        return additionalPanel;
    }

    /**
     * Returns empty text view that can be used free
     */

    protected TextView getEmptyView() {
        // Null until onCreateView has looked it up.
        return emptyView;
    }

    /**
     * Shows this fragment in the content frame and adds the transaction to the back stack
     *
     * @param fragmentManager Support fragment manager
     *
     */
    public void showIn(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replacing the content frame and adding to the back stack lets popBackStack return to the
        // previous screen.
        ft.replace(R.id.content_frame, this);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void setListener(ItemChosenListener<T> listener) {
        this.listener = listener;
    }

    private ListView initListView(View dialogView) {
        ListView listView = (ListView) dialogView.findViewById(R.id.listViewWithItems);
        emptyView = (TextView) dialogView.findViewById(R.id.emptyView);
        listView.setDividerHeight(0);
        return listView;
    }

    public void popBackStack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
    }
}
