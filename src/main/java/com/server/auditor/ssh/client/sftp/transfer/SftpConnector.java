/*
 * Chooses how a pane's file system is opened and hands the caller's SftpConnectionCallback to an
 * SftpManager opener, which reports the outcome through it. Connections of local host type get a
 * local manager rooted at external storage. Every other connection gets an SFTP manager with the
 * caller's id. Buckets get an S3 manager built from the credentials, the region and the configured
 * endpoint.
 */
package com.server.auditor.ssh.client.sftp.transfer;

import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.crystalnix.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

/** Opens a pane's file system: SFTP for an SSH host, this device's storage, or an S3 bucket. */
public class SftpConnector {

    /**
     * Built like LocalConnectionFactory's connection but with null for its first two arguments,
     * and shared by all callers as one instance.
     */
    public static final Connection LOCAL_CONNECTION = new Host(null, null, new LocalProperties("/system/bin/sh"));

    public SftpConnector(FragmentActivity activity) {
    }

    public void connect(Connection connection, long id, SftpConnectionCallback callback) {
        if (connection.getHostType() == HostType.local) {
            // The local pane is rooted at the absolute path of primary external storage; the id is
            // not used on this branch.
            SftpManager.local(connection, Environment.getExternalStorageDirectory().getAbsolutePath()).open(callback);
        } else {
            SftpManager.sftp(connection, id).open(callback);
        }
    }

    /** The S3 endpoint is the "s3_endpoint" setting; when it is empty the bucket's region decides. */
    public void connectToBucket(BasicAWSCredentials credentials, Bucket bucket, String region,
                                SftpConnectionCallback callback) {
        String endpoint = AppSettings.getInstance().getPreferences().getString("s3_endpoint", "");
        SftpManager.s3(credentials, bucket, region, endpoint).open(callback);
    }
}
