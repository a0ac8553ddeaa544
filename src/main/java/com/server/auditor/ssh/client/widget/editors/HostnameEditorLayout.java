/*
 * Edits a host's address in a validated text field and can take a connection from a local network
 * discovery screen. init inflates the layout and hides the search button unless premium features
 * are enabled. It also reports every text change to the chain-state listener as a has-hostname
 * flag plus text. Picking an entry in the discovery screen passes its Connection to the
 * UriParsedListener when one is set. setOnChainStateChangedListener must be called before the
 * first text change, because the watcher calls it with no null check. setFragmentManager must come
 * before the search screen opens.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.BonjourManagerFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items.SuggestionItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class HostnameEditorLayout extends LinearLayout {

    private FragmentManager fragmentManager;

    private MaterialEditText hostnameEditText;
    private View root;
    private View searchLocalHostsButton;
    private FieldValidator validator;
    private ChainStateListener chainStateListener;
    private UriParsedListener uriParsedListener = null;

    public HostnameEditorLayout(Context context) {
        super(context);
        init();
    }

    public HostnameEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HostnameEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Returns the trimmed text, or "" when the field has no Editable. It throws
     * IllegalStateException while the field reference is null.
     */
    public String getHostname() {
        if (hostnameEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }
        return (hostnameEditText.getText() != null) ? hostnameEditText.getText().toString().trim() : "";
    }

    public void setHostname(String hostname) {
        if (hostnameEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }
        hostnameEditText.setText(hostname);
    }

    public void setOnChainStateChangedListener(ChainStateListener chainStateListener) {
        this.chainStateListener = chainStateListener;
    }

    public void setOnUriParsed(UriParsedListener uriParsedListener) {
        this.uriParsedListener = uriParsedListener;
    }

    private void init() {
        root = LayoutInflater
                .from(getContext())
                .inflate(R.layout.hostname_editor_item_layout, this);

        hostnameEditText = root.findViewById(R.id.host_edit_text);

        searchLocalHostsButton = root.findViewById(R.id.search_local_hosts_image_button);
        searchLocalHostsButton.setOnClickListener((View v) -> {
            openBonjourManager(v);
        });

        if (!AppSettings.getInstance().isPremiumFeaturesEnabled()) {
            searchLocalHostsButton.setVisibility(View.GONE);
        }

        // The validator is bound to the field; validate() shows the required-field error when the
        // trimmed text is blank.
        validator = new FieldValidator(hostnameEditText);

        hostnameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasHostname = hasHostname();
                // The raw, untrimmed text is passed only when it is not blank. For example, "
                // host " reports true with "  host ", and "   " reports false with "".
                chainStateListener.onChainStateChanged(hasHostname, hasHostname ? String.valueOf(s) : "");
            }
        });
    }

    public boolean validate() {
        return validator.validate(R.string.required_field, text -> hasHostname());
    }

    private boolean hasHostname() {
        // Text made only of whitespace counts as no hostname.
        String hostname = hostnameEditText.getText().toString().trim();
        return !TextUtils.isEmpty(hostname);
    }

    private void openBonjourManager(View v) {
        BonjourManagerFragment bonjourManagerFragment = new BonjourManagerFragment();
        // Picking an entry in the discovery screen calls onConnectionSelected with that entry.
        bonjourManagerFragment.setListener(connectionItem -> onConnectionSelected(connectionItem));

        // The discovery screen replaces content_frame on the back stack, so Back returns to the
        // editor.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, bonjourManagerFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void onConnectionSelected(SuggestionItem connectionItem) {
        Connection connection = connectionItem.getConnection();

        // With no listener set, the selected connection is ignored.
        if (uriParsedListener != null) {
            uriParsedListener.onUriParsed(connection);
        }
    }

    /**
     * Extra watchers are added next to the chain-state watcher from init; they do not replace it.
     */
    public void addTextWatcher(TextWatcher listener) {
        hostnameEditText.addTextChangedListener(listener);
    }

    /**
     * Receives whether the field holds a non-blank hostname and, only in that case, its text.
     */
    public interface ChainStateListener {
        void onChainStateChanged(boolean hasHostname, String text);
    }

    public interface UriParsedListener {
        void onUriParsed(Connection connection);
    }

}
