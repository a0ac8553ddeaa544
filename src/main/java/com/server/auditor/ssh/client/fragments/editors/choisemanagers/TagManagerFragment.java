/*
 * Tag picker on the shared list-manager base. A filter field narrows the list, a tap toggles
 * selection, a long press opens a rename dialog, and the action button opens a create dialog
 * seeded with the filter text. The add menu item hands the adapter's getAllTags list to the
 * OnTagsChangeListener and pops the fragment. The delete item is shown only while a tag is
 * selected. It removes the selected tags from the list at once, but from the database only when
 * the undo snackbar is dismissed without undo. setData must be called before onCreateView, which
 * preselects the tags it stored.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.DBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.tags.TagPickerAdapter;
import com.server.auditor.ssh.client.utils.SnackbarHelper;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TagManagerFragment extends AbsManagerFragment<TagDBModel> {

    /**
     * Filter field. Its text also seeds the create dialog, and it is cleared after a tag is added.
     */
    private EditText searchField;
    /**
     * Tags to preselect, set by setData and applied in onCreateView.
     */
    private final List<TagDBModel> tags = new ArrayList<>();
    private TagPickerAdapter tagsAdapter;
    private OnTagsChangeListener tagsChangeListener;

    public interface OnTagsChangeListener {

        void onTagsAdded(List<TagDBModel> tags);

        void onTagsDeleted(List<TagDBModel> tags);
    }


    /**
     * Call before the view is created: the tags to preselect and the listener for the result.
     */
    public void setData(OnTagsChangeListener listener, Collection<TagDBModel> tags) {
        this.tagsChangeListener = listener;
        this.tags.clear();
        this.tags.addAll(tags);
    }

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

    /**
     * Inflates the filter panel into the base class's additional panel. Every edit filters the
     * adapter and invalidates the menu, so the delete item's visibility is checked again.
     */
    private EditText createSearchField() {

        // The panel returned by showAdditionalPanel is passed as the parent, so the inflated
        // layout is attached to it and returned through it.
        View editTextHost = View.inflate(getActivity(), R.layout.tag_search_panel, showAdditionalPanel());

        EditText editText = (EditText) editTextHost.findViewById(R.id.editTextTagsFilter);

        editText.setFilters(new InputFilter[]{alphanumericFilter});

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tagsAdapter.filter(s.toString());
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        return editText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the add and delete menu items would not be inflated and
        // onPrepareOptionsMenu would not run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tags_manager_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // tagsAdapter is used right after super returns, so createAdapter has to have run inside
        // it.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TagDBModel selectable = (TagDBModel) tagsAdapter.getItem(position);
                // Returning true consumes the long press, so no click toggle follows the rename
                // dialog.
                showEditTagDialog(getActivity(), selectable, tagsAdapter);
                return true;
            }
        });

        searchField = createSearchField();

        // Marks the stored tags as selected on the adapter's own models before the adapter is
        // attached.
        selectTags(tags, tagsAdapter);

        getListView().setAdapter(tagsAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TagDBModel selectable = (TagDBModel) tagsAdapter.getItem(position);
                // Selection is held on the model itself. That flag is what onPrepareOptionsMenu
                // and deleteSelectedTags read.
                selectable.setSelected(!selectable.isSelected());
                getActivity().invalidateOptionsMenu();
                tagsAdapter.notifyDataSetChanged();
            }
        });

        // Sets the empty view from the initial count. addTag, deleteSelectedTags and undo keep it
        // in step afterwards.
        if (tagsAdapter.getCount() == 0) {
            this.getEmptyView().setVisibility(View.VISIBLE);
        } else {
            this.getEmptyView().setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.add: {
                if (tagsChangeListener != null) {
                    // Passes the adapter's getAllTags list, then leaves the screen even when no
                    // listener is set.
                    tagsChangeListener.onTagsAdded(tagsAdapter.getAllTags());
                }
                popBackStack(getFragmentManager());
                return true;
            }
            case R.id.delete: {
                // The additional panel serves as the anchor view for the snackbar.
                deleteSelectedTags(showAdditionalPanel(), tagsAdapter);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Counts the selected rows the adapter reports. Example: with three rows and one selected,
        // delete is shown, and with none selected it is hidden.
        List<TagDBModel> selectedItems = new ArrayList<>();

        for (int i = 0; i < tagsAdapter.getCount(); i++) {
            TagDBModel item = (TagDBModel) tagsAdapter.getItem(i);
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }

        if (selectedItems.isEmpty()) {
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.delete).setVisible(true);
        }

        ThemeUtils.tintMenuIcons(menu, false);
    }

    @Override
    protected void setupActions() {
        super.setupActions();
        initSearch();
        // When the base class supplies no action button, there is no way to open the create
        // dialog.
        FloatingActionButton actionButton = getActionButton();
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreateTagDialog(getActivity(), tagsAdapter, searchField);
                }
            });
        }
    }

    @Override
    protected BaseAdapter createAdapter() {
        tagsAdapter = new TagPickerAdapter(getActivity(), items, true);
        return tagsAdapter;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_tags;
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

    /**
     * Removes the selected tags from the adapter at once and leaves the database work to the
     * snackbar's dismissal. Example: with two tags selected, the snackbar shows the count 2. Undo
     * re-adds both and sets undone, so onDismissed writes nothing. A timeout or swipe instead
     * deletes both tags and their host links and reports them to the listener.
     */
    private void deleteSelectedTags(View itemView, final TagPickerAdapter adapter) {
        // The tags are collected first so that the adapter is not changed while it is being walked
        // by index.
        final ArrayList<TagDBModel> toDeleteObjectList = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++) {
            TagDBModel item = (TagDBModel) adapter.getItem(i);
            if (item.isSelected()) {
                toDeleteObjectList.add(item);
            }
        }

        for (TagDBModel tagDBModel : toDeleteObjectList) {
            adapter.remove(tagDBModel);
        }

        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
        // Each delete starts as not undone. Only the undo action of this snackbar flips it, and
        // its dismissal reads it to decide whether the deletion goes to the database.
        final boolean[] undone = {false};

        // This only shows the empty view. Undo and addTag are what hide it again.
        if (adapter.getCount() == 0) {
            this.getEmptyView().setVisibility(View.VISIBLE);
        }

        Snackbar snack = SnackbarHelper.createSnackbar(getActivity(),
                itemView,
                itemView.getContext().getString(R.string.snack_delete_tags, toDeleteObjectList.size()),
                Snackbar.LENGTH_SHORT);

        snack.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (TagDBModel tagDBModel : toDeleteObjectList) {
                    // Undo re-adds the same model objects, which are still selected, so the menu
                    // refresh brings the delete item back.
                    adapter.add(tagDBModel);
                }
                adapter.notifyDataSetChanged();
                getEmptyView().setVisibility(View.GONE);
                undone[0] = true;
                getActivity().invalidateOptionsMenu();
            }
        });

        // Tags are removed from the database only when the snackbar goes away without undo
        snack.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (!undone[0]) {
                    // The host links are read once and then matched against each deleted tag's
                    // database id.
                    List<TagHostDBModel> tagHostDBModels = SAFactory.getInstance()
                            .getTagHostsHelper()
                            .getItemListWhichNotDeleted();
                    for (TagDBModel tagDBModel : toDeleteObjectList) {
                        for (TagHostDBModel tagHostDBModel : tagHostDBModels) {
                            if (tagHostDBModel.getTagId() == tagDBModel.getIdInDatabase()) {
                                SAFactory.getInstance().getTagHostDBHelper().deleteItem(tagHostDBModel);
                            }
                        }
                        SAFactory.getInstance().getTagDBModelHelper().deleteItem(tagDBModel);
                    }
                    if (tagsChangeListener != null) {
                        tagsChangeListener.onTagsDeleted(toDeleteObjectList);
                    }
                }
            }
        });


        snack.show();
    }

    /**
     * Looks for an exact title match in getAllTags. A match is just selected; otherwise a new tag
     * is created and added. Either way the tag ends up selected, the empty view is hidden and true
     * closes the dialog. Example: entering "prod" when "prod" exists selects it without any
     * database write.
     */
    private boolean addTag(final EditText editText, TagPickerAdapter adapter) {
        List<TagDBModel> items = adapter.getAllTags();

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
            adapter.add(tag);
        }

        tag.setSelected(true);

        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();

        this.getEmptyView().setVisibility(View.GONE);

        return true;
    }

    /**
     * Searches tags whose deletion failed for one with the same title. The last match wins and
     * gets STATUS_CREATED. With no match, the given model is returned unchanged.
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

    /**
     * Marks each given tag that adapter.indexOf finds as selected and skips tags it returns -1
     * for. It then refreshes the menu and the list.
     */
    private void selectTags(List<TagDBModel> tags, TagPickerAdapter adapter) {
        for (TagDBModel tagDBModel : tags) {
            int i = adapter.indexOf(tagDBModel);
            if (i != -1) {
                ((TagDBModel) adapter.getItem(i)).setSelected(true);
            }
        }
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    private void showCreateTagDialog(Context context, final TagPickerAdapter adapter, final EditText searchField) {
        View dialogView = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editTextDialog);
        editText.setHint(R.string.new_tag);
        editText.setFilters(new InputFilter[]{alphanumericFilter});
        // Seeds the dialog with the current filter text, which the same filter has already limited
        // to letters and digits.
        editText.setText(searchField.getText());
        editText.setSelection(editText.getText().length());

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(R.string.create_new_tag)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean added = addTag(editText, adapter);
                if (added) {
                    dialog.dismiss();
                    // Clearing the filter fires afterTextChanged, which filters the adapter with
                    // an empty string.
                    searchField.getText().clear();

                }
            }
        });
    }

    private void showEditTagDialog(Context context, final TagDBModel dbModel, TagPickerAdapter adapter) {
        View dialogView = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editTextDialog);
        editText.setHint(R.string.new_tag);
        editText.setFilters(new InputFilter[]{alphanumericFilter});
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
     * Runs the same empty and duplicate checks as the other picker, here against getAllTags and
     * skipping the edited model itself. Example: renaming "db" to "web" while "web" exists sets
     * the duplicate error and keeps the dialog open. The change listener is not told about
     * renames.
     */
    private boolean updateTag(EditText editText, TagDBModel changed, TagPickerAdapter adapter) {

        final String title = editText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            editText.setError(editText.getContext().getString(R.string.error_empty_tag_name));
            return false;
        }

        List<TagDBModel> allTags = adapter.getAllTags();

        // Exact, case-sensitive comparison against every other tag from getAllTags.
        for (TagDBModel tagDBModel : allTags) {
            if (tagDBModel != changed && tagDBModel.getTitle().equals(title)) {
                editText.setError(editText.getContext().getString(R.string.error_duplicate_tag_name));
                return false;
            }
        }

        if (changed != null) {
            changed.setTitle(editText.getText().toString());
            // Writes the renamed model back through the model helper.
            SAFactory.getInstance().getTagDBModelHelper().putItem(changed);
        }

        adapter.notifyDataSetChanged();
        return true;
    }
}
