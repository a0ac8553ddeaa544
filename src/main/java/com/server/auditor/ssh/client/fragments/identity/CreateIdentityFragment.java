/*
 * Editor screen for creating or editing an SSH identity made of a title, username, password and
 * optional SSH key. Calling setEditedIdentity before the view exists switches to edit mode through
 * a positive localId, and onCreateView then fills the form from that identity. saveChanges
 * enforces the shared-owner rule and validation. buildModel turns the form into an
 * IdentityDBModel, and a duplicate check may show an alert whose overwrite button saves anyway.
 * saveModel puts or posts the model, pops the back stack, starts a full sync and posts an
 * IdentityWrapper on the bus.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.EditorFragment;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ui.DuplicateAlert;
import com.server.auditor.ssh.client.widget.UnsyncedDataDialog;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class CreateIdentityFragment extends EditorFragment implements EditorCallback {
    private EditText titleEditText;
    private MaterialEditText passwordEditText;
    private ToggleButton passLockButton;
    private IdentityEditorLayout identityEditorLayout;

    /**
     * Starts empty so a new identity form fills from blank values. setEditedIdentity replaces it
     * when editing.
     */
    private Identity identity = new Identity();

    /**
     * -1 marks a new identity. Any value above 0 means edit mode for the title, buildModel and
     * saveModel.
     */
    private long localId = -1;

    /**
     * Reads the form into a new model. In edit mode it also ties the model to the stored row so
     * the save updates that record. It hides the soft keyboard as a side effect, so each call
     * closes it.
     */
    public IdentityDBModel buildModel() {
        IdentityDBModel model = new IdentityDBModel(identityEditorLayout.getUsername(),
                identityEditorLayout.getPassword(),
                getTitle(),
                false);
        // The SSH key id is set only when a key is chosen in the editor layout.
        if (identityEditorLayout.getIdentity().getSshKey() != null) {
            model.setSshKeyId(identityEditorLayout.getIdentity().getSshKey().getIdInDatabase());
        }

        if (localId > 0) {
            // The server id and update time come from the stored row, since the form holds
            // neither.
            IdentityDBModel itemModel = SAFactory.getInstance().getIdentityDBAdapter()
                    .getItemByLocalId(localId);
            model.setIdOnServer(itemModel.getIdOnServer());
            model.setUpdatedAtTime(itemModel.getUpdatedAtTime());

            model.setIdInDatabase(localId);
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        model.setVisible(true);

        return model;
    }

    public String getTitle() {
        return titleEditText.getText().toString();
    }

    @Override
    public int getTitleResId() {
        // Chooses the toolbar title by mode: edit when localId is above 0, create otherwise.
        return localId > 0 ? R.string.edit_ssh_identity : R.string.create_new_identity;
    }

    /**
     * Keeps the identity model and the text field in step. It needs titleEditText, so it works
     * only after onCreateView.
     */
    public void setTitle(String title) {
        identity.setTitle(title);
        titleEditText.setText(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 100 is the lock confirmation started by passLockClickListener. On RESULT_OK the
        // toggle is checked and the password is shown in plain text, using the blue unlock
        // drawable for theme 0 and the green one for others. Any other result leaves the toggle
        // unchecked.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            passLockButton.setChecked(true);
            if (AppSettings.getInstance().getThemeId() == 0) {
                passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
            } else {
                passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
            }
            passwordEditText.setTransformationMethod(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // FLAG_SECURE keeps the window out of screenshots and screen recording while the
            // editor is open. onDestroy clears it.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The unsynced-data menu item appears only while the app reports unsynced data.
        if (AppSettings.getInstance().hasUnsyncedData()) {
            inflater.inflate(R.menu.unsynced_menu, menu);
        }

        ThemeUtils.tintMenuIcons(menu, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.create_identity,
                container, false);
        titleEditText = (EditText) view.findViewById(R.id.title_edit_text);
        identityEditorLayout =
                (IdentityEditorLayout) view.findViewById(R.id.identity_editor_layout);
        identityEditorLayout.initialize(getFragmentManager(), null);
        identityEditorLayout.setEditMode(true);

        // The lock button and the password field live inside the identity editor layout, so they
        // are looked up there rather than in the fragment view.
        passLockButton = (ToggleButton) identityEditorLayout.findViewById(R.id.pass_lock_button);
        passLockButton.setOnClickListener(passLockClickListener);

        passwordEditText = (MaterialEditText) identityEditorLayout.findViewById(R.id.password_edit_text);

        if (identity != null) {
            setTitle(identity.getTitle());
            identityEditorLayout.setIdentity(identity);
            // The shared section is hidden unless the identity is already shared or the user is a
            // team owner. A non-shared identity with a non-owner user hides it.
            identityEditorLayout.setHideShared(!(identity.isShared() || AppSettings.getInstance().isTeamOwner()));
        }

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
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.unsynced_data) {
            // The literal "identity" fills the placeholder in the unsynced-title string.
            String message = String.format(getString(R.string.unsynced_title), "identity");
            new UnsyncedDataDialog(getActivity(), message, item).show();

            // After the dialog opens, the item shows the attention icon at reduced alpha.
            item.setIcon(R.drawable.ic_unsynced_attention);
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isSaveDisabled() {
        // Save stays disabled until the editor layout reports it is ready to save.
        return !identityEditorLayout.isReadyToSave();
    }

    @Override
    public void initContent() {
        // Each username change invalidates the options menu, so isSaveDisabled is checked again.
        identityEditorLayout.getUsernameEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void saveChanges() {
        // A shared identity can be edited only by the team owner. Other users get an alert and
        // nothing is saved.
        if (identity.isShared() && !AppSettings.getInstance().isTeamOwner()) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.alert_edit_only_owner)
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        if (!identityEditorLayout.validate()) {
            return;
        }

        IdentityDBModel model = buildModel();

        // For a duplicate, saving waits for the alert's overwrite button; otherwise the model is
        // saved at once.
        boolean isDuplicate = checkDuplicateAndWarn(model, createOverwriteListener(model));
        if (!isDuplicate) {
            saveModel(model);
        }
    }

    private DialogInterface.OnClickListener createOverwriteListener(final IdentityDBModel model) {
        return (dialog, which) -> saveModel(model);
    }

    private View.OnClickListener passLockClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isChecked already holds the new toggle state, so true means the user asked to reveal
            // the password.
            if (passLockButton.isChecked()) {
                // Revealing the password requires confirming the PIN or pattern lock first
                if (LockChecker.isLockEnabled(getActivity())) {
                    Intent intent = new Intent(getActivity(), PinScreenActivity.class);
                    intent.setAction("pin_screen_action_confirm");
                    // When a pattern lock is enabled it replaces the PIN screen intent.
                    if (LockChecker.isPatternLockEnabled(getActivity())) {
                        intent = new Intent(getActivity(), LockPatternActivity.class);
                        intent.putExtra("theme_id", AppSettings.getInstance()
                                .getThemeId());
                        intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                    }
                    ((ToggleButton) v).setChecked(false);
                    startActivityForResult(intent, 100);
                } else {
                    if (AppSettings.getInstance().getThemeId() == 0) {
                        passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
                    } else {
                        passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
                    }
                    passwordEditText.setTransformationMethod(null);
                }
            } else {
                // Unchecking masks the password again and switches to the lock drawable for the
                // current theme.
                if (AppSettings.getInstance().getThemeId() == 0) {
                    passLockButton.setBackgroundResource(R.drawable.btn_pass_lock_blue);
                } else {
                    passLockButton.setBackgroundResource(R.drawable.btn_pass_lock_green);
                }
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            }
        }
    };

    /**
     * Must be called before onCreateView, which reads identity to fill the form. A positive itemId
     * turns on edit mode.
     */
    public void setEditedIdentity(long itemId, Identity editedItem) {
        localId = itemId;
        identity = editedItem;
    }

    private boolean checkDuplicateAndWarn(final IdentityDBModel model,
                                          DialogInterface.OnClickListener clickListener) {
        // Returns true when the model repeats an item that is not deleted, after showing the
        // duplicate alert with the given overwrite listener.
        boolean isDuplicate = SAFactory.getInstance().getIdentityDBAdapter()
                .checkOnRepeatInNotDeletedItems(model);

        if (isDuplicate) {
            DuplicateAlert.show(getActivity(),
                    clickListener);
        }

        return isDuplicate;
    }

    private void saveModel(IdentityDBModel model) {
        // An existing identity with a positive localId is sent with put, and a new one with post.
        if (localId > 0) {
            SAFactory.getInstance().getIdentityApiAdapter().putItem(model);
        } else {
            SAFactory.getInstance().getIdentityApiAdapter().postItem(model);
        }
        // The editor leaves the back stack before the sync starts and the saved identity is posted
        // on the bus.
        getFragmentManager().popBackStack();

        SAFactory.getInstance().getSyncServiceHelper().startFullSync();
        BusProvider.getInstance().post(new IdentityWrapper(model.convertToIdentity()));
    }

}
