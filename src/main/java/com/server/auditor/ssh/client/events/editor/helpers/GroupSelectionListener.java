/*
 * Binds the SSH part of the form under expandable_ssh, adding a snippet row, an environment
 * variables editor, a proxy row and a read-only chain line to the shared fields. setSshProperties
 * must run before updateViews, which fills the shared fields first and these rows after. A proxy
 * picked in its own fragment is written into the current properties and redrawn; the chain text
 * changes only through setChainingHost.
 */
package com.server.auditor.ssh.client.events.editor.helpers;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.proxy.CreateProxyFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSH section of the connection form: besides the shared fields, the startup snippet,
 * environment variables, proxy and the host chain (shown; it is edited from the host list).
 * Told by the parent-group row when the group changes.
 */
public class GroupSelectionListener extends ConnectionSectionHelper<SshProperties> {

    private final SnippetEditorLayout snippetLayout;
    private final EnvironmentVariablesEditorLayout variablesLayout;
    private final TextView proxyTextView;
    private final TextView chainTextView;

    public GroupSelectionListener(FragmentActivity activity, FragmentManager fragmentManager,
                                  GroupDBModel group, View rootView) {
        super(fragmentManager, group, rootView.findViewById(R.id.expandable_ssh));
        snippetLayout = section.findViewById(R.id.snippet_editor_layout);
        snippetLayout.init(fragmentManager, group);
        // A tap on the snippet row starts OnboardingActivity with request code 100.
        snippetLayout.setOnClickListener(v -> OnboardingActivity.start(activity, 100));
        variablesLayout = section.findViewById(R.id.env_variables_editor_layout);
        variablesLayout.setFragmentManager(fragmentManager);
        proxyTextView = section.findViewById(R.id.proxy_text_view);
        proxyTextView.setOnClickListener(v -> {
            // Passes the current proxy; the listener reads properties when a proxy is picked, so
            // the pick lands in whatever properties are set then.
            CreateProxyFragment proxyFragment = CreateProxyFragment.newInstance(properties.getProxy(), true);
            proxyFragment.setOnProxySelectedListener(proxy -> {
                properties.setProxy(proxy);
                showProxy();
            });
            // Replaces the main content and adds to the back stack, so Back returns to the form;
            // the form's views detach meanwhile, and the base class reads typed values in then.
            fragmentManager.beginTransaction().replace(R.id.content_frame, proxyFragment)
                    .addToBackStack(null).commit();
        });
        chainTextView = section.findViewById(R.id.chain_text_view);
    }

    public void setSshProperties(SshProperties properties) {
        this.properties = properties;
    }

    public void setChainingHost(ChainingHost chainingHost) {
        List<String> hosts = new ArrayList<>();
        for (Host host : chainingHost.getHostList()) {
            hosts.add(host.getReadableHostname());
        }
        // Three hosts show as three names in list order with two separators between; an empty
        // chain gives empty text.
        chainTextView.setText(TextUtils.join(" \u276F ", hosts));
    }

    @Override
    public void updateViews() {
        super.updateViews();
        snippetLayout.setConfig(properties);
        snippetLayout.setStartupSnippet(properties.getStartupSnippet(), false, false, "");
        variablesLayout.setConfig(properties);
        variablesLayout.setVariables(properties.getEnvironmentVariables());
        showProxy();
    }

    public void onGroupSelected(GroupDBModel group) {
        // As in the Telnet section, only the colour scheme row follows the new group; the snippet
        // and charset rows keep the constructor's group.
        applyGroup(group);
    }

    private void showProxy() {
        Proxy proxy = properties.getProxy();
        // A proxy with host h and port 1080 shows "h:1080"; no proxy clears the text.
        proxyTextView.setText(proxy != null ? proxy.getHost() + ":" + proxy.getPort() : null);
    }
}
