/*
 * start either opens the document picker at once or asks for the storage permission; requestImport
 * is static, so it can open the picker without an instance. The permission answer and the picker
 * result arrive through different fragment callbacks, which keeps the shared code 12 apart.
 */
package com.server.auditor.ssh.client.keymanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Starts the import of a key file: the storage permission is asked for first where the system
 * still grants it, then the system picker opens. Both answer the fragment under request code 12.
 */
public class KeyManagerContract {

    public interface Listener {
    }

    public interface Callback {
    }

    private final Activity activity;
    private final Fragment fragment;
    private Listener listener;

    public KeyManagerContract(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // From Android 13 (TIRAMISU) the check is skipped and the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            requestImport(fragment);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
        }
    }

    public static void requestImport(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted; CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as a stream.
        intent.setType("*/*");
        fragment.startActivityForResult(intent, 12);
    }
}
