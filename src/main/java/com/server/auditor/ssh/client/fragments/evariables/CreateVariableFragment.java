/*
 * Shows name and value fields inside the scrolling background wrapper. newInstance stores a JSON
 * pair in the arguments, and onCreateView reads it back with Gson to prefill the fields. saveHost,
 * reached through the editor's save action, checks the name, passes the pair to the listener set
 * beforehand, and then closes the form.
 */
package com.server.auditor.ssh.client.fragments.evariables;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.fragments.editors.base.NewEditorFragment;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

/** Editor of one environment variable; a JSON Pair argument prefills it. Save hands the pair on. */
public class CreateVariableFragment extends NewEditorFragment implements EditorCallback {

    public interface OnSaveListener {
        void onSave(Pair<String, String> variable);
    }

    /**
     * Must be set before a save, since saveHost calls it directly.
     */
    private OnSaveListener listener;
    private MaterialEditText nameEditText;
    private MaterialEditText valueEditText;

    public static CreateVariableFragment newInstance(String variableJson) {
        Bundle args = new Bundle();
        args.putString("variable_json", variableJson);
        CreateVariableFragment fragment = new CreateVariableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.create_variable_fragment, container, false);
        nameEditText = view.findViewById(R.id.variable_name_edit_text);
        valueEditText = view.findViewById(R.id.variable_value_edit_text);
        if (getArguments() != null) {
            // Pair.class is raw, so both fields come back as Object and are cast; the JSON must
            // hold strings in first and second.
            Pair<?, ?> variable = new Gson().fromJson(getArguments().getString("variable_json"), Pair.class);
            nameEditText.setText((String) variable.first);
            valueEditText.setText((String) variable.second);
        }
        return wrapContentView(view);
    }

    @Override
    public void saveHost() {
        // Unlike the group title, the name is not trimmed, so a name of only spaces passes.
        if (new FieldValidator(nameEditText).validate(R.string.required_field, name -> !TextUtils.isEmpty(name))) {
            // The value may be empty.
            listener.onSave(new Pair<>(nameEditText.getText().toString(), valueEditText.getText().toString()));
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.environment_variable;
    }
}
