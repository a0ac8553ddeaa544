/*
 * Feeds a RecyclerView of port-forwarding rules mixed with text headers, and picks a header holder
 * or a selectable rule holder for each row from its RuleItem's type. Rule rows take a title from
 * the label, the remote alias or a formatted host. Active rules show a close button, and the
 * action view appears when the rule's forwarding session exists but is not connected. Each row's
 * icon is looked up by rule type in theme-dependent static maps. Clicks on the close button and on
 * the action view both reach OnRuleClickListener.onRuleClick with the holder's adapter position.
 */
package com.server.auditor.ssh.client.fragments.pfrules;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.hostngroups.SelectionListener;
import com.server.auditor.ssh.client.events.holders.SimpleViewHolder;
import com.server.auditor.ssh.client.events.holders.SelectableViewHolder;
import com.server.auditor.ssh.client.events.holders.RecyclerViewHolder;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.sftp.adapters.SelectableRecyclerAdapter;
import com.server.auditor.ssh.client.utils.HostLabelFormatter;
import com.server.auditor.ssh.client.utils.helpers.ItemHelper;

import engine.session.core.forwarding.client.model.PFSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PfRulesAdapter extends SelectableRecyclerAdapter<RecyclerViewHolder<PfRulesAdapter.RuleItem>> {

    /**
     * Keyed by the rule-type string from getRuleType and shared by every adapter instance, so the
     * active set is rewritten each time an adapter is constructed; theme id 0 picks the blue
     * drawables, any other id the green ones.
     */
    private static final Map<String, Integer> activeIcons = new HashMap<>();
    /**
     * Inactive icons do not depend on the theme, so they are filled once in the static block and
     * never cleared.
     */
    private static final Map<String, Integer> inactiveIcons  = new HashMap<>();

    static {
        if (AppSettings.getInstance().getThemeId() == 0) {
            activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_blue);
            activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_blue);
            activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_blue);
        } else {
            activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_green);
            activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_green);
            activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_green);
        }

        inactiveIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_inactive);
        inactiveIcons.put("Local Rule", R.drawable.ic_pf_local_inactive);
        inactiveIcons.put("Remote Rule", R.drawable.ic_pf_remote_inactive);
    }

    private List<RuleItem> items = new ArrayList<>();
    private ItemHelper itemHelper;

    private OnRuleClickListener listener;
    private long refreshInterval = 300L;

    public PfRulesAdapter(List<RuleItem> items, OnRuleClickListener listener) {
        // The static block ran once at class load and the theme may have changed since, so the
        // active icons are rebuilt from the current theme here.
        refreshIcons();
        this.items = items;
        this.listener = listener;
    }

    private void refreshIcons() {
        activeIcons.clear();
        if (AppSettings.getInstance().getThemeId() == 0) {
            activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_blue);
            activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_blue);
            activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_blue);
        } else {
            activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_green);
            activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_green);
            activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_green);
        }
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    @Override
    public int getItemViewType(int position) {
        // Rule rows report TYPE_RULE (1) and headers -1; onCreateViewHolder turns this value back
        // into a holder class.
        return items.get(position).getType();
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder<RuleItem> holder, int position) {
        // Selection state comes from the base adapter, so every rebind reflects the current
        // selection.
        holder.bind(items.get(position), isItemSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerViewHolder<RuleItem> onCreateViewHolder(ViewGroup parent, int viewType) {

        if (itemHelper == null)
            itemHelper = new ItemHelper();

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View convertView = layoutInflater.inflate(R.layout.pf_rules_recycler_item, parent, false);
        View header = layoutInflater.inflate(R.layout.header, parent, false);

        // Any type other than TYPE_RULE, including -1 for label-only items, gets a header holder.
        if (viewType == RuleItem.TYPE_RULE)
            return new RuleViewHolder(convertView, listener);

        return new HeaderViewHolder(header);
    }

    /**
     * Holds either a rule view item or a header label, and the constructor used decides which one.
     */
    public static class RuleItem {
        private static final int TYPE_RULE = 1;

        String label;

        public RuleItem(PFRuleViewItem viewItem) {
            this.viewItem = viewItem;
        }

        PFRuleViewItem viewItem;

        public RuleItem(String label) {
            this.label = label;
        }

        public int getType() {
            if (viewItem != null) {
                return TYPE_RULE;
            }
            return -1;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RuleItem))
                return false;

            RuleItem item = (RuleItem) o;
            // Items are equal only when they are the same kind: rules compare by view item,
            // headers by label through TextUtils.equals, which treats two null labels as equal.
            boolean isEquals = getType() == item.getType();
            isEquals = isEquals && (viewItem != null ? viewItem.equals(item.viewItem) : TextUtils.equals(label, item.label));

            return isEquals;
        }

        @Override
        public int hashCode() {
            // String.valueOf turns a null label into the text "null", so hashing a header with no
            // label does not throw and stays consistent with equals.
            return viewItem != null ? viewItem.hashCode() : String.valueOf(label).hashCode();
        }
    }

    private static class HeaderViewHolder extends SimpleViewHolder<RuleItem> {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RuleItem item, boolean selected) {
            // Headers only show their label and ignore the selected flag.
            getHeaderTextView().setText(item.label);
        }
    }

    public interface OnRuleClickListener extends SelectionListener {
        void onRuleClick(int position);
    }

    private static class RuleViewHolder extends SelectableViewHolder<RuleItem> {

        View closeButton;

        RuleViewHolder(View itemView, OnRuleClickListener listener) {
            super(itemView, listener);
            closeButton = itemView.findViewById(R.id.button_close);
            // Both click targets report the same callback, and getAdapterPosition can be
            // RecyclerView.NO_POSITION (-1) while the holder is being removed; that value is
            // passed on as is.
            closeButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null) {
                    listener.onRuleClick( position);
                }
            });

            getActionView().setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null) {
                    listener.onRuleClick(position);
                }
            });
        }

        @Override
        protected void bindItem(RuleItem item, boolean selected) {

            PFRuleViewItem viewItem = item.viewItem;

            // Holders are recycled, so the button is reset here and made visible again below only
            // for active rules.
            closeButton.setVisibility(View.INVISIBLE);

            // Title fallback order: label, then remote alias, then host formatted with the SSH
            // user and port.
            if (!TextUtils.isEmpty(viewItem.getLabel())) {
                getTitleView().setText(viewItem.getLabel());
            } else {
                if (!TextUtils.isEmpty(viewItem.getRemoteAlias())) {
                    getTitleView().setText(viewItem.getRemoteAlias());
                }
                else {
                    getTitleView().setText(HostLabelFormatter.format(viewItem.getHost(),
                            viewItem.getSafeSshProperties().getUser(),
                            viewItem.getSafeSshProperties().getPort()));
                }
            }

            getSubtitleView().setText(viewItem.getDescription());

            // Hidden by default for the same recycling reason; it is shown only in the
            // dropped-session case below.
            getActionView().setVisibility(View.GONE);

            // The session list is fetched from the shared SessionManager on every bind; its ids
            // are ints, so the rule's id is cast to int before the lookup.
            List<Integer> connectedSessions = SessionManager.getInstance().getPFSessionsIds();
            if (viewItem.isActive()) {
                closeButton.setVisibility(View.VISIBLE);

                // An active rule whose session dropped shows the action view
                if (connectedSessions != null && connectedSessions.contains((int) viewItem.getId())) {
                    PFSession pfSession = SessionManager.getInstance().getPFSessionById(viewItem.getId());
                    if (pfSession != null && !pfSession.isConnected()) {
                        getActionView().setVisibility(View.VISIBLE);
                    }
                }
            }

            // Example: an active rule of type "Local Rule" under theme 0 gets
            // ic_pf_local_active_blue; a type missing from the map yields null and leaves whatever
            // icon the recycled view already had.
            Integer icon = (viewItem.isActive() ? activeIcons : inactiveIcons).get(viewItem.getRuleType());
            if (icon != null) {
                getIconView().setImageResource(icon);
            }
        }
    }
}
