/*
 * Base for connection editors. It inflates the shared form, links the collapsible SSH and Telnet
 * sections to their checkboxes, and binds the widgets to one EditModel that the helpers and editor
 * layouts also write into. onCreateView wires, in this order, the checkboxes, the alias, tag,
 * backspace and parent-group editors, the subclass hook, the two group helpers and the password
 * fields. onViewCreated then fills in missing SSH, Telnet and chaining settings and pushes them
 * into the helpers. Revealing a password first asks for the PIN or pattern when an app lock is on,
 * and the answer returns through onActivityResult with request code 100 for SSH and 110 for
 * Telnet.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.events.editor.helpers.GroupChangeListener;
import com.server.auditor.ssh.client.events.editor.helpers.GroupSelectionListener;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.widget.editors.BackspaceTypeEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

public abstract class BaseEditorFragment extends NewEditorFragment implements EditorCallback {

    /**
     * One model shared with tagsLayout, backspaceLayout and parentGroupLayout; the constructor
     * creates it, so it exists before onCreate.
     */
    protected EditModel editModel;
    protected GroupSelectionListener sshHelper;
    protected GroupChangeListener telnetHelper;

    /**
     * Record which sections are expanded. onResume applies them to the checkboxes again, so a
     * section stays open when the view is rebuilt.
     */
    private boolean sshVisible;
    private boolean telnetVisible;

    // Editors
    protected MaterialEditText aliasEditText;
    private ToggleButton sshPassLockButton;
    private ToggleButton telnetPassLockButton;
    private MaterialEditText sshPassEditText;
    private MaterialEditText telnetPassEditText;

    private CheckBox sshCheckBox;
    private CheckBox telnetCheckBox;

    protected CheckBox sharingCheckBox;

    protected LinearLayout sharingLayout;

    private LinearLayout expandableSsh;
    private LinearLayout expandableTelnet;

    /**
     * True until the first onViewCreated finishes. Only during that first run do existing SSH or
     * Telnet settings expand their sections on their own.
     */
    private boolean firstLaunch = true;

    protected ParentGroupEditorLayout parentGroupLayout;

    protected TagsEditorLayout tagsLayout;
    protected BackspaceTypeEditorLayout backspaceLayout;

    /**
     * Called from onCreateView after the shared editors are bound, but before that same call
     * creates sshHelper and telnetHelper.
     */
    protected abstract void onViewInflated(View view);

    public BaseEditorFragment() {
        this.editModel = new EditModel();
    }

    /**
     * Clears a startup snippet whose id is -1 on the passed connection itself, then stores the
     * connection under connection_bundle. The editor therefore never receives that snippet.
     */
    protected static Fragment withConnectionArgs(Fragment fragment, Connection editedConnection) {
        SnippetItem snippetItem = editedConnection.getSafeSshProperties().getStartupSnippet();

        if (snippetItem != null && snippetItem.getId() == -1) {
            editedConnection.getSafeSshProperties().setStartupSnippet(null);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("connection_bundle", editedConnection);
        fragment.setArguments(bundle);
        return fragment;
    }

    private GroupChangeListener createTelnetHelper(View rootView) {
        return new GroupChangeListener(getActivity(), getFragmentManager(),
                this.editModel.group, rootView);
    }

    private void setupCheckBoxes(View view) {

        sharingCheckBox = (CheckBox) view.findViewById(R.id.show_hide_sharing);
        sshCheckBox = (CheckBox) view.findViewById(R.id.show_hide_ssh);
        telnetCheckBox = (CheckBox) view.findViewById(R.id.show_hide_telnet);
        final TextView sshTitle = (TextView) view.findViewById(R.id.ssh_mosh_title);
        final TextView telnetTitle = (TextView) view.findViewById(R.id.telnet_title);

        sharingLayout = (LinearLayout) view.findViewById(R.id.sharing_layout);

        // Animate size changes of the children
        final ViewGroup sshFrameLayout = (ViewGroup) view.findViewById(R.id.ssh_layout);
        // The same 200 ms linear CHANGING transition is set on the SSH, Telnet and SSH field
        // containers, so each one animates its height as a section opens or closes.
        sshFrameLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        sshFrameLayout.getLayoutTransition().setDuration(200);
        sshFrameLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());

        final ViewGroup telnetFrameLayout = (ViewGroup) view.findViewById(R.id.telnet_layout);
        telnetFrameLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        telnetFrameLayout.getLayoutTransition().setDuration(200);
        telnetFrameLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());


        final ViewGroup sshExpLayout = (ViewGroup) view.findViewById(R.id.ssh_fields_layout);
        sshExpLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        sshExpLayout.getLayoutTransition().setDuration(200);
        sshExpLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());


        expandableSsh = view.findViewById(R.id.expandable_ssh);

        expandableTelnet = view.findViewById(R.id.expandable_telnet);


        // One listener serves both section checkboxes, told apart by view id. Unchecked SSH shows
        // the combined SSH/Mosh title in the title colour and hides its fields; checked SSH shows
        // the SSH-only title in the description colour. Telnet swaps colour and visibility but
        // keeps its text. The helpers this listener calls are created by onCreateView right after
        // this setup, before any toggle can fire.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            switch (buttonView.getId()) {
                case R.id.show_hide_ssh:
                    sshVisible = isChecked;
                    if (!isChecked) {
                        sshTitle.setText(getString(R.string.ssh_mosh));
                        // The colour comes from the title's theme; a missing attribute gives
                        // colour 0, and recycle releases the array.
                        TypedArray a = sshTitle.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
                        int color = a.getInt(0, 0);
                        a.recycle();
                        sshTitle.setTextColor(color);

                        expandableSsh.setVisibility(View.GONE);
                    } else {
                        sshTitle.setText(getString(R.string.ssh));
                        TypedArray a = sshTitle.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
                        int color = a.getInt(0, 0);
                        a.recycle();
                        sshTitle.setTextColor(color);

                        expandableSsh.setVisibility(View.VISIBLE);
                    }
                    sshHelper.setExpanded(sshVisible);
                    break;
                case R.id.show_hide_telnet:
                    telnetVisible = isChecked;
                    if (!isChecked) {
                        expandableTelnet.setVisibility(View.GONE);
                        TypedArray a = telnetTitle.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
                        int color = a.getInt(0, 0);
                        a.recycle();
                        telnetTitle.setTextColor(color);

                    } else {
                        expandableTelnet.setVisibility(View.VISIBLE);
                        TypedArray a = telnetTitle.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
                        int color = a.getInt(0, 0);
                        a.recycle();
                        telnetTitle.setTextColor(color);
                    }
                    telnetHelper.setExpanded(telnetVisible);
                    break;
            }
        };

        sshCheckBox.setOnCheckedChangeListener(listener);
        telnetCheckBox.setOnCheckedChangeListener(listener);

        // Tapping a header toggles its checkbox, which in turn fires the listener above.
        View.OnClickListener sshTelnetLayoutClickListener = v -> {
            switch (v.getId()) {
                case R.id.ssh_head_layout:
                    sshCheckBox.toggle();
                    break;
                case R.id.telnet_head_layout:
                    telnetCheckBox.toggle();
                    break;
            }
        };
        view.findViewById(R.id.ssh_head_layout).setOnClickListener(sshTelnetLayoutClickListener);
        view.findViewById(R.id.telnet_head_layout).setOnClickListener(sshTelnetLayoutClickListener);

        // The sharing flag is written straight to the model on every change.
        sharingCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editModel.shared = isChecked;
        });
    }

    /**
     * The flag changes at once, but the check is posted to the view's message queue so it runs
     * after the current work. CompoundButton calls its listener only when the state actually
     * changes, so posting for a box that is already checked has no further effect.
     */
    protected void showSshSection() {
        this.sshVisible = true;
        sshCheckBox.post(() -> sshCheckBox.setChecked(true));

    }

    protected void showTelnetSection() {
        this.telnetVisible = true;
        telnetCheckBox.post(() -> telnetCheckBox.setChecked(true));
    }

    /**
     * Reads the text field rather than editModel.alias, so it returns what is typed now.
     */
    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    /**
     * A null backspace type counts as disabled.
     */
    public boolean isBackspaceEnabled() {
        return editModel.backspaceType != null && editModel.backspaceType;
    }

    public GroupDBModel getGroup() {
        return this.editModel.group;
    }

    protected void setupEditors(View content) {
        aliasEditText = (MaterialEditText) content.findViewById(R.id.alias_edit_text);
        parentGroupLayout = (ParentGroupEditorLayout) content.findViewById(R.id.parent_group_item_layout);
        tagsLayout = (TagsEditorLayout) content.findViewById(R.id.tag_editor_layout);
        tagsLayout.init(getFragmentManager());
        tagsLayout.setHostEditModel(editModel);

        backspaceLayout = (BackspaceTypeEditorLayout) content.findViewById(R.id.backspace_type_editor_layout);
        backspaceLayout.setHostEditModel(editModel);
        backspaceLayout.setBackspaceType(editModel.backspaceType);
    }

    protected GroupSelectionListener createSshHelper(View rootView) {
        return new GroupSelectionListener(getActivity(), getFragmentManager(), this.editModel.group,
                rootView);
    }

    /**
     * Sets both the model and the field; setupEditors must have run, since it assigns the field.
     */
    public void setAlias(String alias) {
        this.editModel.alias = alias;
        aliasEditText.setText(alias);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match setupPassLock: 100 for the SSH password, 110 for Telnet. Only
        // RESULT_OK checks the toggle and unmasks the field; any other result leaves it masked,
        // because the click handler had already unchecked the toggle. Theme id 0 picks the blue
        // drawable, and any other id picks the green one.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                sshPassLockButton.setChecked(true);
                if (AppSettings.getInstance().getThemeId() == 0) {
                    // blue
                    sshPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
                } else {
                    // green
                    sshPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
                }
                sshPassEditText.setTransformationMethod(null);
            }
        } else if (requestCode == 110) {
            if (resultCode == Activity.RESULT_OK) {
                telnetPassLockButton.setChecked(true);
                if (AppSettings.getInstance().getThemeId() == 0) {
                    // blue
                    telnetPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
                } else {
                    // green
                    telnetPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
                }
                telnetPassEditText.setTransformationMethod(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // getLong returns 0 when the key is absent, so the lookup then runs with id 0.
            long groupId = bundle.getLong("group_id");
            this.editModel.group = SAFactory.getInstance().getGroupDBAdapter().
                    getItemByLocalId(groupId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.config_editor_base_fragment, container, false);
        setupCheckBoxes(view);
        setupEditors(view);
        onViewInflated(view);
        // Both helpers receive editModel.group as it stands when the view is created, which is
        // after onCreate has looked it up.
        this.sshHelper = createSshHelper(view);
        telnetHelper = createTelnetHelper(view);

        // Both sections use the same inner ids, so each password field and lock button is looked
        // up inside its own container. expandableSsh and expandableTelnet come from
        // setupCheckBoxes, which is why that runs first.
        TextInputLayout sshTil = (TextInputLayout) expandableSsh.findViewById(R.id.text_input_layout_pass);
        sshPassEditText = (MaterialEditText) sshTil.getEditText();


        sshPassLockButton = (ToggleButton) expandableSsh.findViewById(R.id.pass_lock_button);
        setupPassLock(sshPassLockButton, sshPassEditText, 100);

        TextInputLayout telnetTil = (TextInputLayout) expandableTelnet.findViewById(R.id.text_input_layout_pass);
        telnetPassEditText = (MaterialEditText) telnetTil.getEditText();


        telnetPassLockButton = (ToggleButton) expandableTelnet.findViewById(R.id.pass_lock_button);
        setupPassLock(telnetPassLockButton, telnetPassEditText, 110);

        // The parent group editor needs both helpers, so they are created above first.
        parentGroupLayout.setListeners(getFragmentManager(),
                this.sshHelper,
                this.telnetHelper);
        parentGroupLayout.setHostEditModel(this.editModel);
        return wrapContentView(view);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the sections recorded as expanded, including those flagged by onViewCreated,
        // which runs before onResume.
        if (this.sshVisible) {
            showSshSection();
        }

        if (this.telnetVisible) {
            showTelnetSection();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tagsLayout.setTags(this.editModel.tags);
        // An id of -1 marks a new, unsaved item, which opens with the SSH section expanded.
        if (this.editModel.id == -1L) {
            showSshSection();
        }
        // Missing settings are replaced with empty ones, so the helpers never get null. Existing
        // settings expand their section only on the first view creation; after that, the user's
        // choice in sshVisible and telnetVisible is kept. For example, a host with SSH settings
        // but no Telnet gets an empty TelnetProperties and only the SSH section opens.
        if (this.editModel.sshProperties == null) {
            this.editModel.sshProperties = new SshProperties();
        } else if (firstLaunch) {
            this.sshVisible = true;
        }
        if (this.editModel.telnetProperties == null) {
            this.editModel.telnetProperties = new TelnetProperties();
        } else if (firstLaunch) {
            this.telnetVisible = true;
        }

        if (this.editModel.chainingHost == null)
            this.editModel.chainingHost = new ChainingHost();

        // Properties are handed over before updateViews, so the views show these values.
        sshHelper.setSshProperties(editModel.sshProperties);
        sshHelper.updateViews();
        telnetHelper.setTelnetProperties(editModel.telnetProperties);
        telnetHelper.updateViews();
        sshHelper.setChainingHost(editModel.chainingHost);

        if (editModel.group != null) {
            parentGroupLayout.setParentGroup(editModel.group);
        }
        firstLaunch = false;

    }

    /**
     * ToggleButton flips its state before this click listener runs, so isChecked is the state the
     * user asked for. With an app lock set, revealing goes through PinScreenActivity, or
     * LockPatternActivity when a pattern is set, and the toggle stays unchecked until
     * onActivityResult confirms. With no lock, the field is unmasked at once. Unchecking always
     * masks the field again.
     */
    private void setupPassLock(ToggleButton passLockButton, final MaterialEditText passEditText, final int requestCode) {
        passLockButton.setOnClickListener(
                v -> {
                    ToggleButton reqBtn = (ToggleButton) v;
                    if (reqBtn.isChecked()) {
                        // User click unlock button
                        if (LockChecker.isLockEnabled(getActivity())) {
                            Intent intent = new Intent(getActivity(),
                                    PinScreenActivity.class);
                            intent.setAction("pin_screen_action_confirm");
                            if (LockChecker.isPatternLockEnabled(getActivity())) {
                                intent = new Intent(getActivity(),
                                        LockPatternActivity.class);
                                intent.putExtra("theme_id", AppSettings.getInstance().getThemeId());
                                intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                            }
                            // Rollback state
                            reqBtn.setChecked(false);
                            startActivityForResult(intent, requestCode);
                        } else {
                            // Unlock PasswordEditText without password verification
                            if (AppSettings.getInstance().getThemeId() == 0) {
                                // blue
                                passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
                            } else {
                                // green
                                passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
                            }
                            passEditText.setTransformationMethod(null);
                        }
                    } else {
                        // User click lock button
                        if (AppSettings.getInstance().getThemeId() == 0) {
                            // blue
                            passLockButton.setBackgroundResource(R.drawable.btn_pass_lock_blue);
                        } else {
                            // green
                            passLockButton.setBackgroundResource(R.drawable.btn_pass_lock_green);
                        }
                        passEditText.setTransformationMethod(new PasswordTransformationMethod());
                    }
                }
        );

    }

    /**
     * Keeps model and layout in step; backspaceLayout must already be bound by setupEditors.
     */
    public void setBackspaceType(Boolean value) {
        editModel.backspaceType = value;
        backspaceLayout.setBackspaceType(value);
    }
}
