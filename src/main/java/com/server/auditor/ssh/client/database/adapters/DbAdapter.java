/*
 * Maps one table's rows to models through a Reader and writes models back through the shared
 * DataStore. Subclasses pass a table name and a constructor that takes a row's ContentValues.
 * Reads turn every returned row into a model; writes send toValues() and copy the resulting local
 * id onto the model.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.models.DBModel;

import java.util.ArrayList;
import java.util.List;

/** The rows of one table as models. Writes mark the rows for the next sync. */
public class DbAdapter<T extends DBModel> {
    /**
     * Builds one model from a full row, including the shared columns that DBModel's row
     * constructor reads.
     */
    public interface Reader<T> {
        T read(ContentValues values);
    }

    protected final String table;
    private final Reader<T> reader;

    public DbAdapter(String table, Reader<T> reader) {
        this.table = table;
        this.reader = reader;
    }

    /**
     * Looked up from the DatabaseProvider singleton on every call, so an adapter holds no database
     * state of its own.
     */
    protected DataStore store() {
        return DatabaseProvider.getInstance().getStore();
    }

    /** Inserts the item and gives it its id; throws on a broken constraint (a tag title twice). */
    public long add(T item) {
        item.setIdInDatabase(store().insert(table, item.toValues()));
        return item.getIdInDatabase();
    }

    public long postItem(T item) {
        return add(item);
    }

    public void putItem(T item) {
        // The id that write returns replaces the model's, so the model keeps pointing at the row
        // that was written.
        item.setIdInDatabase(store().write(table, item.getIdInDatabase(), item.toValues()));
    }

    public void deleteItem(T item) {
        store().delete(table, item.getIdInDatabase());
    }

    /** The item unless it is missing or deleted. */
    public T getItemByLocalId(long id) {
        ContentValues v = store().row(table, id);
        return v == null ? null : reader.read(v);
    }

    public List<T> getItemListWhichNotDeleted() {
        return list("status != ?", String.valueOf(DBModel.STATUS_DELETED));
    }

    /** Items deleted here whose deletion the server has not taken yet. */
    public List<T> getItemListDeleteFailed() {
        return list("status = ?", String.valueOf(DBModel.STATUS_DELETED));
    }

    /**
     * where is a SQL selection whose ? placeholders are filled from args in order; e.g. ("status
     * != ?", "3") lists every row not marked deleted.
     */
    protected List<T> list(String where, String... args) {
        List<T> items = new ArrayList<>();
        for (ContentValues v : store().rows(table, where, args)) {
            items.add(reader.read(v));
        }
        return items;
    }
}
