/*
 * Edits or creates a proxy definition (HTTP, SOCKS or SOCKS4 type, host, port and an optional
 * identity) and hands the result to an OnProxySelectedListener. newInstance packs the proxy to
 * edit and a flag for the identity editor into arguments. onCreate reads them and marks the window
 * secure until onDestroy. onCreateView builds the form, prefills it from the proxy and attaches
 * validators. Edits to host or port refresh the options menu, where saving is gated by a silent
 * check, and saveChanges re-runs the same checks with error messages before building a new Proxy
 * from the form.
 */
package com.server.auditor.ssh.client.fragments.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.base.EditorFragment;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.utils.HostValidator;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.ValidationCondition;
import com.server.auditor.ssh.client.callbacks.EditorCallback;

import java.util.Arrays;

public class CreateProxyFragment extends EditorFragment implements EditorCallback {

    private Spinner typeSpinner;
    private MaterialEditText hostEditText;
    private MaterialEditText portEditText;
    private IdentityEditorLayout identityLayout;

    /**
     * Non-null means edit mode; it decides the title and how the form is prefilled.
     */
    private Proxy proxy;
    /**
     * Holds the identity chosen while creating a new proxy; in edit mode the choice is written
     * into proxy instead.
     */
    private Identity identity;
    private OnProxySelectedListener proxyListener;
    /**
     * Passed to the identity editor through setHideShared; stays true when the argument is absent.
     */
    private boolean hideShared = true;

    private FieldValidator hostValidator;
    private FieldValidator portValidator;

    public interface OnProxySelectedListener {
        void onProxySelected(Proxy proxy);
    }

    @Override
    public int getTitleResId() {
        return proxy != null ? R.string.proxy_edit : R.string.proxy_new;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always stores this key, even for a null proxy, and reading that back yields
        // null, so the fragment stays in create mode.
        if (getArguments() != null && getArguments().containsKey("proxy_key")) {
            proxy = getArguments().getParcelable("proxy_key");
        }

        if (getArguments() != null && getArguments().containsKey("hide_shared")) {
            hideShared = getArguments().getBoolean("hide_shared");
        }

        Activity activity = getActivity();
        if (activity != null) {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays while the
            // form is shown; onDestroy clears it again.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.proxy_edit_fragment, container, false);

        // Set up before the fields are filled, because fillForm below selects an entry in this
        // spinner.
        setupTypeSpinner(view);

        hostEditText = view.findViewById(R.id.editForHostOfProxy);
        portEditText = view.findViewById(R.id.editForPortOfProxy);
        identityLayout = view.findViewById(R.id.identity_editor_layout);
        identityLayout.setHideShared(hideShared);
        identityLayout.initialize(getFragmentManager(), null);
        identityLayout.setIdentityChangedListener(new IdentityEditorLayout.IdentityChangedListener() {
            @Override
            public void onIdentityChanged(Identity result) {
                if (proxy != null) {
                    proxy.setIdentity(result);
                } else {
                    identity = result;
                }
            }
        });

        fillForm();
        setupValidators();

        return wrapContentView(view);
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onDestroy();
    }

    @Override
    public boolean isSaveDisabled() {
        // Uses the message-free checks so the menu can be re-evaluated on every keystroke without
        // showing errors.
        return !validate();
    }

    @Override
    public void initContent() {
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to host or port rebuilds the options menu, so the save state follows
                // the input.
                getActivity().invalidateOptionsMenu();
            }
        };

