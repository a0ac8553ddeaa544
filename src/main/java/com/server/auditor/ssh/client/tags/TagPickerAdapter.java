/*
 * Feeds tag rows, each with a title and an optional checkbox, to a list view and filters them by
 * title prefix. The constructor keeps the caller's list as the visible list, which filter empties
 * and refills in place. It also keeps a private copy of all tags as the source for filtering. add
 * and remove update both lists but send no change notification.
 */
package com.server.auditor.ssh.client.tags;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagPickerAdapter extends BaseAdapter {

    private final Context context;
    private final List<TagDBModel> visibleTags;
    /**
     * Full set of tags; it changes only through add and remove, and filter reads it without
     * changing it.
     */
    private final List<TagDBModel> allTags = new ArrayList<>();
    private final boolean showCheckboxes;

    public TagPickerAdapter(Context context, List<TagDBModel> tags, boolean showCheckboxes) {
        this.context = context;
        this.visibleTags = tags;
        this.allTags.addAll(tags);
        this.showCheckboxes = showCheckboxes;
    }

    private void bindHolder(TagItemHolder holder, TagDBModel tag) {
        holder.label.setText(tag.getTitle());
        // The checkbox mirrors the model's selected flag even when it is hidden.
        holder.checkBox.setChecked(tag.isSelected());
    }

    private View createItemView() {
        View convertView = View.inflate(context, R.layout.sa_tag_item, null);
        TagItemHolder tagHolder = new TagItemHolder();

        tagHolder.label = (TextView) convertView.findViewById(R.id.header_text);
        tagHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
        // Hidden rather than removed, so bindHolder can still set it.
        if (!showCheckboxes) {
            tagHolder.checkBox.setVisibility(View.GONE);
        }
        convertView.setTag(tagHolder);
        return convertView;
    }

    public int indexOf(TagDBModel model) {
        for (int i = 0; i < visibleTags.size(); i++) {
            // Searches only the visible list using equals, so a tag that is filtered out gives -1.
            if (visibleTags.get(i).equals(model)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return visibleTags.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleTags.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        long id;
        if (position < visibleTags.size()) {
            // Ids come from the title's hash, so two tags with equal titles share an id; a
            // position past the end falls back to the position itself.
            id = visibleTags.get(position).getTitle().hashCode();
        } else {
            id = position;
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = createItemView();
        }

        TagItemHolder holder = (TagItemHolder) view.getTag();

        bindHolder(holder, visibleTags.get(position));

        return view;
    }

    public void filter(String text) {
        // English locale on both sides keeps matching independent of the device locale. Match is
        // by prefix only.
        text = text.toLowerCase(Locale.ENGLISH);
        // Rebuilds the visible list from allTags: empty text restores all tags, while "se" keeps
        // "Server" but not "Base".
        visibleTags.clear();
        if (text.length() == 0) {
            visibleTags.addAll(allTags);
        } else {
            for (TagDBModel model : allTags) {
                if (model.getTitle().toLowerCase(Locale.ENGLISH).startsWith(text)) {
                    visibleTags.add(model);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void remove(TagDBModel model) {
        allTags.remove(model);
        visibleTags.remove(model);
    }

    public void add(TagDBModel model) {
        // New tags go first in both lists; no notification is sent here.
        allTags.add(0, model);
        visibleTags.add(0, model);
    }

    public List<TagDBModel> getAllTags() {
        return allTags;
    }

    class TagItemHolder {
        public TextView label;
        public CheckBox checkBox;
    }

}
