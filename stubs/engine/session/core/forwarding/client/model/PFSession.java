/*
 * Stand-in for the session engine's port-forwarding session, the maker's native code that no
 * registry serves. One rule's forwarding over a JSch SSH session: local (-L), remote (-R) or
 * dynamic (-D, a SOCKS proxy).
 */
package engine.session.core.forwarding.client.model;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class PFSession {

    private final Session session;

    public PFSession(Session session, String ruleType, String boundAddress, int localPort,
                     String remoteHost, int remotePort) throws JSchException {
        this.session = session;
        String bind = boundAddress == null || boundAddress.isEmpty() ? "127.0.0.1" : boundAddress;
        try {
            if ("Remote Rule".equals(ruleType)) {
                session.setPortForwardingR(bind, remotePort, remoteHost, localPort);
            } else if ("Dynamic Rule".equals(ruleType)) {
                session.setSocks5PortForwardingL(bind, localPort);
            } else {
                session.setPortForwardingL(bind, localPort, remoteHost, remotePort);
            }
        } catch (JSchException e) {
            session.disconnect();
            throw e;
        }
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    public void disconnect() {
        session.disconnect();
    }
}
