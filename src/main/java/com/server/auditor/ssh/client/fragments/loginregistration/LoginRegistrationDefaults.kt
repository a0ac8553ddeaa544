/*
 * Supplies the default future type that both view models start with.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

object LoginRegistrationDefaults {
    /** The future type a registration has when the intent names none. */
    object FutureTypeProvider {
        fun provide() = 109
    }
}
