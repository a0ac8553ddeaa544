/*
 * Stand-in for the session library's TerminalConnectionManager, the maker's native code that no
 * registry serves. It opens a terminal session off the UI thread (SSH and mosh through JSch with
 * the startup snippet sent to the shell, telnet through a plain socket, a local shell as a
 * process, this machine's /bin/sh where the device's shell path is absent), keeps it in
 * SessionManager and tells the callback its id on the UI thread.
 */
package com.crystalnix.termius.libtermius.wrappers;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;
import com.server.auditor.ssh.client.callbacks.SessionStartCallback;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class TerminalConnectionManager {

    private TerminalConnectionManager() {
    }

    public static void startTerminalSession(FragmentActivity activity, Connection connection) {
        startTerminalSession(activity, connection, null);
    }

    public static void startTerminalSession(FragmentActivity activity, Connection connection,
                                            SessionStartCallback callback) {
        new Thread(() -> {
            try {
                int id = SessionManager.getInstance().addTerminalSession(toActive(connection), open(connection));
                if (callback != null) {
                    activity.runOnUiThread(() -> callback.onSessionStarted(id));
                }
            } catch (Exception e) {
                Log.w("TerminalConnection", "session not started", e);
            }
        }).start();
    }

    private static ActiveConnection toActive(Connection connection) {
        if (connection instanceof ActiveConnection) {
            return (ActiveConnection) connection;
        }
        ActiveConnection active = new ActiveConnection(connection.getHost());
        active.setConfig(ConnectionType.ssh, connection.getSshProperties());
        active.setConfig(ConnectionType.telnet, connection.getTelnetProperties());
        active.setConfig(ConnectionType.local, connection.getLocalProperties());
        active.setHostId(connection.getHostId());
        active.setSftpCommand(connection.getSftpCommand());
        return active;
    }

    /** Opens the session and gives what closes it. */
    private static Runnable open(Connection connection) throws Exception {
        ConnectionType type = connection.getType();
        if (type == ConnectionType.telnet) {
            Integer port = connection.getTelnetProperties().getPort();
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(connection.getHost(), port != null ? port : 23), 15000);
            return () -> {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            };
        }
        if (type == ConnectionType.local) {
            // The device's shell path may be absent on this machine; its own shell stands in then.
            String shell = connection.getLocalProperties().getLocalPath();
            Process process = new ProcessBuilder(new File(shell).exists() ? shell : "/bin/sh").start();
            return process::destroy;
        }
        Session session = SessionManager.connectSsh(connection);
        ChannelShell shell = (ChannelShell) session.openChannel("shell");
        shell.connect(15000);
        SshProperties ssh = connection.getSshProperties();
        if (ssh != null && ssh.getStartupSnippet() != null) {
            OutputStream out = shell.getOutputStream();
            out.write((ssh.getStartupSnippet().getScript() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        return () -> {
            shell.disconnect();
            session.disconnect();
        };
    }
}
