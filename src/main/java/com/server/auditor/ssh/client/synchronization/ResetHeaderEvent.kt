package com.server.auditor.ssh.client.synchronization

/** Posted on the bus after a login, so the account header shows the new account. */
class ResetHeaderEvent
