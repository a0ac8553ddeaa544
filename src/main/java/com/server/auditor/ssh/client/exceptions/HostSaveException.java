/*
 * Checked error raised by host updates, which the editors either show to the user or log.
 */
package com.server.auditor.ssh.client.exceptions;

public class HostSaveException extends Exception {
    public HostSaveException(String message, Throwable cause) {
        super(message, cause);
    }
}
