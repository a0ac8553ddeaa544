/*
 * Turns text typed into one field into a connection target and starts a terminal session for it.
 * Each edit filters the suggestions and is parsed again into connectUri, a URI that is null when
 * no host can be read. The connect button and the Enter or Done key start a session only while
 * that URI is non-null. A picked suggestion either fills the field or starts its own connection.
 * Session starts and SessionEvent bus events go to an optional SessionListener. The fragment is on
 * the bus from onCreate to onDestroy, and hides the shared background while its view exists.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.crystalnix.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.SessionStartCallback;
import com.server.auditor.ssh.client.connection.events.SessionEvent;
import com.server.auditor.ssh.client.events.BackgroundVisibilityEvent;
import com.server.auditor.ssh.client.fragments.basebackground.LayoutUtilsProvider;
import com.server.auditor.ssh.client.fragments.basebackground.SimpleBackgroundFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.SuggestionsFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ssh.terminal.pages.TerminalPage;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.HostValidator;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarColorUtils;

import java.net.URI;

import org.greenrobot.eventbus.Subscribe;

public class QuickConnectFragment extends SimpleBackgroundFragment
        implements TerminalPage {

    /**
     * Keywords that normalizeInput accepts only when followed by a space; a match turns the first
     * whitespace run into "://".
     */
    private static final String[] SCHEMES = new String[] {
      "ssh",
      "mosh",
      "telnet"
    };

    /**
     * Created once per fragment; setupSuggestions puts this same instance into the container again
     * on every view creation.
     */
    private final SuggestionsFragment suggestionsFragment = new SuggestionsFragment();
    protected EditText editText;
    /**
     * Latest parse of the field text, or null when no host could be read; the button and the
     * editor action both check it before connecting.
     */
    private URI connectUri;
    private SessionListener sessionListener;
    /**
     * Turns true on the first text change, so local suggestions are switched on just once.
     */
    private boolean textEdited = false;

    /**
     * The loading flag comes from isSuggestionsEnabled, which returns false here but can be
     * overridden by a subclass.
     */
    private void setupSuggestions() {
        suggestionsFragment.setLoading(isSuggestionsEnabled());
        suggestionsFragment.setListener(new SuggestionsFragment.SuggestionListener() {

            private void setSuggestionText(CharSequence suggestionText) {
                editText.setText(suggestionText);
                // Puts the cursor at the end of the inserted text; setText also fires
                // afterTextChanged, so connectUri is parsed again from the suggestion.
                editText.setSelection(editText.getText().length());
                editText.requestFocus();
            }

            @Override
            public void onSuggestionConnect(Suggestion suggestion) {
                // A suggestion without a connection only fills the field, and the user then
                // connects from the parsed text; one with a connection starts at once.
                if (suggestion.getConnection() == null) {
                    setSuggestionText(suggestion.getText());
                } else {
                    startSession(suggestion.getConnection());
                }
            }

            @Override
            public void onSuggestionSelected(Suggestion suggestion) {
                setSuggestionText(suggestion.getText());
            }
        });
        // replace swaps out whatever fragment the container already holds, so a recreated view
        // does not keep an earlier one.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.suggestion_container, suggestionsFragment);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unregistered in onDestroy, not onDestroyView, so session events still arrive while the
        // view is torn down.
        BusProvider.getInstance().register(this);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            ToolbarColorUtils.setToolbarColor(toolbar, ThemeUtils.getThemeColor(getActivity(), R.attr.toolbarElementColor));
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.quick_connect, container, false);
        // The suggestion listener is set before setupViews attaches the text watchers that call
        // into suggestionsFragment.
        setupSuggestions();
        setupViews(view);
        // Hides the activity's shared background here; onDestroyView shows it again.
        postBackgroundState(false);
        return wrapWithBackground(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with postBackgroundState(false) in onCreateView, so the shared background comes
        // back once this view is gone.
        postBackgroundState(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldShowKeyboard()) {
            // Posting defers the keyboard request until the field has been attached and laid out.
            editText.post(() -> {
                InputMethodManager imm =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            });
        }
    }

    @Subscribe
    public void onSessionCreated(final SessionEvent event) {
        // A @Subscribe method with the default thread mode runs on the thread that posted the
        // event, so the listener call is moved to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sessionListener != null) {
                    sessionListener.onConnectionRequested(event.connection);
                }

            }
        });
    }

    @Override
    public void onSearchCleared() {
        suggestionsFragment.onSearchCleared();
    }

    @Override
    public void onSuggestionsHidden() {
        suggestionsFragment.onSuggestionsHidden();
    }

    private void setupViews(View rootView) {
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.quickConnectLinearLayout);
        final Button connectBtn = (Button) rootView.findViewById(R.id.buttonConnect);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when the input did not parse; afterTextChanged also disables the
                // button in that case.
                if (connectUri != null) {
                    startSession(createActiveConnection(connectUri));
                }
            }
        });
        setupEditText(linearLayout, connectBtn);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The colour only follows whether the field is empty, while the enabled state
                // follows whether the text parses, so "abc def" shows the accent colour on a
                // disabled button.
                if (s.length() > 0) {
                    connectBtn.setTextColor(getActivity().getResources().getColor(R.color.accent));
                } else {
                    connectBtn.setTextColor(getActivity().getResources().getColor(R.color.black_alpha_38));
                }
            }
        });
    }

    @Override
    protected View wrapWithBackground(View view) {
        View rootLayout = View.inflate(getActivity(), R.layout.base_fragment_with_bg, null);
        ViewGroup contentFrame = (ViewGroup) rootLayout.findViewById(R.id.content_frame);
        contentFrame.addView(view);
        // A true "without_bg" argument stretches the content to full width and skips the margins
        // and background.
        if (getArguments() != null && getArguments().getBoolean("without_bg")) {
            ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentFrame.setLayoutParams(params);
        } else {
            LayoutUtilsProvider.applyContentMargin(rootLayout, contentFrame, R.dimen.layout_util_no_top_margin);
            LayoutUtilsProvider.applyBackground(rootLayout);
        }
        return rootLayout;
    }

    protected void postBackgroundState(boolean visible) {
        BusProvider.getInstance().post(new BackgroundVisibilityEvent(visible));
    }

    @Override
    public int getTitleRes() {
        return R.string.quick_connect_title;
    }

    @Override
    public boolean onOptionSelected(int which) {
        // No options are handled here, so every choice is reported as not consumed.
        return false;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    private void hideKeyboard() {
        // The window token comes from the fragment's view, so nothing is done when there is no
        // view or the fragment is not visible.
        if (getView() != null && isVisible()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void startSession(final Connection connection) {
        hideKeyboard();
        // Clearing the field fires afterTextChanged with "", which parses to null and disables the
        // button until new text is typed.
        editText.setText(null);
        TerminalConnectionManager.startTerminalSession(
                getActivity(),
                connection,
                new SessionStartCallback() {
                    @Override
                    public void onSessionStarted(int sessionId) {
                        if (sessionListener != null) {
                            // The connection captured by this method goes out with the session id,
                            // so the listener sees what was started.
                            sessionListener.onSessionStarted(sessionId, connection);
                        }
                    }
                });
    }

    private String withTrailingSpace(String s) {
        return s + " ";
    }

    private URI parseInput(String input) {
        String normalizedInput = normalizeInput(input, "none");
        URI connectUri = createUri(normalizedInput);
        // Only input that begins with "telnet " gets the command-style retry, which runs on the
        // raw text because "telnet -l root h" does not form a valid URI after normalizing.
        if ((connectUri == null ||
                TextUtils.isEmpty(connectUri.getHost()) ||
                connectUri.toString().contains(" ") ||
                !HostValidator.isValid(connectUri)) &&
                normalizedInput.startsWith("telnet")) {
            connectUri = parseTelnetCommand(input);
        }

        // A parse without a host counts as no target.
        return connectUri == null || TextUtils.isEmpty(connectUri.getHost()) ? null : connectUri;
    }

    private URI parseTelnetCommand(String input) {
        try {
            // Handles "telnet H", "telnet H P", "telnet -l U H" and "telnet -l U H P", with port
            // 23 when none is given. Example: "telnet h 2323" splits into three words, so the port
            // is 2323.
            String[] arguments = input.split("\\s+");
            if (arguments.length == 2) {
                return HostValidator.buildUri(arguments[1], null, 23);
            } else if (arguments.length == 3) {
                // This branch does not check for "-l": "telnet -l root" fails in parseInt, and the
                // catch turns that into null.
                return HostValidator.buildUri(arguments[1], null, Integer.parseInt(arguments[2]));
            } else if (arguments.length == 4 && arguments[1].trim().equals("-l")) {
                return HostValidator.buildUri(arguments[3], arguments[2], 23);
            } else if (arguments.length == 5 && arguments[1].trim().equals("-l")) {
                // In the -l forms the word after "-l" is the second argument of buildUri and the
                // host is the fourth word.
                return HostValidator.buildUri(arguments[3], arguments[2], Integer.parseInt(arguments[4]));
            }
        } catch (Exception e) {
            //nothing
        }
        // Reached for any other word count or any exception, such as a port that is not a number.
        return null;
    }

    private EditText setupEditText(LinearLayout linearLayout, View connectBtn) {
        this.editText = (EditText) linearLayout.findViewById(R.id.quick_connect_edit_text);
        this.editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        CompletionInfo[] completionInfos = {
                new CompletionInfo(1, 0, "ssh"),
                new CompletionInfo(2, 0, "telnet"),
                new CompletionInfo(3, 0, "mosh")};
        // Offers the three scheme keywords to the input method as completions.
        imm.displayCompletions(this.editText, completionInfos);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Starts a session on a hardware Enter or the Done action, and returns false only
                // after starting one. Any other action, or one with no parsed target, returns
                // true, which marks it handled.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (connectUri != null) {
                        startSession(createActiveConnection(connectUri));
                        return false;
                    }
                }
                return true;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no op
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!textEdited) {
                    textEdited = true;
                    //enable local suggestions
                    suggestionsFragment.setShowLocal(true);
                }
                // Every edit, even one that does not parse, updates the suggestion filter before
                // the text is parsed.
                suggestionsFragment.filterSuggestions(s.toString());
                connectUri = parseInput(s.toString());
                // The watcher also accepts a null button, in which case only connectUri is
                // updated.
                if (connectBtn != null) {
                    connectBtn.setEnabled(connectUri != null);
                }
            }
        });
        return editText;
    }

    private ActiveConnection createActiveConnection(URI connectUri) {
        int port = getDefaultPort(connectUri);
        ActiveConnection activeConnection = new ActiveConnection(connectUri.getHost());
        Identity identity = null;
        if (connectUri.getUserInfo() != null) {
            // The identity comes from the URI user part only; the other fields are left null or
            // false.
            identity = new Identity(connectUri.getUserInfo(), null, null, false);
        }
        ConnectionRemoteProperties connectionRemoteProperties = null;
        if (connectUri.getScheme().equals("ssh")) {
            connectionRemoteProperties = new SshProperties();
        } else if (connectUri.getScheme().equals("mosh")) {
            connectionRemoteProperties = new SshProperties();
            ((SshProperties)connectionRemoteProperties).setUseMosh(true);
        } else if (connectUri.getScheme().equals("telnet")) {
            connectionRemoteProperties = new TelnetProperties();
        }

        if (connectionRemoteProperties != null) {
            connectionRemoteProperties.setPort(port);
            connectionRemoteProperties.setIdentity(identity);
            activeConnection.setConfig(ConnectionType.fromScheme(connectUri.getScheme()),
                    connectionRemoteProperties);
        } else {
            // With no keyword the host gets both configs. "h" gets ssh on 22 and telnet on 23,
            // while "h:2000" puts both on 2000, because an explicit port wins in both places.
            SshProperties sshProperties = new SshProperties();
            sshProperties.setUseMosh(false);
            sshProperties.setPort(connectUri.getPort() > 0 ? port : 22);
            sshProperties.setIdentity(identity);
            activeConnection.setConfig(ConnectionType.ssh, sshProperties);

            TelnetProperties telnetProperties = new TelnetProperties();
            telnetProperties.setPort(port);
            telnetProperties.setIdentity(identity);
            activeConnection.setConfig(ConnectionType.telnet, telnetProperties);
        }
        return activeConnection;
    }

    private int getDefaultPort(URI connectUri) {
        // 23 is the fallback for telnet and for the "none" scheme, and 22 is used for ssh and
        // mosh.
        int port = 23;
        if (connectUri.getScheme().equals("ssh")) {
            port = 22;
        } else if (connectUri.getScheme().equals("mosh")) {
            port = 22;
        }

        // URI.getPort returns -1 when no port is given, so only a positive port overrides the
        // default.
        if (connectUri.getPort() > 0) {
            port = connectUri.getPort();
        }
        return port;
    }

    private URI createUri(String normalizedInput) {
        URI uri;
        try {
            uri = URI.create(normalizedInput.replaceFirst(" -p ?", ":").trim());
        } catch (Exception exception) {
            return null;
        }
        return uri;
    }

    private String normalizeInput(String input, String defaultProtocol) {
        for (String scheme : SCHEMES) {
            if (input.startsWith(withTrailingSpace(scheme))) {
                return input.replaceFirst("\\s+", "://");
            }
        }
        // Text without a leading keyword gets defaultProtocol as its scheme; parseInput passes
        // "none".
        return String.format("%s://%s", defaultProtocol, input);
    }

    /**
     * Hook for subclasses; when true, onResume asks for the soft keyboard.
     */
    protected boolean shouldShowKeyboard() {
        return true;
    }

    protected boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * onSessionStarted comes from the terminal start callback, and onConnectionRequested comes
     * from a SessionEvent on the bus.
     */
    public interface SessionListener {
        void onSessionStarted(int sessionId, Connection connection);
        void onConnectionRequested(Connection connection);
    }
}
