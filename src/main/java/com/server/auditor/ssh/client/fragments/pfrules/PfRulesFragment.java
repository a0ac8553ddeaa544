/*
 * Reads every port-forwarding rule not marked deleted and groups the rules by host id in the order
 * first met. These are flattened into one header row per host, followed by that host's rule rows.
 * A rule row is marked active when its id is among the session manager's forwarding session ids.
 * The rule values and host are kept by rule id, so a tap can start forwarding without another
 * query; taps run session calls on a new thread and then reload the list on the UI thread.
 */
package com.server.auditor.ssh.client.fragments.pfrules;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.DBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import engine.session.core.forwarding.client.model.PFSession;

/**
 * The saved port-forwarding rules under their hosts. A tap on a rule starts its forwarding (or
 * restarts one whose session dropped); its close or action button stops it.
 */
public class PfRulesFragment extends Fragment implements PfRulesAdapter.OnRuleClickListener, EditorCallback {

    /**
     * Header rows are built from a title and rule rows from a PFRuleViewItem, in display order.
     */
    private final List<PfRulesAdapter.RuleItem> items = new ArrayList<>();
    /**
     * Keyed by rule id; a tap reads the rule's addresses and ports here.
     */
    private final Map<Long, ContentValues> rules = new HashMap<>();
    /**
     * Keyed by rule id; a tap reads the rule's host here for the new session.
     */
    private final Map<Long, Host> hosts = new HashMap<>();
    private PfRulesAdapter adapter;
    private RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new PfRulesAdapter(items, this);
        list.setAdapter(adapter);
        load();
        return list;
    }

    private void load() {
        // Keeps the hosts in the order in which their first rule came back.
        Map<Long, List<ContentValues>> byHost = new LinkedHashMap<>();
        for (ContentValues rule : DatabaseProvider.getInstance().getStore().rows(SAOpenHelper.PF_RULES,
                "status != ?", String.valueOf(DBModel.STATUS_DELETED))) {
            Long hostId = rule.getAsLong("host_id");
            if (!byHost.containsKey(hostId)) {
                byHost.put(hostId, new ArrayList<>());
            }
            byHost.get(hostId).add(rule);
        }
        items.clear();
        List<Integer> active = SessionManager.getInstance().getPFSessionsIds();
        for (Map.Entry<Long, List<ContentValues>> entry : byHost.entrySet()) {
            Host host = DatabaseProvider.getInstance().getHostDbAdapter().getApplicationModel(entry.getKey());
            // If a host no longer loads, its rules are hidden too, header and all.
            if (host == null) {
                continue;
            }
            // The title is the alias when it is set, otherwise the host's address.
            items.add(new PfRulesAdapter.RuleItem(host.getAlias() != null ? host.getAlias() : host.getHost()));
            for (ContentValues rule : entry.getValue()) {
                long id = rule.getAsLong("_id");
                rules.put(id, rule);
                hosts.put(id, host);
                items.add(new PfRulesAdapter.RuleItem(new PFRuleViewItem(id, rule.getAsString("type"),
                        rule.getAsString("label"), describe(rule), active.contains((int) id), host)));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static String describe(ContentValues rule) {
        String from = rule.getAsString("bound_address") + ":" + rule.getAsInteger("local_port");
        String to = rule.getAsString("remote_host") + ":" + rule.getAsInteger("remote_port");
        // A dynamic rule shows only the local end, so A with port 8080 gives A:8080. Other rules
        // add the target, as in A:8080 → B:5432.
        return "Dynamic Rule".equals(rule.getAsString("type")) ? from : from + " → " + to;
    }

    private static int port(ContentValues rule, String key) {
        Integer port = rule.getAsInteger(key);
        // A missing port becomes 0.
        return port != null ? port : 0;
    }

    /** Runs the session work off the UI thread, then shows the rules' new states. */
    private void runThenReload(Runnable work) {
        new Thread(() -> {
            // The session work runs on this new thread, and the reload is posted back to the
            // list's UI thread.
            work.run();
            list.post(() -> {
                // The reload is skipped when the fragment is no longer added.
                if (isAdded()) {
                    load();
                }
            });
        }).start();
    }

    @Override
    public void onItemClick(int position) {
        // A negative position or a row without a rule view item does nothing.
        PFRuleViewItem item = position < 0 ? null : items.get(position).viewItem;
        if (item == null) {
            return;
        }
        PFSession session = SessionManager.getInstance().getPFSessionById(item.getId());
        // A rule whose session is up is left running; a dropped or missing session goes on to a
        // restart.
        if (session != null && session.isConnected()) {
            return;
        }
        ContentValues rule = rules.get(item.getId());
        runThenReload(() -> {
            // Any old session is cleared before the new one starts, so a dropped session is
            // replaced rather than kept.
            SessionManager.getInstance().disconnectPFSession(item.getId());
            try {
                SessionManager.getInstance().startPFSession(item.getId(), hosts.get(item.getId()), item.getRuleType(),
                        rule.getAsString("bound_address"), port(rule, "local_port"),
                        rule.getAsString("remote_host"), port(rule, "remote_port"));
            } catch (Exception e) {
                // A failed start is only logged; the reload still runs and shows what the session
                // manager reports.
                Log.w("PfRules", "forwarding not started", e);
            }
        });
    }

    @Override
    public void onRuleClick(int position) {
        PFRuleViewItem item = position < 0 ? null : items.get(position).viewItem;
        if (item != null) {
            // Stops this rule's forwarding off the UI thread, then reloads.
            runThenReload(() -> SessionManager.getInstance().disconnectPFSession(item.getId()));
        }
    }

    @Override
    public int getTitleResId() {
        // The screen title.
        return R.string.port_forwarding;
    }
}
