/*
 * A tag row holding its title and shared flag, plus a selection flag kept only in memory for lists
 * where tags are picked.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

public class TagDBModel extends DBModel {
    private String title;
    private boolean shared;
    /**
     * transient and left out of toValues, so it is lost on serialization and never stored.
     */
    private transient boolean selected;

    public TagDBModel(String title) {
        this.title = title;
    }

    public TagDBModel(ContentValues v) {
        super(v);
        title = v.getAsString("title");
        shared = bool(v, "shared");
    }

    @Override
    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("shared", bool(shared));
        return v;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Tags are equal only with the same local id and title; hashCode uses the title alone, so
        // equal tags always hash alike.
        return o instanceof TagDBModel && ((TagDBModel) o).idInDatabase == idInDatabase
                && String.valueOf(title).equals(((TagDBModel) o).title);
    }

    @Override
    public int hashCode() {
        return String.valueOf(title).hashCode();
    }
}
