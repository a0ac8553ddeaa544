/*
 * Lists identities for display and checks for duplicates, both by filtering the identities table
 * through the base list query.
 */
package com.server.auditor.ssh.client.database.adapters;

import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.DBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

public class IdentityDBAdapter extends DbAdapter<IdentityDBModel> {
    public IdentityDBAdapter() {
        super(SAOpenHelper.IDENTITIES, IdentityDBModel::new);
    }

    /** The listed (visible) identities. */
    public List<Identity> getItemsForBaseAdapter() {
        List<Identity> identities = new ArrayList<>();
        // Rows with visible = 0 are left out even when not deleted; each kept row is converted
        // with its SSH key loaded.
        for (IdentityDBModel model : list("status != ? AND visible = 1", String.valueOf(DBModel.STATUS_DELETED))) {
            identities.add(model.convertToIdentity());
        }
        return identities;
    }

    /** Whether another identity that is not deleted has the same values. */
    public boolean checkOnRepeatInNotDeletedItems(IdentityDBModel model) {
        for (IdentityDBModel other : getItemListWhichNotDeleted()) {
            // toValues() covers title, username, password, key id, visible and shared, so
            // identities that differ only in title are not repeats. The id test skips the model
            // itself; an unsaved model, id 0, is checked against every row.
            if (other.getIdInDatabase() != model.getIdInDatabase()
                    && other.toValues().equals(model.toValues())) {
                return true;
            }
        }
        return false;
    }
}
