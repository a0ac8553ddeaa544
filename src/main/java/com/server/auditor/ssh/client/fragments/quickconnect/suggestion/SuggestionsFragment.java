/*
 * Shows quick-connect suggestions in a RecyclerView backed by a SuggestionsModel that the adapter
 * reads. onResume restarts SuggestionsLoader, and onLoadFinished copies its two lists into the
 * model, adds a Bonjour discovery action when enabled, and may start network service discovery
 * whose found services are added on the UI thread. Clicks go to the SuggestionListener set by the
 * host. A local connection first needs storage permission, and while that is requested the
 * suggestion waits in the activity's NavigationViewModel. Search filtering and setShowLocal change
 * what the model exposes.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.events.ConnectionHelper;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.SpaceItemDecoration;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.adapter.SuggestionsAdapter;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.discovery.BonjourDiscoverer;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.discovery.DiscoveryListener;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.SuggestionFactory;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.NavigationViewModel;
import com.server.auditor.ssh.client.ssh.terminal.lists.ListController;
import com.server.auditor.ssh.client.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestionsFragment extends Fragment implements ListController,
        LoaderManager.LoaderCallbacks<SuggestionsLoader.SuggestionsResult> {

    private RecyclerView suggestionRecyclerView;
    /**
     * Null until setListener is called. While it is null, clicks are ignored and long clicks
     * return false.
     */
    private SuggestionListener listener;
    private SuggestionsAdapter adapter;

    private View emptyView;
    private TextView emptyTitle;
    /**
     * Boxed so that null means "never set". initAdapter applies it to the model when setShowLocal
     * was called before the view was created; later calls apply it at once.
     */
    private Boolean showLocal;
    /**
     * refresh sets this back to false right after restarting the loader, so only an outside
     * setLoading(true) makes onResume and onRefreshRequested skip a reload.
     */
    private boolean loading = false;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private BonjourDiscoverer bonjourDiscovery;
    private NavigationViewModel viewModel;
    private ConnectionHelper connectionHelper = new ConnectionHelper();
    private SuggestionsModel suggestionsModel = new SuggestionsModel();

    /**
     * Kept so that services found later during discovery are filtered with the query currently
     * shown.
     */
    private String searchQuery = "";

    public interface SuggestionListener {
        void onSuggestionConnect(Suggestion suggestion);

        void onSuggestionSelected(Suggestion suggestion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Scoped to the activity, so the pending suggestion set before a permission request is
        // read from the same instance in onRequestPermissionsResult.
        viewModel = new ViewModelProvider(getActivity()).get(NavigationViewModel.class);
        View rootView = inflater.inflate(R.layout.suggestions_layout, container, false);
        // The order matters: initViews sets the adapter created here on the RecyclerView, and
        // connectionHelper.attach needs the RecyclerView that initViews finds.
        initAdapter();
        initSwipeRefresh(rootView);
        initViews(rootView);
        connectionHelper.attach(getActivity(), suggestionRecyclerView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        connectionHelper.detach();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the indicator and stops any running discovery when the fragment leaves the
        // foreground. The stop callback then restores the action title.
        swipeRefreshLayout.setRefreshing(false);
        if (bonjourDiscovery != null) {
            bonjourDiscovery.stopDiscovery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults and requestCode are not inspected, so a pending suggestion is passed to
        // onSuggestionConnect after any result and then cleared.
        Suggestion suggestion = viewModel.getPendingSuggestion();
        if (suggestion != null) {
            listener.onSuggestionConnect(suggestion);
        }
        viewModel.clearPendingSuggestion();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the loading text in the empty view until a result arrives. onLoadFinished hides
        // the empty view.
        emptyTitle.setText(R.string.progressdialog_loading);
        if (!isLoading()) {
            refresh();
        }
    }

    @Override
    public void onRefreshRequested() {
        if (!isLoading()) {
            refresh();
        }
    }

    protected void refresh() {
        startLoader();
        loading = false;
    }


    public boolean isLoading() {
        return loading;
    }

    private void initSwipeRefresh(View rootView) {
        swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_list_view);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // The swipe gesture stays disabled; the indicator is only shown while discovering
        swipeRefreshLayout.setEnabled(AppSettings.getInstance().isLocalDiscoveryEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
        swipeRefreshLayout.setEnabled(false);
    }

    public void filterSuggestions(String query) {
        // When the fragment is not visible the query is dropped without being stored in
        // searchQuery.
        if (!isVisible()) {
            return;
        }
        // A non-empty query switches the model to show everything, and clearing the search does
        // not switch it back.
        if (!TextUtils.isEmpty(query)) {
            emptyTitle.setText(R.string.empty_text_search);
            suggestionsModel.setShowAll(true);
        }
        searchQuery = query;
        suggestionsModel.filter(query);
        adapter.updateItems();

        // The empty view follows the filtered item count, for example it is shown when a query
        // matches nothing.
        if (suggestionsModel.getItems().size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    private void initViews(View rootView) {
        suggestionRecyclerView = (RecyclerView) rootView.findViewById(R.id.suggestion_recycler_view);
        suggestionRecyclerView.setAdapter(adapter);
        int space = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        suggestionRecyclerView.addItemDecoration(new SpaceItemDecoration(space, verticalSpace));
        rootView.findViewById(R.id.grid_empty_hint).setVisibility(View.GONE);
        rootView.findViewById(R.id.grid_empty_image).setVisibility(View.GONE);
        emptyView = rootView.findViewById(R.id.grid_empty_view);
        emptyTitle = (TextView) rootView.findViewById(R.id.grid_empty_title);
    }

    public void setShowLocal(boolean showLocal) {
        this.showLocal = showLocal;
        if (adapter != null) {
            suggestionsModel.setShowAll(showLocal);
        }
    }

    public void onSearchCleared() {
        filterSuggestions("");
    }

    public void onSuggestionsHidden() {
        if (bonjourDiscovery != null) {
            bonjourDiscovery.stopDiscovery();
        }
    }

    private void startLoader() {
        // Restarting with the fixed id 33 drops the previous loader's result and runs a fresh
        // load, with this fragment receiving the callbacks. Both refresh and the discovery action
        // go through here.
        getLoaderManager().restartLoader(33, null, this);
    }

    private void initAdapter() {
        adapter = new SuggestionsAdapter(suggestionsModel, createSuggestionListener());
        if (showLocal != null) {
            suggestionsModel.setShowAll(showLocal);
        }
    }

    /**
     * Both lists are copied, so appending the discovery action leaves the loader's lists alone.
     */
    private void updateSuggestions(List<Suggestion> suggestions, List<Suggestion> recentConnections) {
        final List<Suggestion> adapterList = new ArrayList<>();
        adapterList.addAll(suggestions);

        final List<Suggestion> adapterRecentList = new ArrayList<>();
        adapterRecentList.addAll(recentConnections);
        // The action is appended to the recent list, so it comes after the local terminal entry.
        addDiscoveryItem(adapterRecentList);
        suggestionsModel.setSuggestions(adapterList, adapterRecentList);
        adapter.updateItems();
    }

    private boolean startDiscoveryIfNeeded(Suggestion suggestion) {
        // The discovery action is recognized by its tag, the same string set in addDiscoveryItem
        // and searched for below. It returns false so the click is not treated as a connection.
        // Discovery itself starts in onLoadFinished after the reload.
        if ("Start Bonjour (DNS-SD) search".equals(suggestion.getTag())) {
            if (!swipeRefreshLayout.isRefreshInProgress()) {
                swipeRefreshLayout.setRefreshing(true);
                startLoader();
            } else {
                Toast.makeText(getActivity(), R.string.discovering_in_process_toast, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Adds the action only when discovery is enabled and the API level is at least Jelly Bean.
     * The first call creates the discoverer, and without one startBonjourDiscovery returns early.
     */
    private void addDiscoveryItem(Collection<Suggestion> adapterItems) {
        // Same condition that initSwipeRefresh evaluates before disabling the gesture.
        if (AppSettings.getInstance().isLocalDiscoveryEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            adapterItems.add(SuggestionFactory.createAction(
                    getString(R.string.discover_local_hosts),
                    R.drawable.ic_circled_wifi_tethering,
                    R.string.utilities,
                    "Start Bonjour (DNS-SD) search"));

            if (bonjourDiscovery == null) {
                bonjourDiscovery = new BonjourDiscoverer(getActivity());
            }
        }
    }

    private void startBonjourDiscovery() {
        if (bonjourDiscovery == null) {
            return;
        }

        // Finds the action row by tag, skipping headers, and retitles it to the discovering text
        // while the search runs.
        for (int i = 0; i < suggestionsModel.getItems().size(); i++) {
            Suggestion item = suggestionsModel.getItems().get(i);
            if (!item.isHeader() && "Start Bonjour (DNS-SD) search".equals(item.getTag())) {
                item.setTitle(getString(R.string.discovering_local_hosts));
                adapter.updateItems();
                break;
            }
        }
        // Stopping first keeps a new run from overlapping one that is still searching.
        bonjourDiscovery.stopDiscovery();
        bonjourDiscovery.startDiscovery(new DiscoveryListener() {
            private void addDiscoveredService(NsdServiceInfo serviceInfo) {
                suggestionsModel.addSuggestion(SuggestionFactory.fromServiceInfo(serviceInfo, R.string.local_hosts));
                suggestionsModel.filter(searchQuery);
                adapter.updateItems();
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                r.a.a.a("onServiceFound %s", serviceInfo.toString());
                // Posting to a view runs addDiscoveredService on the UI thread, so the model and
                // adapter are changed there. The current searchQuery is reapplied so a new service
                // respects the active filter.
                emptyTitle.post(() -> addDiscoveredService(serviceInfo));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                r.a.a.a("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                r.a.a.a("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                r.a.a.a("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                r.a.a.a("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);
                // Hides the indicator and restores the action title on the UI thread. It returns
                // early when the fragment is detached, since getString needs an attached fragment.
                swipeRefreshLayout.post(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    if (getActivity() == null) {
                        return;
                    }
                    for (int i = 0; i < suggestionsModel.getItems().size(); i++) {
                        Suggestion item = suggestionsModel.getItems().get(i);
                        if (!item.isHeader() && "Start Bonjour (DNS-SD) search".equals(item.getTag())) {
                            item.setTitle(getString(R.string.discover_local_hosts));
                            break;
                        }
                    }
                    adapter.updateItems();
                });
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                r.a.a.a("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
            }
        });
    }

    private void requestPermission() {
        // Uses request code 10. onRequestPermissionsResult handles every result the same way
        // regardless of the code.
        PermissionUtils.requestPermission(this, 10);
    }

    private SuggestionsAdapter.AdapterListener createSuggestionListener() {
        return new SuggestionsAdapter.AdapterListener() {
            @Override
            public boolean onSuggestionLongClick(Suggestion suggestion) {
                if (listener != null) {
                    // Long presses on the utilities group, the local terminal and the discovery
                    // action, are consumed without notifying the listener.
                    if (suggestion.getGroupTitle() != R.string.utilities) {
                        listener.onSuggestionSelected(suggestion);
                    }
                    return true;
                }

                return false;
            }

            @Override
            public void onSuggestionClick(Suggestion suggestion) {
                // Because of the short-circuit, startDiscoveryIfNeeded runs only when a listener
                // is set, so the discovery action does nothing without one.
                if (listener != null && startDiscoveryIfNeeded(suggestion)) {
                    if (suggestion.getConnection() != null) {
                        // Only local connections check storage permission. Remote connections and
                        // suggestions without a connection go straight to the listener.
                        if (suggestion.getConnection().getHostType() == HostType.local) {
                            if (!PermissionUtils.hasStoragePermission(getActivity())) {
                                viewModel.setPendingSuggestion(suggestion);
                                requestPermission();
                            } else {
                                listener.onSuggestionConnect(suggestion);
                            }
                        } else {
                            listener.onSuggestionConnect(suggestion);
                        }
                    } else {
                        listener.onSuggestionConnect(suggestion);
                    }
                }
            }
        };
    }

    public void setListener(SuggestionListener listener) {
        this.listener = listener;
    }

    @Override
    public Loader<SuggestionsLoader.SuggestionsResult> onCreateLoader(int id, Bundle args) {
        return new SuggestionsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<SuggestionsLoader.SuggestionsResult> loader, SuggestionsLoader.SuggestionsResult data) {
        emptyView.setVisibility(View.GONE);
        // Hides the activity's initial progress view, if the activity has one, once the first
        // result arrives.
        if (getActivity() != null && getActivity().findViewById(R.id.quick_connect_initial_progress_view) != null) {
            getActivity().findViewById(R.id.quick_connect_initial_progress_view).setVisibility(View.GONE);
        }
        // Read before updateSuggestions replaces the model data, so the discovery decision below
        // uses the count of the previously shown suggestions, not of this result.
        int suggestionsCount = suggestionsModel.getSuggestionsCount();
        updateSuggestions(data.getSuggestions(), data.getRecentConnections());

        if (AppSettings.getInstance().isLocalDiscoveryEnabled() && suggestionsCount > 0) {
            startBonjourDiscovery();
        } else {
            // Without discovery the adapter is refreshed here. Otherwise startBonjourDiscovery
            // refreshes it.
            adapter.updateItems();
        }
    }

    @Override
    public void onLoaderReset(Loader<SuggestionsLoader.SuggestionsResult> loader) {

    }

    @Override
    public int getSwipeDirections() {
        // Zero directions and isSwipeable returning false keep every row from being swiped.
        return 0;
    }

    @Override
    public boolean isSwipeable(int position) {
        return false;
    }

    @Override
    public void onSwipeCancelled() {

    }
}
