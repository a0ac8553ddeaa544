/*
 * Keeps one Identity object and shows it in the username and password fields and the key button;
 * typed text reaches that object only when getIdentity copies the fields into it. The choose and
 * key buttons open pickers in containerId of the fragment manager given to initialize, on the back
 * stack so that back returns here. A picked identity replaces the object, and a picked key is set
 * on it. Outside edit mode an identity with isVisible true is shown disabled, and each change goes
 * to the listener as the result of getIdentity.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;
import com.server.auditor.ssh.client.fragments.identity.IdentityPickerRecyclerFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityRecyclerFragment;
import com.server.auditor.ssh.client.fragments.identity.SshKeyPickerRecyclerFragment;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

/**
 * Username, password and SSH key of an identity. Outside edit mode a saved identity can be picked
 * instead; its fields are then shown read-only. Changes are written into the identity given to
 * setIdentity, so the owner keeps them while a picker covers its view.
 */
public class IdentityEditorLayout extends LinearLayout {

    public interface IdentityChangedListener {
        void onIdentityChanged(Identity identity);
    }

    private final MaterialEditText usernameEditText;
    private final MaterialEditText passwordEditText;
    private final TextView identityButton;
    private final TextView keyButton;
    private FragmentManager fragmentManager;
    private int containerId = R.id.content_frame;
    private IdentityChangedListener identityChangedListener;
    /**
     * Never null: setIdentity replaces a null or inherited identity with a new Identity.
     */
    private Identity identity = new Identity();
    /**
     * Sent to each picker as its hide_shared argument.
     */
    private boolean hideShared = true;
    private boolean editMode;

    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.identity_editor_layout_content, this);
        usernameEditText = findViewById(R.id.username_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        identityButton = findViewById(R.id.identity_choose_button);
        keyButton = findViewById(R.id.ssh_key_button);
        // A picked identity becomes the edited object, is not treated as inherited, and the
        // listener is told.
        identityButton.setOnClickListener(v -> openPicker(new IdentityPickerRecyclerFragment(),
                item -> setIdentity((Identity) item, true, false)));
        keyButton.setOnClickListener(v -> openPicker(new SshKeyPickerRecyclerFragment(), item -> {
            // getIdentity(true) first copies the typed fields into the object, even when they are
            // empty, so the typed username and password survive the showIdentity that follows.
            getIdentity(true).setSshKey((SshKeyItem) item);
            showIdentity();
            notifyChanged();
        }));
        ToggleButton passLockButton = findViewById(R.id.pass_lock_button);
        // Owners with a lock confirmation replace this listener; without a lock set it just unmasks.
        passLockButton.setOnClickListener(v -> {
            // The toggle has already flipped when this runs. With a lock enabled, reveal is false,
            // so the button is set back to unchecked and the password stays masked.
            boolean reveal = passLockButton.isChecked() && !LockChecker.isLockEnabled(getContext());
            passLockButton.setChecked(reveal);
            passwordEditText.setTransformationMethod(reveal ? null : new PasswordTransformationMethod());
        });
    }

    /** The pickers open in containerId (null: the content frame) of the given fragment manager. */
    public void initialize(FragmentManager fragmentManager, Integer containerId) {
        this.fragmentManager = fragmentManager;
        if (containerId != null) {
            this.containerId = containerId;
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Re-shows the fields from the identity object and switches the choose button and the
        // enabled states.
        showIdentity();
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    public void setIdentityChangedListener(IdentityChangedListener listener) {
        identityChangedListener = listener;
    }

    public void setIdentity(Identity identity) {
        setIdentity(identity, false, false);
    }

    /**
     * An inherited identity (a parent group's) is only shown as hints; this layout then edits a
     * new identity of its own.
     */
    public void setIdentity(Identity identity, boolean notifyListener, boolean inherited) {
        // For example, an inherited identity with username root leaves this layout editing an
        // empty identity, with root as the username hint; a call that is not inherited restores
        // the default hint.
        this.identity = identity == null || inherited ? new Identity() : identity;
        usernameEditText.setHint(inherited && identity != null ? identity.getUsername()
                : getContext().getString(R.string.identity_username));
        showIdentity();
        if (notifyListener) {
            notifyChanged();
        }
    }

    /** The edited identity, or null outside edit mode when nothing is filled in. */
    public Identity getIdentity() {
        return getIdentity(editMode);
    }

    private Identity getIdentity(boolean always) {
        // Outside edit mode an identity with isVisible true is returned untouched, since its
        // fields are disabled; otherwise the fields are copied in first.
        if (editMode || !identity.isVisible()) {
            identity.setUsername(getUsername());
            identity.setPassword(getPassword());
            // For example, outside edit mode with empty fields and no key this returns null,
            // although the object now holds the two empty strings; with always true the object is
            // returned as it is.
            if (!always && TextUtils.isEmpty(identity.getUsername())
                    && TextUtils.isEmpty(identity.getPassword()) && identity.getSshKey() == null) {
                return null;
            }
        }
        return identity;
    }

    public EditText getUsernameEditText() {
        return usernameEditText;
    }

    public String getUsername() {
        return usernameEditText.getText().toString();
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    public boolean isReadyToSave() {
        return !TextUtils.isEmpty(getUsername());
    }

    public boolean validate() {
        // Fails on an empty username and shows the required-field error on that field.
        return new FieldValidator(usernameEditText).validate(R.string.required_field,
                value -> !TextUtils.isEmpty(value));
    }

    private void showIdentity() {
        // saved decides the read-only display: it holds only outside edit mode and for an identity
        // with isVisible true.
        boolean saved = identity.isVisible() && !editMode;
        identityButton.setVisibility(editMode ? GONE : VISIBLE);
        identityButton.setText(saved ? identity.getTitle() : getContext().getString(R.string.identity_choose));
        // Overwrites whatever is typed with the object's values, so text that getIdentity has not
        // yet copied is replaced.
        usernameEditText.setText(identity.getUsername());
        passwordEditText.setText(identity.getPassword());
        usernameEditText.setEnabled(!saved);
        passwordEditText.setEnabled(!saved);
        keyButton.setEnabled(!saved);
        SshKeyItem key = identity.getSshKey();
        keyButton.setText(key != null ? key.getLabel() : getContext().getString(R.string.identity_no_key));
    }

    private void notifyChanged() {
        if (identityChangedListener != null) {
            // Outside edit mode the listener can receive null when nothing is filled in.
            identityChangedListener.onIdentityChanged(getIdentity());
        }
    }

    private void openPicker(IdentityRecyclerFragment picker, IdentityRecyclerFragment.OnItemPickedListener listener) {
        // replace puts the picker over the editor in containerId, and addToBackStack lets back
        // return to the editor; the fragment manager must already be set through initialize.
        Bundle arguments = new Bundle();
        arguments.putBoolean("hide_shared", hideShared);
        picker.setArguments(arguments);
        picker.setOnItemPickedListener(listener);
        fragmentManager.beginTransaction().replace(containerId, picker).addToBackStack(null).commit();
    }
}
