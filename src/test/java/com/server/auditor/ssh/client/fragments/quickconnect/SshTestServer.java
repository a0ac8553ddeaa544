package com.server.auditor.ssh.client.fragments.quickconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.nio.file.Files;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * An SSH server with a shell, forwarding and SFTP (over a new temporary folder) on 127.0.0.1 and
 * a free port, for the tests and the start command.
 */
public final class SshTestServer {

    private SshTestServer() {
    }

    public static SshServer start() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; callers read the real one with getPort after
        // start.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only "none" authentication is offered, so any username logs in, which the tests rely on
        // when they use arbitrary names.
        sshd.setUserAuthFactories(Collections.singletonList(UserAuthNoneFactory.INSTANCE));
        // The shell is started as a /bin/sh process on the machine that runs the tests.
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(Files.createTempDirectory("sshd-root")));
        sshd.start();
        return sshd;
    }

    /** Lets background and posted work run until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline thirty seconds from now, checked before every sleep.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling the main looper each round runs callbacks posted by background work, which is
            // how the condition comes to hold; the assertion ends the wait once the deadline
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
