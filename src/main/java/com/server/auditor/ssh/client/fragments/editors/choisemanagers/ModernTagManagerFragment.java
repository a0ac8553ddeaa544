/*
 * Shows the stored tags that are not deleted in a RecyclerView, where a swipe offers delete and
 * edit buttons and a floating button opens a dialog to create a tag. setData has to run before
 * onCreateView, because the view hands the stored listener to the adapter and marks the stored
 * tags as selected. Create and rename dialogs keep their OK button from closing until the title
 * passes the checks, and only then write through the tag database helpers. Deletes remove the
 * tag's host links and the tag at once. Renames and deletes are reported to the OnTagListener,
 * while a created tag is only added to the adapter.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.DBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.tags.SwipeTagCallback;
import com.server.auditor.ssh.client.tags.TagActionListener;
import com.server.auditor.ssh.client.tags.TagSelectAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModernTagManagerFragment extends Fragment implements EditorCallback {

    /**
     * Tags to preselect, filled by setData and marked on the adapter in onCreateView.
     */
    private final List<TagDBModel> tags = new ArrayList<>();
    private TagSelectAdapter adapter;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Passed to the adapter and called on rename and delete. Only setData sets it.
     */
    private OnTagListener listener;
    private View rootView;
    /**
     * Defaults to true, so shared tags stay hidden when the fragment has no arguments at all.
     */
    private boolean hideShared = true;

    /**
     * Rejects the whole insertion if any character is not a letter or digit.
     */
    private static final InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    // Note: return null will enable the character that should be blocked
                    // Return the empty string "" if the character should be removed from the edit text.
                    return "";
                }
            }
            // Return null if you are okay accepting the changes
            return null;
        }
    };

    public interface OnTagListener {

        void onTagsSelected(List<TagDBModel> tags);

        void onTagUpdated(TagDBModel tagDBModel);

        void onTagDeleted(TagDBModel tagDBModel);
    }

    /**
     * Inserts a new tag and stores its row id on the model. If add throws, a tag with the same
     * title whose deletion failed is revived instead. If there is no such tag, the model is
     * returned as it was built.
     */
    private TagDBModel createTag(String title) {
        TagDBModel tag = new TagDBModel(title);
        try {
            long idInDatabase = SAFactory.getInstance()
                    .getTagDBHelper()
                    .add(tag);
            tag.setIdInDatabase(idInDatabase);
        } catch (Exception e) {
            TagDBModel restored = restoreDeletedTag(tag);
            if (restored != null) {
                tag = restored;
            }
        }
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With arguments present, a missing key gives false. An empty Bundle therefore turns
            // hiding off, while no Bundle at all keeps it on.
            hideShared = arguments.containsKey("hide_shared") && arguments.getBoolean("hide_shared");
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_modern_tag_manager, container, false);

        // Pans the window instead of resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        fab = (FloatingActionButton) rootView.findViewById(R.id.tags_fab);
        recyclerView = rootView.findViewById(R.id.tags_recycler_view);

        List<TagDBModel> items = SAFactory.getInstance().getTagDBHelper().getItemListWhichNotDeleted();
        List<TagDBModel> shownTags = new ArrayList<>(items.size());
        // A tag is dropped only when it is shared and hideShared is true. Non-shared tags are
        // always kept.
        for (TagDBModel selectable : items) {
            if (!(selectable.isShared() && hideShared)) {
                shownTags.add(selectable);
            }
        }
        // The adapter receives the listener as it stands at this moment, which is why setData must
        // come first.
        adapter = new TagSelectAdapter(shownTags, listener);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        selectTags(tags, adapter);

        final SwipeTagCallback swipeTagCallback = new SwipeTagCallback(new TagActionListener() {
            @Override
            public void onDelete(int position) {
                // The model is read before it leaves the adapter list so that it can still be
                // deleted from the database afterwards.
                final TagDBModel tagDBModel = adapter.getItems().get(position);
                adapter.getItems().remove(position);
                adapter.notifyItemRemoved(position);
                // Rebinds rows from the removed position onward, since their positions have
                // shifted.
                adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                List<TagHostDBModel> tagHostDBModels = SAFactory.getInstance()
                        .getTagHostsHelper()
                        .getItemListWhichNotDeleted();
                // Every non-deleted tag-host link whose tag id equals this tag's database id is
                // deleted before the tag itself.
                for (TagHostDBModel tagHostDBModel : tagHostDBModels) {
                    if (tagHostDBModel.getTagId() == tagDBModel.getIdInDatabase()) {
                        SAFactory.getInstance().getTagHostDBHelper().deleteItem(tagHostDBModel);
                    }
                }
                SAFactory.getInstance().getTagDBModelHelper().deleteItem(tagDBModel);
                listener.onTagDeleted(tagDBModel);
            }

            @Override
            public void onEdit(int position) {
                showEditTagDialog(getActivity(), adapter.getItems().get(position));
            }
        });

        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeTagCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Hooks the swipe callback's pending buttons into every draw pass of the list.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                swipeTagCallback.drawPendingButtons(c);
            }
        });

        fab.setOnClickListener(v -> showCreateTagDialog(getActivity()));

        return rootView;
    }

    /**
     * Stores the listener and replaces the preselected tags with a copy of data. It affects the
     * list only if called before onCreateView.
     */
    public void setData(OnTagListener listener, Collection<TagDBModel> data) {
        this.listener = listener;
        this.tags.clear();
        this.tags.addAll(data);
    }

    /**
     * Marks each given tag that adapter.indexOf finds as selected and skips tags it returns -1
     * for. It then refreshes the menu and the list.
     */
    private void selectTags(List<TagDBModel> tags, TagSelectAdapter adapter) {
        for (TagDBModel tagDBModel : tags) {
            int i = adapter.indexOf(tagDBModel);
            if (i != -1) {
                adapter.getItemAt(i).setSelected(true);
            }
        }
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    private void showCreateTagDialog(Context context) {
        View dialogView = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editTextDialog);
        editText.setHint(R.string.new_tag);
        editText.setFilters(new InputFilter[]{alphanumericFilter});

        // Puts the cursor at the end of the field, which here is empty, so at position 0.
        editText.setSelection(editText.getText().length());

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(R.string.create_new_tag)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();


        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // getButton works only after show. This listener replaces the dialog's default dismissal,
        // so the dialog stays open with the field's error shown while addTag returns false.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean added = addTag(editText, adapter);
                if (added) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void showEditTagDialog(Context context, final TagDBModel dbModel) {
        View dialogView = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editTextDialog);
        editText.setHint(R.string.new_tag);
        editText.setFilters(new InputFilter[]{alphanumericFilter});
        // Prefills the current title so that the user edits it in place.
        editText.setText(dbModel.getTitle());
        editText.setSelection(editText.getText().length());

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(R.string.edit_tag)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();


        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean updated = updateTag(editText, dbModel, adapter);
                if (updated) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Rejects an empty trimmed title, then rejects a title already used by another tag in the
     * adapter. Otherwise it saves the title, tells the listener and refreshes the list. Example:
     * renaming "web" to "db" while another tag is "db" sets the duplicate error and returns false,
     * so the dialog stays open. Keeping "web" unchanged passes, because the edited model itself is
     * skipped.
     */
    private boolean updateTag(EditText editText, TagDBModel changed, TagSelectAdapter adapter) {

        List<TagDBModel> items = new ArrayList<TagDBModel>(adapter.getItems());

        final String title = editText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            editText.setError(editText.getContext().getString(R.string.error_empty_tag_name));
            return false;
        }

        // Exact, case-sensitive comparison against every other tag in the adapter.
        for (TagDBModel tagDBModel : items) {
            if (tagDBModel != changed && tagDBModel.getTitle().equals(title)) {
                editText.setError(editText.getContext().getString(R.string.error_duplicate_tag_name));
                return false;
            }
        }

        if (changed != null) {
            changed.setTitle(editText.getText().toString());
            SAFactory.getInstance().getTagDBModelHelper().putItem(changed);
        }

        listener.onTagUpdated(changed);

        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Returns true both when it creates a tag and when a tag with exactly that title already
     * exists. In the second case nothing is added and the dialog just closes. The listener is not
     * called on this path.
     */
    private boolean addTag(final EditText editText, TagSelectAdapter adapter) {
        List<TagDBModel> items = new ArrayList<TagDBModel>(adapter.getItems());

        final String title = editText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            editText.setError(editText.getContext().getString(R.string.error_empty_tag_name));
            return false;
        }

        TagDBModel tag = null;
        for (TagDBModel tagDBModel : items) {
            if (tagDBModel.getTitle().equals(title)) {
                tag = tagDBModel;
                break;
            }
        }

        if (tag == null) {
            tag = createTag(title);
            // The new tag is appended to the copy, and the copy then replaces the adapter's items.
            items.add(tag);
            adapter.replaceItems(items);
        }

        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Searches tags whose deletion failed for one with the same title. The last match wins and
     * gets STATUS_CREATED. With no match, the given model is returned unchanged, so the result is
     * never null.
     */
    private TagDBModel restoreDeletedTag(TagDBModel tag) {
        TagDBModel result = tag;
        List<TagDBModel> itemListDeleteFailed = SAFactory.getInstance().getTagDBHelper().getItemListDeleteFailed();
        // The loop has no break, so every match is marked STATUS_CREATED. Example: with two
        // failed-delete tags titled "db", both are marked and the second one is returned.
        for (TagDBModel tagDBModel : itemListDeleteFailed) {
            if (tag.getTitle().equals(tagDBModel.getTitle())) {
                tagDBModel.setStatus(DBModel.STATUS_CREATED);
                result = tagDBModel;
            }
        }
        return result;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_tags;
    }
}
