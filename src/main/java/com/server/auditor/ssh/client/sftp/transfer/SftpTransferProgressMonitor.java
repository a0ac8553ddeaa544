/*
 * Shows transfer progress in the progress dialog's views and lets the user stop the transfer.
 * onInit resets the per-file figures for each file, setTotalSize supplies the total for the
 * overall figures, and each onProgress chunk adds to both. View updates are posted to the UI
 * thread. When the transfer was a download for opening a file, onEnd hands the downloaded file to
 * the viewer.
 */
package com.server.auditor.ssh.client.sftp.transfer;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crystalnix.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

import r.a.a;

class SftpTransferProgressMonitor implements TransferProgressListener {

    final TextView titleView;
    final ProgressBar totalProgressBar;
    final TextView fromView;
    final TextView toView;
    final TextView sizeView;
    final TextView percentView;
    final ProgressBar fileProgressBar;
    final TextView totalSizeView;
    final TextView totalPercentView;
    final SftpFileSystemFragment fragment;
    final SftpTransferManager transferManager;
    /**
     * Bytes of the current file so far, reset in onInit; floats so the percentage is not computed
     * by integer division.
     */
    float transferredBytes;
    /**
     * Bytes of all files so far; never reset, so one monitor covers one batch.
     */
    float transferredTotal;
    long totalSize;
    /**
     * Set to 1 in onInit until the posted runnable stores the real size, so an early progress
     * update does not divide by zero.
     */
    float currentFileSize;
    private boolean running;

    SftpTransferProgressMonitor(SftpTransferManager transferManager, SftpFileSystemFragment fragment, TextView titleView, ProgressBar totalProgressBar,
                                TextView fromView, TextView toView, TextView sizeView, TextView percentView,
                                ProgressBar fileProgressBar, TextView totalSizeView, TextView totalPercentView) {
        this.transferManager = transferManager;
        this.fragment = fragment;
        this.titleView = titleView;
        this.totalProgressBar = totalProgressBar;
        this.fromView = fromView;
        this.toView = toView;
        this.sizeView = sizeView;
        this.percentView = percentView;
        this.fileProgressBar = fileProgressBar;
        this.totalSizeView = totalSizeView;
        this.totalPercentView = totalPercentView;

        totalSize = 0;
        transferredTotal = 0;
        running = true;
    }

    @Override
    public void stop() {
        a.a("--- SftpTransferProgressMonitor: stop()");
        // onProgress returns this flag, so the transfer sees false from the next chunk on;
        // transferring is also cancelled on this monitor's panel.
        running = false;
        ((SftpManager) fragment.getFileSystemManager()).cancelTransferring();
    }

    @Override
    public void onInit(int op, String src, String dest, final long size) {
        a.a("--- SftpTransferProgressMonitor: Init from %s to %s, size of data: %s", src, dest, size);

        transferredBytes = 0;
        currentFileSize = 1;

        fragment.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                titleView.setVisibility(View.GONE);
                ((View)totalProgressBar.getParent()).setVisibility(View.VISIBLE);
                    fromView.setText(src);
                    toView.setText(dest);
                    sizeView.setVisibility(View.VISIBLE);
                    sizeView.setText(SftpTransferManager.formatFileSize(size, true));
                    currentFileSize = size;
                    percentView.setVisibility(View.VISIBLE);
                    percentView.setText("0%");
                    fileProgressBar.setMax(100);

                    // Equal sizes mean the batch is this single file, so the overall bar would
                    // repeat the per-file one and is hidden; total 4096 with a 4096-byte file
                    // hides it, total 8192 shows it.
                    if (totalSize == currentFileSize) {
                        totalProgressBar.setVisibility(View.GONE);
                        totalPercentView.setVisibility(View.GONE);
                    } else {
                        totalProgressBar.setVisibility(View.VISIBLE);
                        totalProgressBar.setMax(100);
                        totalSizeView.setText(SftpTransferManager.formatFileSize(totalSize, true));
                    }
                }
                }

        );
    }

    @Override
    public void onEnd() {
        a.a("--- SftpTransferProgressMonitor: end()");
        fragment.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only a download started from the open-file action is opened; ordinary
                        // transfers end without further action here.
                        if (transferManager.awaitingTempFileResult) {
                            transferManager.openLocalFile(transferManager.sftpFragment, null);
                        }
                    }
                }

        );
    }

    @Override
    public void setTotalSize(long size) {
        a.a("--- SftpTransferProgressMonitor: Total size = %s", size);
        // Needed for the overall percentage; while it is 0 only the per-file bar moves.
        totalSize = size;
    }

    @Override
    public boolean onProgress(final long size) {

        fragment.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        transferredBytes += size;
                        // Example: 512 bytes of a 2048-byte file give 25; values over 100 are
                        // clamped.
                        int currentTransferPart = Math.round(transferredBytes / currentFileSize * 100);
                        if (currentTransferPart > 100) {
                            currentTransferPart = 100;
                        }

                        percentView.setText(currentTransferPart + "%");
                        if (fileProgressBar.isIndeterminate()) {
                            fileProgressBar.setIndeterminate(false);
                        }
                        fileProgressBar.setProgress(currentTransferPart);

                        transferredTotal += size;
                        if (totalSize != 0) {
                            int result = Math.round(transferredTotal / totalSize * 100);
                            if (result > 100) {
                                result = 100;
                            }
                            totalPercentView.setText(result + "%");

                            if (totalProgressBar.isIndeterminate()) {
                                totalProgressBar.setIndeterminate(false);
                            }
                            totalProgressBar.setProgress(result);
                        }
                    }
                }

        );
        // Returned at once, before the posted update runs; false after stop().
        return running;
    }
}
