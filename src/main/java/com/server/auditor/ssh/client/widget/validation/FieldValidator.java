/*
 * Reads the field's text, taking null as the empty string, and tests it with the condition. On
 * failure validate sets the error resource's string on the field and returns false; on success it
 * leaves the field's error untouched. isValid runs the same test without showing anything.
 */
package com.server.auditor.ssh.client.widget.validation;

import com.rengwuxian.materialedittext.MaterialEditText;

/** Checks a field's text against a rule and shows the error on the field when it fails. */
public class FieldValidator {

    private final MaterialEditText field;

    public FieldValidator(MaterialEditText field) {
        this.field = field;
    }

    public boolean validate(int errorRes, ValidationCondition<String> condition) {
        if (isValid(condition)) {
            return true;
        }
        field.setError(field.getContext().getString(errorRes));
        return false;
    }

    public boolean isValid(ValidationCondition<String> condition) {
        return condition.isValid(field.getText() == null ? "" : field.getText().toString());
    }
}
