package com.server.auditor.ssh.client.utils.helpers;

/** Helper for list rows; holds no state of its own. */
public class ItemHelper {
}
