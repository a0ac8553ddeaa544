/*
 * A checkbox that mirrors its checked state into the EditModel passed to setHostEditModel; until a
 * model is set, changes are recorded nowhere. setBackspaceType goes through setChecked, so
 * whenever it changes the state, the listener also writes the new value into the model.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.server.auditor.ssh.client.fragments.editors.base.EditModel;

/** Backspace-type row: checked sends Ctrl+H; the state goes into EditModel.backspaceType. */
public class BackspaceTypeEditorLayout extends AppCompatCheckBox {

    private EditModel editModel;

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((button, checked) -> {
            if (editModel != null) {
                editModel.backspaceType = checked;
            }
        });
    }

    public void setHostEditModel(EditModel editModel) {
        this.editModel = editModel;
    }

    /** Null counts as unchecked. */
    public void setBackspaceType(Boolean backspaceType) {
        setChecked(backspaceType != null && backspaceType);
    }
}
