/*
 * Lets the user pick an SSH key from the stored keys, and adds three actions that paste, generate
 * or import a key. The paste and generate screens start under request code 1105. The import flow
 * ends in the key change screen under code 123. An OK result under either code rebuilds the key
 * list from the storage keys helper and pushes it to the adapter. An OK result under code 12 is
 * redirected into the key change screen with the "import" action, so that screen's own OK result
 * then triggers the same refresh.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.keymanager.KeyManagerContract;
import com.server.auditor.ssh.client.keymanager.SshKeyGenActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.tags.keys.StorageKeysAdapter;

import java.util.ArrayList;

public class KeysManagerFragment extends AbsManagerFragment<Object> {
    /**
     * Concrete adapter type kept so that a refreshed key list can be swapped in with replaceItems.
     */
    private StorageKeysAdapter keysAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1105:
                case 123: {
                    ArrayList<Object> storageKeys = new ArrayList<>();
                    // Copies the helper's current key list into a new list typed as Object to
                    // match the fragment's item type.
                    storageKeys.addAll(SAFactory.getInstance().getStorageKeysHelper().getStorageKeysItemListView());
                    // keysAdapter is set only once createAdapter has run. Until then the fresh list
                    // goes through setItems instead.
                    if (keysAdapter != null) {
                        keysAdapter.replaceItems(storageKeys);
                        keysAdapter.notifyDataSetChanged();
                    } else {
                        setItems(storageKeys);
                    }
                    break;
                }
                case 12: {
                    // Reuses the returned intent with its extras but retargets it at the key
                    // change screen with the import action. That screen's OK result comes back as
                    // 123 and refreshes the list.
                    data.setClass(getActivity(), SshKeyManagerChangeActivity.class);
                    data.setAction("import");
                    startActivityForResult(data, 123);
                    break;
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array does nothing, and only the first permission's result is checked.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 12: {
                        // Once the permission under request code 12 is granted, the import is
                        // started through KeyManagerContract.requestImport with this fragment.
                        KeyManagerContract.requestImport(this);
                        break;
                    }
                }
            }

        }
    }

    @Override
    protected void setupActions() {
        super.setupActions();
        addAction(R.string.paste_new_ssh_key, R.drawable.ic_paste_key_white, () -> {
            Intent intent = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
            intent.setAction("new");
            startActivityForResult(intent, 1105);
        });
        addAction(R.string.generate_new_ssh_key, R.drawable.ic_key_white, () -> {
            startActivityForResult(new Intent(getActivity(), SshKeyGenActivity.class), 1105);
        });
        addAction(R.string.import_key, R.drawable.ic_import_key, () -> {
            KeyManagerContract contract = new KeyManagerContract(getActivity(), this);
            // The contract is bound to the activity and this fragment, and its callbacks go to a
            // KeysManagerListener built around this fragment.
            contract.setListener(new KeysManagerListener(this));
            contract.start();
        });
        loadItems();
    }

    @Override
    protected BaseAdapter createAdapter() {
        keysAdapter = new StorageKeysAdapter(getActivity());
        // Gives the new adapter the items list inherited from the base class.
        keysAdapter.setItems(items);
        return keysAdapter;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_key;
    }
}