        hostEditText.addTextChangedListener(textWatcher);
        portEditText.addTextChangedListener(textWatcher);
    }

    private void fillForm() {
        if (proxy != null) {
            // Position 0 maps to HTTP, 1 to SOCKS and 2 to SOCKS4, here and in buildProxy; an HTTP
            // proxy leaves the spinner at its current selection, which is 0 on a fresh form.
            if (proxy.getType() == ProxyType.socks) {
                typeSpinner.setSelection(1);
            } else if (proxy.getType() == ProxyType.socks4) {
                typeSpinner.setSelection(2);
            }

            hostEditText.setText(proxy.getHost());
            portEditText.setText(String.valueOf(proxy.getPort()));
            if (proxy.getIdentity() != null) {
                identityLayout.setIdentity(proxy.getIdentity(), false, false);
            }
        } else {
            // In create mode this pushes the stored identity, null on first display, into the
            // editor.
            identityLayout.setIdentity(identity, false, false);
        }
    }

    private Proxy buildProxy() {
        // Starts as SOCKS, so any position other than 0 or 2 builds a SOCKS proxy.
        ProxyType type = ProxyType.socks;

        if (typeSpinner.getSelectedItemPosition() == 0) {
            type = ProxyType.http;
        } else if (typeSpinner.getSelectedItemPosition() == 2) {
            type = ProxyType.socks4;
        }

        String host = hostEditText.getText().toString();

        int port;

        // An empty port falls back to a default for the type: HTTP with an empty field gives 3128,
        // SOCKS or SOCKS4 gives 1080.
        if (!TextUtils.isEmpty(portEditText.getText().toString())) {
            port = Integer.parseInt(portEditText.getText().toString());
        } else {
            port = type == ProxyType.http ? 3128 :
                    1080;
        }

        // The identity is read from the editor rather than from the fields, and a new Proxy object
        // is returned instead of the edited instance.
        return new Proxy(type, host, port, identityLayout.getIdentity());
    }

    @Override
    protected void saveChanges() {
        // Stops at the first failing check, which shows its error on the field.
        if (!validateWithMessages()) {
            return;
        }

        // The editor is popped before the listener is called, and the listener is called without a
        // null check, so setOnProxySelectedListener must run before the user can save.
        getFragmentManager().popBackStack();
        proxyListener.onProxySelected(buildProxy());
    }

    private void setupTypeSpinner(View view) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.headerspiner,
                Arrays.asList(getResources().getStringArray(R.array.proxy_type)));
        adapter.setDropDownViewResource(R.layout.simple_list_item);

        typeSpinner = view.findViewById(R.id.choose_proxy_type);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is HTTP; every other position shares the SOCKS default-port hint.
                if (position == 0) {
                    portEditText.setHint(getString(R.string.proxy_http_default_port));
                } else {
                    portEditText.setHint(getString(R.string.proxy_socks_default_port));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupValidators() {
        hostValidator = new FieldValidator(hostEditText);
        portValidator = new FieldValidator(portEditText);
    }

    private boolean validateWithMessages() {
        // The && chain runs its checks in order and stops at the first failure, so at most one
        // message appears: empty host, then malformed host, then a port of 65536 or more.
        return hostValidator.validate(R.string.required_field, new ValidationCondition<String>() {
            @Override
            public boolean isValid(String value) {
                return !TextUtils.isEmpty(value);
            }
        }) && hostValidator.validate(R.string.error_incorrect_format, new ValidationCondition<String>() {
            @Override
            public boolean isValid(String value) {
                return HostValidator.isValid(value);
            }
        }) && portValidator.validate(R.string.error_incorrect_port, new ValidationCondition<String>() {
            @Override
            public boolean isValid(String value) {
                // An empty port passes because buildProxy supplies a default for the chosen type.
                return TextUtils.isEmpty(value) || Integer.parseInt(value) < 65536;
            }
        });
    }

    private boolean validate() {
        // Applies the same three conditions as validateWithMessages through isValid, which shows
        // no messages, so the two methods must change together.
        return hostValidator.isValid(new ValidationCondition<String>() {
            @Override
            public boolean isValid(String value) {
                return !TextUtils.isEmpty(value);
            }
        }) && hostValidator.isValid(new ValidationCondition<String>() {
            @Override
            public boolean isValid(String value) {
                return HostValidator.isValid(value);
            }
        }) && portValidator.isValid(new ValidationCondition<String>() {
            @Override
            public boolean isValid(String value) {
                return TextUtils.isEmpty(value) || Integer.parseInt(value) < 65536;
            }
        });
    }

    public static CreateProxyFragment newInstance(Proxy proxy, boolean hideShared) {
        Bundle arguments = new Bundle();
        // A null proxy still writes the key, which onCreate reads back as create mode.
        arguments.putParcelable("proxy_key", proxy);
        arguments.putBoolean("hide_shared", hideShared);
        CreateProxyFragment fragment = new CreateProxyFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setOnProxySelectedListener(OnProxySelectedListener proxyListener) {
        this.proxyListener = proxyListener;
    }

}
