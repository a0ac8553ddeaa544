/*
 * Stand-in for the session engine's port-forwarding session, the maker's native code that no
 * registry serves. One rule's forwarding over a JSch SSH session: local (JSch's -L), remote
 * (JSch's -R) or dynamic (a SOCKS5 listener whose connections go through JSch's direct-tcpip
 * channels).
 */
package engine.session.core.forwarding.client.model;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.Session;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PFSession {

    private final Session session;
    private ServerSocket socks;

    public PFSession(Session session, String ruleType, String boundAddress, int localPort,
                     String remoteHost, int remotePort) throws Exception {
        this.session = session;
        String bind = boundAddress == null || boundAddress.isEmpty() ? "127.0.0.1" : boundAddress;
        try {
            if ("Remote Rule".equals(ruleType)) {
                session.setPortForwardingR(bind, remotePort, remoteHost, localPort);
            } else if ("Dynamic Rule".equals(ruleType)) {
                socks = new ServerSocket(localPort, 50, InetAddress.getByName(bind));
                new Thread(this::acceptSocks).start();
            } else {
                session.setPortForwardingL(bind, localPort, remoteHost, remotePort);
            }
        } catch (Exception e) {
            session.disconnect();
            throw e;
        }
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    public void disconnect() {
        session.disconnect();
        if (socks != null) {
            try {
                socks.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptSocks() {
        while (!socks.isClosed()) {
            try {
                Socket client = socks.accept();
                new Thread(() -> connectSocks(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A SOCKS5 CONNECT without authentication, carried through the SSH session. */
    private void connectSocks(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            in.readByte();
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[]{5, 0});
            in.skipBytes(3);
            int addressType = in.readByte();
            String host;
            if (addressType == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[addressType == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            Channel channel = session.getStreamForwarder(host, in.readUnsignedShort());
            channel.setInputStream(in);
            channel.setOutputStream(out);
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            channel.connect(15000);
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
