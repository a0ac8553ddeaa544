package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import java.net.URI;

/** An S3 bucket shown as a host in the SFTP panes. */
public class HostBucketWrapper extends Connection {
    private final SftpFragment.S3Connection s3Connection;

    public HostBucketWrapper(SftpFragment.S3Connection s3Connection) {
        this.s3Connection = s3Connection;
        // Connection.equals compares type none and this s3 URI, so two wrappers of buckets with
        // the same name are equal.
        this.host = s3Connection.getBucket().getName();
    }

    public SftpFragment.S3Connection getS3Connection() {
        return s3Connection;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.none;
    }

    @Override
    public URI getUri() {
        return URI.create("s3://" + host);
    }
}
