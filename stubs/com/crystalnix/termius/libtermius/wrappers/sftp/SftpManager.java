// Stand-in for the session library's SFTP file-system manager (com.crystalnix.termius.libtermius, not served):
// one pane's files over SFTP (JSch), on local storage or in an S3 bucket (aws-android-sdk-s3). The work runs on
// one worker thread; listings, sizes and the end of a transfer come back on the main thread.
package com.crystalnix.termius.libtermius.wrappers.sftp;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.transfer.SftpConnectionCallback;
import com.server.auditor.ssh.client.sftp.transfer.SizeCheckCallback;
import com.server.auditor.ssh.client.sftp.transfer.TransferProgressListener;
import com.server.auditor.ssh.client.transfer.RemoteFileSystem;

import core.common.android.sftp.file.model.FileEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SftpManager implements RemoteFileSystem {

    /** What a pane hears from its file system, on the main thread. */
    public interface Listener {
        void onFilesListed(String path, List<FileEntry> files);

        void onError(String message);

        void onTransferFinished();
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    protected final Connection connection;
    protected final long id;
    protected volatile String currentPath = "/";
    protected volatile boolean closed;
    private volatile boolean cancelled;
    private Listener listener;
    private SftpConnectionCallback callback;

    protected SftpManager(Connection connection, long id) {
        this.connection = connection;
        this.id = id;
    }

    public static SftpManager sftp(Connection connection, long id) {
        return new Sftp(connection, id);
    }

    public static SftpManager local(Connection connection, String root) {
        Local local = new Local(connection);
        local.currentPath = root;
        return local;
    }

    public static SftpManager s3(BasicAWSCredentials credentials, Bucket bucket, String region, String endpoint) {
        return new S3(s3Client(credentials, region, endpoint), bucket.getName());
    }

    /** An S3 client for the region, or for the endpoint (path-style) when one is set. */
    public static AmazonS3Client s3Client(BasicAWSCredentials credentials, String region, String endpoint) {
        AmazonS3Client client = new AmazonS3Client(credentials);
        if (endpoint != null && !endpoint.isEmpty()) {
            client.setEndpoint(endpoint);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        } else if (region != null) {
            client.setRegion(Region.getRegion(region));
        }
        return client;
    }

    protected abstract void connect() throws Exception;

    protected abstract List<FileEntry> list(String dir) throws Exception;

    protected abstract InputStream read(String path) throws Exception;

    protected abstract void write(String path, InputStream in, long size) throws Exception;

    protected abstract void mkdir(String path) throws Exception;

    protected abstract void move(String from, String to) throws Exception;

    protected boolean isConnected() {
        return !closed;
    }

    /** Connects on a thread of its own; the callback hears nothing once the manager is closed. */
    public void open(SftpConnectionCallback callback) {
        this.callback = callback;
        new Thread(() -> {
            try {
                connect();
                post(() -> {
                    if (!closed) callback.onConnected(this);
                });
            } catch (Exception e) {
                if (!closed) callback.onConnectionFailed(String.valueOf(e.getMessage()));
                disconnect(true);
            }
        }).start();
    }

    /** Closes the file system; unless silent, the pane is told that it is disconnected. */
    public void disconnect(boolean silent) {
        boolean wasOpen = !closed;
        closed = true;
        SessionManager.getInstance().sftpSessions.remove(this);
        close();
        if (wasOpen && !silent && callback != null) callback.onDisconnected();
    }

    protected void close() {
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return connection.getUri().getHost();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Connection getSshConnection() {
        return connection;
    }

    @Override
    public void ls() {
        cd(currentPath);
    }

    /** Lists the folder and makes it the current one. */
    public void cd(String path) {
        run(() -> listed(path, list(path)));
    }

    @Override
    public void rename(String oldPath, String newPath) {
        run(() -> {
            move(oldPath, newPath);
            listed(currentPath, list(currentPath));
        });
    }

    @Override
    public void calculateSizeChoosen(String path, List<FileEntry> files, SizeCheckCallback callback) {
        run(() -> {
            long size = size(path, files);
            post(() -> callback.onSizeChecked(size));
        });
    }

    @Override
    public boolean putPath(String script) {
        return false;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    public void startTransferFilesFromLocalStorageToRemoteHost(String localDir, String remoteDir, SftpManager manager,
                                                               List<FileEntry> files, TransferProgressListener listener) {
        transfer(new Local(null), localDir, manager, remoteDir, files, listener);
    }

    public void startTransferFromLocalToLocal(String srcDir, String destDir, List<FileEntry> files,
                                              TransferProgressListener listener) {
        transfer(this, srcDir, this, destDir, files, listener);
    }

    public void startTransferFilesFromRemoteHostToLocalStorage(String remoteDir, List<FileEntry> files, String localDir,
                                                               SftpManager manager, TransferProgressListener listener) {
        transfer(manager, remoteDir, new Local(null), localDir, files, listener);
    }

    public void startTransferFilesBetweenRemoteHosts(String srcDir, String destDir, SftpManager src, SftpManager dest,
                                                     List<FileEntry> files, TransferProgressListener listener) {
        transfer(src, srcDir, dest, destDir, files, listener);
    }

    public void cancelTransferring() {
        cancelled = true;
    }

    private void transfer(SftpManager from, String srcDir, SftpManager to, String destDir, List<FileEntry> files,
                          TransferProgressListener progress) {
        from.cancelled = to.cancelled = cancelled = false;
        WORKER.execute(() -> {
            String error = null;
            try {
                progress.setTotalSize(from.size(srcDir, files));
                for (FileEntry file : files) {
                    copy(from, join(srcDir, file.getName()), file, to, join(destDir, file.getName()), progress);
                }
            } catch (InterruptedIOException e) {
                error = null;
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            String message = error;
            post(() -> {
                if (listener == null) return;
                if (message != null) listener.onError(message);
                listener.onTransferFinished();
            });
        });
    }

    private void copy(SftpManager from, String src, FileEntry file, SftpManager to, String dest,
                      TransferProgressListener progress) throws Exception {
        if (file.isDirectory()) {
            to.mkdir(dest);
            for (FileEntry child : from.list(src)) {
                copy(from, join(src, child.getName()), child, to, join(dest, child.getName()), progress);
            }
            return;
        }
        progress.onInit(0, src, dest, file.getSize());
        try (InputStream in = new FilterInputStream(from.read(src)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0 && (!progress.onProgress(n) || from.cancelled || to.cancelled || cancelled)) {
                    throw new InterruptedIOException("cancelled");
                }
                return n;
            }
        }) {
            to.write(dest, in, file.getSize());
        }
        progress.onEnd();
    }

    private long size(String dir, List<FileEntry> files) throws Exception {
        long total = 0;
        for (FileEntry file : files) {
            String path = join(dir, file.getName());
            total += file.isDirectory() ? size(path, list(path)) : file.getSize();
        }
        return total;
    }

    private void listed(String path, List<FileEntry> files) {
        currentPath = path;
        post(() -> {
            if (listener != null) listener.onFilesListed(path, files);
        });
    }

    private void run(Task task) {
        WORKER.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                if (!closed && !isConnected()) {
                    disconnect(false);
                } else {
                    post(() -> {
                        if (listener != null) listener.onError(String.valueOf(e.getMessage()));
                    });
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static String join(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[32768];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    private interface Task {
        void run() throws Exception;
    }

    /** Files on this device. */
    private static class Local extends SftpManager {
        Local(Connection connection) {
            super(connection, -1);
        }

        @Override
        protected void connect() {
        }

        @Override
        protected List<FileEntry> list(String dir) throws IOException {
            File[] files = new File(dir).listFiles();
            if (files == null) throw new IOException("Cannot read " + dir);
            List<FileEntry> entries = new ArrayList<>();
            for (File f : files) entries.add(new FileEntry(f.getName(), f.getPath(), f.length(), f.isDirectory(), f.lastModified()));
            return entries;
        }

        @Override
        protected InputStream read(String path) throws IOException {
            return new FileInputStream(path);
        }

        @Override
        protected void write(String path, InputStream in, long size) throws IOException {
            try (OutputStream out = new FileOutputStream(path)) {
                pipe(in, out);
            }
        }

        @Override
        protected void mkdir(String path) {
            new File(path).mkdirs();
        }

        @Override
        protected void move(String from, String to) throws IOException {
            if (!new File(from).renameTo(new File(to))) throw new IOException("Cannot rename " + from);
        }
    }

    /** A saved SSH host over SFTP; registered with the SessionManager while open. */
    private static class Sftp extends SftpManager {
        private Session session;
        private ChannelSftp channel;

        Sftp(Connection connection, long id) {
            super(connection, id);
        }

        @Override
        protected void connect() throws Exception {
            SessionManager.getInstance().sftpSessions.add(this);
            session = SessionManager.connectSsh(connection);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(15000);
            currentPath = channel.pwd();
            if (closed) close();
        }

        @Override
        protected boolean isConnected() {
            return session != null && session.isConnected() && channel.isConnected();
        }

        @Override
        protected void close() {
            if (channel != null) channel.disconnect();
            if (session != null) session.disconnect();
        }

        @Override
        protected List<FileEntry> list(String dir) throws SftpException {
            List<FileEntry> entries = new ArrayList<>();
            for (ChannelSftp.LsEntry e : channel.ls(dir)) {
                String name = e.getFilename();
                SftpATTRS a = e.getAttrs();
                if (!name.equals(".") && !name.equals("..")) {
                    entries.add(new FileEntry(name, join(dir, name), a.getSize(), a.isDir(), a.getMTime() * 1000L));
                }
            }
            return entries;
        }

        @Override
        protected InputStream read(String path) throws SftpException {
            return channel.get(path);
        }

        @Override
        protected void write(String path, InputStream in, long size) throws SftpException {
            channel.put(in, path);
        }

        @Override
        protected void mkdir(String path) throws SftpException {
            try {
                channel.stat(path);
            } catch (SftpException e) {
                channel.mkdir(path);
            }
        }

        @Override
        protected void move(String from, String to) throws SftpException {
            channel.rename(from, to);
        }
    }

    /** An S3 bucket: "/" is the bucket's root, folders are key prefixes ending in "/". */
    private static class S3 extends SftpManager {
        private final AmazonS3Client client;
        private final String bucket;

        S3(AmazonS3Client client, String bucket) {
            super(null, -1);
            this.client = client;
            this.bucket = bucket;
        }

        private static String key(String path) {
            return path.replaceAll("/+", "/").replaceFirst("^/", "");
        }

        @Override
        protected void connect() {
            client.listObjects(new ListObjectsRequest(bucket, "", null, "/", 1));
        }

        @Override
        public String getTitle() {
            return bucket;
        }

        @Override
        protected List<FileEntry> list(String dir) {
            String prefix = key(join(dir, ""));
            List<FileEntry> entries = new ArrayList<>();
            ObjectListing listing = client.listObjects(new ListObjectsRequest(bucket, prefix, null, "/", null));
            while (true) {
                for (String p : listing.getCommonPrefixes()) {
                    String name = p.substring(prefix.length(), p.length() - 1);
                    entries.add(new FileEntry(name, join(dir, name), 0, true, 0));
                }
                for (S3ObjectSummary s : listing.getObjectSummaries()) {
                    String name = s.getKey().substring(prefix.length());
                    if (!name.isEmpty()) entries.add(new FileEntry(name, join(dir, name), s.getSize(), false, s.getLastModified().getTime()));
                }
                if (!listing.isTruncated()) return entries;
                listing = client.listNextBatchOfObjects(listing);
            }
        }

        @Override
        protected InputStream read(String path) {
            return client.getObject(bucket, key(path)).getObjectContent();
        }

        @Override
        protected void write(String path, InputStream in, long size) {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(size);
            client.putObject(bucket, key(path), in, metadata);
        }

        @Override
        protected void mkdir(String path) {
            write(join(path, ""), new ByteArrayInputStream(new byte[0]), 0);
        }

        @Override
        protected void move(String from, String to) {
            String source = key(from);
            for (S3ObjectSummary s : client.listObjects(bucket, source).getObjectSummaries()) {
                if (s.getKey().equals(source) || s.getKey().startsWith(source + "/")) {
                    client.copyObject(bucket, s.getKey(), bucket, key(to) + s.getKey().substring(source.length()));
                    client.deleteObject(bucket, s.getKey());
                }
            }
        }
    }
}
