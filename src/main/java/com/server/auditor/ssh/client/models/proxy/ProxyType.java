/*
 * The protocol kinds a Proxy can carry.
 */
package com.server.auditor.ssh.client.models.proxy;

public enum ProxyType {
    http, socks, socks4
}
