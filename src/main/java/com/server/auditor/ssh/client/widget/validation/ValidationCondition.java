/*
 * Single-method rule that FieldValidator uses to test a field's text.
 */
package com.server.auditor.ssh.client.widget.validation;

/** A rule that a field's value must pass. */
public interface ValidationCondition<T> {
    boolean isValid(T value);
}
