/*
 * Calls HostManager.createHost and reports to exactly one callback: a RuntimeException from the
 * save goes to error, and the new id goes to success. onSuccess runs outside the try, so an
 * exception thrown by it reaches the caller rather than error.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

/** Saves a copy of a host as a new record, with the chain and tags given. */
public class HostDuplicator {
    public static void duplicate(HostManager hostManager, Host host, ChainingHost chainHosts,
                                 List<TagDBModel> tags, SuccessCallback success, ErrorCallback error) {
        long id;
        try {
            id = hostManager.createHost(host, chainHosts, tags);
        } catch (RuntimeException e) {
            error.onError(e);
            return;
        }
        success.onSuccess(id);
    }
}
