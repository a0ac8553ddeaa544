/*
 * Holds the chosen tags in its own list and mirrors each change into the EditModel and into the
 * row's text, where the titles are joined by commas. A tap opens ModernTagManagerFragment in
 * content_frame on the back stack, handing it this row as the listener along with the current
 * list; all of its callbacks end in setTags. extractTags reads the non-deleted tags and tag-host
 * links from SAFactory's helpers to find the tags of a saved connection.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.EditModel;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.ModernTagManagerFragment;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/** Tags row: shows the chosen tags, a tap opens the tag picker; the choice goes into the EditModel. */
public class TagsEditorLayout extends AppCompatTextView implements ModernTagManagerFragment.OnTagListener {

    private FragmentManager fragmentManager;
    private EditModel editModel;
    /**
     * Final, and changed only through setTags; getTagsList hands out copies.
     */
    private final List<TagDBModel> tags = new ArrayList<>();

    public TagsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            ModernTagManagerFragment tagManager = new ModernTagManagerFragment();
            tagManager.setData(this, tags);
            fragmentManager.beginTransaction().replace(R.id.content_frame, tagManager)
                    .addToBackStack(null).commit();
        });
    }

    public void init(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setHostEditModel(EditModel editModel) {
        this.editModel = editModel;
    }

    public void setTags(List<TagDBModel> tags) {
        // The copy is taken before clear, so setTags can be given this very list, as onTagUpdated
        // does; a null list counts as empty.
        List<TagDBModel> chosen = tags != null ? new ArrayList<>(tags) : new ArrayList<>();
        this.tags.clear();
        this.tags.addAll(chosen);
        if (editModel != null) {
            // The model receives the copy, a list separate from this.tags.
            editModel.tags = chosen;
        }
        List<String> titles = new ArrayList<>();
        for (TagDBModel tag : chosen) {
            titles.add(tag.getTitle());
        }
        // For example, tags prod and web show as "prod, web", and no tags show an empty text.
        setText(TextUtils.join(", ", titles));
    }

    public List<TagDBModel> getTagsList() {
        return new ArrayList<>(tags);
    }

    /** The tags linked to a saved connection. */
    public static List<TagDBModel> extractTags(Connection connection) {
        List<TagDBModel> result = new ArrayList<>();
        List<TagHostDBModel> links = SAFactory.getInstance().getTagHostsHelper().getItemListWhichNotDeleted();
        for (TagDBModel tag : SAFactory.getInstance().getTagDBHelper().getItemListWhichNotDeleted()) {
            // The break adds a tag only once even when several links join it to the host; the
            // result follows the order of the tag list.
            for (TagHostDBModel link : links) {
                if (link.getHostId() == connection.getId() && link.getTagId() == tag.getIdInDatabase()) {
                    result.add(tag);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onTagsSelected(List<TagDBModel> allTags) {
        List<TagDBModel> selected = new ArrayList<>();
        for (TagDBModel tag : allTags) {
            // allTags is the picker's whole list; only the entries flagged as selected are kept.
            if (tag.isSelected()) {
                selected.add(tag);
            }
        }
        setTags(selected);
    }

    @Override
    public void onTagUpdated(TagDBModel tagDBModel) {
        // Re-applies the current list, refreshing both the text and the model.
        setTags(tags);
    }

    @Override
    public void onTagDeleted(TagDBModel tagDBModel) {
        List<TagDBModel> rest = new ArrayList<>(tags);
        // remove relies on TagDBModel's equals to find the deleted tag.
        rest.remove(tagDBModel);
        setTags(rest);
    }
}
