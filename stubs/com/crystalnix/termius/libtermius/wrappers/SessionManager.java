/*
 * Stand-in for the session library's SessionManager, the maker's native code that no registry
 * serves. It keeps the open sessions: terminal sessions (SSH and mosh through JSch, telnet through
 * a plain socket, local shells as processes) under ids of their own, and port-forwarding sessions
 * under their rule's id, and SFTP sessions (the SftpManager stand-in) under their host's id.
 */
package com.crystalnix.termius.libtermius.wrappers;

import com.crystalnix.termius.libtermius.wrappers.sftp.SftpManager;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import engine.session.core.forwarding.client.model.PFSession;

public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<Integer, TerminalSession> terminalSessions = new LinkedHashMap<>();
    private final Map<Integer, PFSession> pfSessions = new LinkedHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    synchronized int addTerminalSession(ActiveConnection connection, Runnable disconnect) {
        int id = lastId.incrementAndGet();
        terminalSessions.put(id, new TerminalSession(connection, disconnect));
        return id;
    }

    public synchronized List<ActiveConnection> getActiveTerminalConnection() {
        List<ActiveConnection> connections = new ArrayList<>();
        for (TerminalSession session : terminalSessions.values()) {
            connections.add(session.connection);
        }
        return connections;
    }

    public void disconnectTerminalSession(int id) {
        TerminalSession session;
        synchronized (this) {
            session = terminalSessions.remove(id);
        }
        if (session != null) {
            session.disconnect.run();
        }
    }

    public synchronized List<Integer> getPFSessionsIds() {
        return new ArrayList<>(pfSessions.keySet());
    }

    public synchronized PFSession getPFSessionById(long id) {
        return pfSessions.get((int) id);
    }

    /** Connects the rule's host and starts its forwarding; blocks, so callers run it off the UI thread. */
    public PFSession startPFSession(long ruleId, Connection host, String ruleType, String boundAddress,
                                    int localPort, String remoteHost, int remotePort) throws Exception {
        PFSession session = new PFSession(connectSsh(host), ruleType, boundAddress, localPort, remoteHost, remotePort);
        synchronized (this) {
            pfSessions.put((int) ruleId, session);
        }
        return session;
    }

    public void disconnectPFSession(long ruleId) {
        PFSession session;
        synchronized (this) {
            session = pfSessions.remove((int) ruleId);
        }
        if (session != null) {
            session.disconnect();
        }
    }

    public void disconnectAllSessions() {
        List<Integer> ids;
        synchronized (this) {
            ids = new ArrayList<>(terminalSessions.keySet());
        }
        for (Integer id : ids) {
            disconnectTerminalSession(id);
        }
        for (Integer id : getPFSessionsIds()) {
            disconnectPFSession(id);
        }
    }

    /** Opens an SSH session to the connection's host with its identity's password or key. */
    public static Session connectSsh(Connection connection) throws JSchException {
        SshProperties ssh = connection.getOrCreateSshPropertiesIfNotExist();
        Identity identity = ssh.getIdentity();
        JSch jsch = new JSch();
        String user = identity != null && identity.getUsername() != null ? identity.getUsername() : System.getProperty("user.name");
        if (identity != null && identity.getSshKey() != null) {
            String passphrase = identity.getSshKey().getPassphrase();
            jsch.addIdentity("key", identity.getSshKey().getPrivateKey().getBytes(StandardCharsets.UTF_8), null,
                    passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8));
        }
        Session session = jsch.getSession(user, connection.getHost(), ssh.getPort() != null ? ssh.getPort() : 22);
        if (identity != null && identity.getPassword() != null) {
            session.setPassword(identity.getPassword());
        }
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(15000);
        return session;
    }

    /** SFTP sessions, which the SftpManager stand-in adds and removes. */
    public final List<SftpManager> sftpSessions = new CopyOnWriteArrayList<>();

    public List<Long> getSFTPSessionIds() {
        List<Long> ids = new ArrayList<>();
        for (SftpManager manager : sftpSessions) ids.add(manager.getId());
        return ids;
    }

    public void disconnectSftpSession(long id, boolean silent) {
        for (SftpManager manager : sftpSessions) if (manager.getId() == id) manager.disconnect(silent);
    }

    public void disconnectAllSftpSessions() {
        for (SftpManager manager : sftpSessions) manager.disconnect(true);
    }

    private static class TerminalSession {
        final ActiveConnection connection;
        final Runnable disconnect;

        TerminalSession(ActiveConnection connection, Runnable disconnect) {
            this.connection = connection;
            this.disconnect = disconnect;
        }
    }
}
