package com.server.auditor.ssh.client.fragments.loginregistration

/** Posted when a registration finds the email taken: the login screen takes over with it. */
class ExistingAccountEvent(val email: String?)
