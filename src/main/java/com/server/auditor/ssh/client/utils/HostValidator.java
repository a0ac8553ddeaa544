/*
 * Accepts a host string, after trimming, when it is a dotted IPv4 address, a DNS name, or
 * something shaped like an IPv6 literal.
 */
package com.server.auditor.ssh.client.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/** Checks host names and IP literals. */
public final class HostValidator {

    /**
     * The whole name is 1 to 253 characters, labels are 1 to 63, no label starts or ends with a
     * hyphen, and a trailing dot is allowed.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
            "^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*\\.?$");
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*]?$");

    private HostValidator() {
    }

    public static boolean isValid(String host) {
        if (host == null) {
            return false;
        }
        host = host.trim();
        if (host.matches("[0-9.]+")) {
            return IPV4.matcher(host).matches();
        }
        return HOSTNAME.matcher(host).matches() || IPV6.matcher(host).matches();
    }

    public static boolean isValid(URI uri) {
        return uri != null && isValid(uri.getHost());
    }

    /** A telnet URI for the telnet command forms. */
    public static URI buildUri(String host, String user, int port) throws URISyntaxException {
        // A port of -1 leaves the port out of the URI, and a null user leaves the user part out.
        return new URI("telnet", user, host, port, null, null, null);
    }
}
