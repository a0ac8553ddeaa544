/*
 * Base editor for local terminal hosts, with subclasses for creating, editing and copying.
 * onCreate resolves an optional parent group, and subclasses call loadConnection after it to fill
 * editModel before any view exists. onCreateView binds and sets up the widgets, and onViewCreated
 * copies editModel into them through fillViews. While editing, the shell spinner and path field
 * keep shellType in step. saveHost validates, resolves the final path, and updates the host when
 * editModel.hostId is not -1 or creates one otherwise, then leaves the screen.
 */
package com.server.auditor.ssh.client.fragments.editors.local.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.exceptions.HostSaveException;
import com.server.auditor.ssh.client.fragments.editors.base.EditModel;
import com.server.auditor.ssh.client.fragments.editors.base.NewEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.platform.os.OsType;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.groupproperties.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.groupproperties.SshPropertiesLoader;
import com.server.auditor.ssh.client.utils.groupproperties.TelnetPropertiesLoader;
import com.server.auditor.ssh.client.utils.hosts.HostManager;
import com.server.auditor.ssh.client.utils.shell.ShellUtils;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.ValidationCondition;

public abstract class LocalConfigEditorFragment extends NewEditorFragment
        implements EditorCallback, ParentGroupEditorLayout.OnGroupAppliedListener {

    protected MaterialEditText aliasEdit;
    private SnippetEditorLayout snippetEditor;
    protected ParentGroupEditorLayout parentGroupEditor;
    protected TagsEditorLayout tagsEditor;
    private MaterialEditText pathEdit;
    private CharsetEditorLayout charsetEditor;
    private FontEditorLayout fontEditor;
    private Spinner shellSpinner;
    /**
     * Follows the spinner through ShellType ordinals (0 SH, 1 BASH, 2 CUSTOM). It starts as BASH,
     * and the spinner listener, the path watcher and setLocalPath overwrite it.
     */
    private ShellType shellType = ShellType.BASH;
    private FieldValidator fieldValidator;
    /**
     * The same instance is handed to the parent group and tags editors in bindViews, so their
     * changes land in this model.
     */
    protected EditModel editModel = new EditModel();

    /**
     * Spinner positions are turned into ShellType with fromOrdinal, so R.array.LocalTerminal must
     * list its entries in enum order. A fourth entry would throw on selection.
     */
    private void setupShellSpinner() {
        String[] items = getActivity().getResources().getStringArray(R.array.LocalTerminal);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.headerspiner, items);
        adapter.setDropDownViewResource(R.layout.simple_list_item);
        shellSpinner.setAdapter(adapter);
        shellSpinner.setSelection(0);
        shellSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                shellType = ShellType.fromOrdinal(position);
                pathEdit.setHint(shellType.getHint());
                // Clearing the text sends an empty path to resolvePath, which fills in that
                // shell's default. The change inserts nothing (count 0), so the watcher does not
                // switch back to CUSTOM.
                if (shellType != ShellType.CUSTOM) {
                    pathEdit.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Only insertions (count > 0) force CUSTOM and move the spinner to position 2. Deletions leave
     * the type alone, which is why the spinner listener's own clearing does not loop.
     */
    private void watchPathEdit() {
        pathEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    shellType = ShellType.CUSTOM;
                    shellSpinner.setSelection(shellType.ordinal());
                }
            }
        });
    }

    /**
     * Must run after bindViews; otherwise pathEdit is still null.
     */
    private void createValidator() {
        fieldValidator = new FieldValidator(pathEdit);
    }

    /**
     * localProperties is created first when missing, because every later line dereferences it.
     * Stored font size 0 becomes null, so a host saved with 0 shows as having no font size of its
     * own.
     */
    protected void fillViews() {
        if (editModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }
        setAlias(editModel.alias);
        snippetEditor.setConfig(editModel.localProperties);
        snippetEditor.setStartupSnippet(editModel.localProperties.getStartupSnippet(), false, false, "");
        setColorScheme(editModel.localProperties.getColorScheme());
        Integer fontSize = editModel.localProperties.getFontSize();
        // A font size of 0 is treated as unset
        if(fontSize != null && fontSize == 0){
            fontSize = null;
        }
        editModel.localProperties.setFontSize(fontSize);
        parentGroupEditor.setHostEditModel(editModel);
        charsetEditor.setConfig(editModel.localProperties);
        charsetEditor.setCharset(editModel.localProperties.getCharset(), false, null);
        fontEditor.setConfig(editModel.localProperties);
        fontEditor.setFontSizeAndColor(editModel.localProperties.getColorScheme(), false, null);
        tagsEditor.setTags(editModel.tags);
        // An empty path leaves the spinner where setupShellSpinner put it.
        if (!TextUtils.isEmpty(editModel.localPath)) {
            setLocalPath(editModel.localPath);
        }
        GroupDBModel parentGroup = editModel.parentGroup;
        if (parentGroup != null) {
            parentGroupEditor.setParentGroup(parentGroup);
        }
    }

    /**
     * Writes the final path into localProperties. saveHost calls it after validation and before
     * the Host is built, so the saved properties hold the resolved path.
     */
    protected void applyPath() {
        if (editModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }
        editModel.localProperties.setLocalPath(resolvePath());
    }

    /**
     * Replaces any existing arguments. Subclasses read the connection back with the same
     * "connection_bundle" key in their onCreate.
     */
    protected static Fragment withConnectionArgs(Fragment fragment, Connection connection) {
        Bundle args = new Bundle();
        args.putParcelable("connection_bundle", connection);
        fragment.setArguments(args);
        return fragment;
    }

    public String getAliasText() {
        return aliasEdit.getText().toString();
    }

    /**
     * Typed text wins. An empty field falls back by spinner item id, which for an ArrayAdapter
     * equals the position: 0 gives the sh hint string and 1 gives the bash binary path. With 2
     * (custom) an empty path stays empty, but validateFields has already rejected that case.
     */
    protected String resolvePath() {
        String path = pathEdit.getEditableText().toString();
        if (TextUtils.isEmpty(path)) {
            if (shellSpinner.getSelectedItemId() == 0) {
                path = getString(R.string.path_local_sh_hint);
            } else if (shellSpinner.getSelectedItemId() == 1) {
                path = ShellUtils.getBinaryPath(getActivity(), "bash_bin");
            }
        }
        return path;
    }

    public GroupDBModel getParentGroup() {
        return editModel.parentGroup;
    }

    public void setAlias(String alias) {
        this.editModel.alias = alias;
        this.aliasEdit.setText(alias);
    }

    public void setLocalProperties(LocalProperties localProperties){
        this.editModel.localProperties = localProperties;
    }

    public void setColorScheme(final String colorScheme) {
        this.editModel.localProperties.setColorScheme(colorScheme);
    }

    /**
     * Reverses resolvePath. The sh hint string selects 0; the bash binary path or an empty path
     * selects 1; anything else is written into pathEdit and selects 2. With unbound views only the
     * model changes, and fillViews applies it later.
     */
    protected void setLocalPath(String localPath) {
        editModel.localPath = localPath;
        if (shellSpinner != null) {
            int position;
            if (getString(R.string.path_local_sh_hint).equals(localPath)) {
                position = 0;
            } else if (ShellUtils.getBinaryPath(getActivity(), "bash_bin").equals(localPath) ||
                    TextUtils.isEmpty(localPath)) {
                position = 1;
            } else {
                pathEdit.setText(localPath);
                position = 2;
            }
            shellSpinner.setSelection(position);
            shellType = ShellType.fromOrdinal(position);
        }
    }

    /**
     * Requires bindViews to have run. The spinner's initial selection is made before the path
     * watcher is attached.
     */
    protected void initViews() {
        this.aliasEdit.setHint(R.string.local_alias_hint);
        setupShellSpinner();
        watchPathEdit();
        createValidator();
    }

    /**
     * Only CUSTOM needs a non-empty path. SH and BASH pass with an empty field because resolvePath
     * supplies their default.
     */
    protected boolean validateFields() {
        return fieldValidator.validate(R.string.required_field, new ValidationCondition<String>() {
            @Override
            public boolean isValid(String path) {
                return shellType != ShellType.CUSTOM ||
                        !TextUtils.isEmpty(path);
            }
        });
    }

    /**
     * Bundle.getLong returns 0 when "group_id" is absent. So with connection arguments the lookup
     * uses local id 0, and the parent group stays whatever that returns until loadConnection
     * replaces it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            long selectedGroupLocalId = args.getLong("group_id");
            editModel.parentGroup = SAFactory.getInstance().getGroupDBAdapter().getItemByLocalId(selectedGroupLocalId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the superclass inflated at least one menu item; index 0 is treated as the save
        // action.
        menu.getItem(0).getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
    }

    /**
     * Binding must come before initViews, which uses the bound spinner and path field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.local_config_editor_fragment, container, false);
        bindViews(v);
        initViews();
        return wrapContentView(v);
    }

    /**
     * fillViews runs here, after any loadConnection from a subclass onCreate, so the loaded model
     * reaches the widgets.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillViews();
    }

    /**
     * Example: for a loaded host with hostId 12, the host gets id 12 and updateHost runs, and a
     * full sync starts only when it reports a change. A new host (hostId -1) is created with no
     * chaining host. When validation fails, or the update throws HostSaveException, the screen
     * stays open.
     */
    @Override
    public void saveHost() {
        if (!validateFields()) {
            return;
        }
        applyPath();
        // The address is always the local alias hint string, and an empty alias falls back to the
        // same string.
        final Host host = new Host(getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAliasText()) ?
                        getString(R.string.local_alias_hint) : getAliasText(),
                null, null, editModel.localProperties, getParentGroup(), editModel.backspaceType);
        host.setOsModelType(OsType.android);
        HostManager hostManager = SAFactory.getInstance().createHostManager(
                SAFactory.getInstance().getSyncServiceHelper());
        long hostDBId = editModel.hostId;
        if (hostDBId != -1) {
            host.setId(hostDBId);
            try {
                boolean hasHostBeenChanged = hostManager.updateHost(hostDBId,
                        host, null, tagsEditor.getTagsList());
                if (hasHostBeenChanged) {
                    SAFactory.getInstance().getSyncServiceHelper().startFullSync();
                }
            } catch (HostSaveException e) {
                // A failed update is logged and shown, and the screen stays open.
                Crashlytics.logException(e);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            hostManager.createHost(host, null, tagsEditor.getTagsList());
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Looks up every widget from the inflated layout and wires the group, tags, snippet, charset
     * and font editors to this fragment's manager. The group and tags editors share editModel, and
     * group changes come back through onGroupApplied.
     */
    protected void bindViews(View v) {
        aliasEdit = (MaterialEditText) v.findViewById(R.id.alias_edit_text);
        fontEditor = (FontEditorLayout) v.findViewById(R.id.local_font_editor_layout);
        fontEditor.setFragmentManagerAndGroup(getFragmentManager(), null);
        charsetEditor = (CharsetEditorLayout) v.findViewById(R.id.local_charset_editor_layout);
        charsetEditor.init(getFragmentManager(), null);
        charsetEditor.setUnderlineVisible(false);
        parentGroupEditor = (ParentGroupEditorLayout) v.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setListeners(getFragmentManager(), null, null);
        parentGroupEditor.setHostEditModel(editModel);
        parentGroupEditor.setOnGroupAppliedListener(this);
        tagsEditor = (TagsEditorLayout) v.findViewById(R.id.tags_editor_layout);
        tagsEditor.init(getFragmentManager());
        tagsEditor.setHostEditModel(editModel);

        snippetEditor = (SnippetEditorLayout) v.findViewById(R.id.snippet_editor_layout);
        snippetEditor.init(getFragmentManager(), null);
        snippetEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the clicked view's context to be an Activity.
                OnboardingActivity.start((Activity)v.getContext(), 100);
            }
        });
        pathEdit = (MaterialEditText) v.findViewById(R.id.path_local_edit_text);
        shellSpinner = (Spinner) v.findViewById(R.id.localTerminalSpinner);
    }

    /**
     * Only a Host supplies hostId, so any other Connection type is saved as a new host. Both the
     * connection and its local properties must be non-null. Only the model is filled, so it can
     * run before the views exist.
     */
    public void loadConnection(Connection connection) {
        if (connection instanceof Host) {
            editModel.hostId = connection.getId();
        }
        setLocalProperties(connection.getLocalProperties());
        editModel.alias = connection.getAlias();
        editModel.tags = TagsEditorLayout.extractTags(connection);
        editModel.localPath = connection.getLocalProperties().getLocalPath();
        editModel.parentGroup = findGroupFor(connection);
        editModel.backspaceType = connection.getBackspaceType();
    }

    @Override
    public void onGroupApplied(GroupDBModel parentGroup) {
        applyGroupDefaults(parentGroup);
    }

    /**
     * Returns null when the host row or its group id is missing. Otherwise it looks up the group
     * by that id.
     */
    private GroupDBModel findGroupFor(Connection host) {
        HostDBModel hostEntity =
                SAFactory.getInstance().getHostDBAdapter().getItemByLocalId(host.getId());
        if (hostEntity == null || hostEntity.getGroupId() == null) {
            return null;
        }
        return SAFactory.getInstance().getGroupDBAdapter().getItemByLocalId(hostEntity.getGroupId());
    }

    /**
     * The group's connection type decides which loader reads defaults: both_ssh_telnet and ssh use
     * the SSH properties, telnet uses Telnet, and any other type applies nothing. Charset is
     * filled only when the local one is empty; font and color when either is unset; the startup
     * snippet is always merged.
     */
    public void applyGroupDefaults(GroupDBModel groupModel) {
        ConnectionProperties groupProperties = null;
        if (groupModel != null) {
            final ConnectionType connectionType =
                    ConnectionTypeResolver.resolve(groupModel.getIdInDatabase());
            switch (connectionType) {
                case both_ssh_telnet:
                case ssh:
                    groupProperties = SshPropertiesLoader.load(groupModel.getIdInDatabase());
                    break;
                case telnet:
                    groupProperties = TelnetPropertiesLoader.load(groupModel.getIdInDatabase());
                    break;
            }
        }
        if (groupProperties != null) {
            if (TextUtils.isEmpty(editModel.localProperties.getCharset())) {
                charsetEditor.setCharset(groupProperties.getCharset(), true, null);
            }
            if (editModel.localProperties.getFontSize() == null
                    || TextUtils.isEmpty(editModel.localProperties.getColorScheme())) {
                fontEditor.setFontSizeAndColor(groupProperties.getColorScheme(), true, null);
            }
            snippetEditor.setMergeStartupSnippet(groupProperties.getStartupSnippet());
        }
    }

    @Override
    public void resetState(){
    }

    @Override
    public boolean isReplicating() {
        return false;
    }
}
