/*
 * Shows and edits a host's environment variables as name/value pairs, stored as one JSON object
 * string in the SshProperties passed to setConfig. init inflates the layout and builds the adapter
 * over the shared variables list. It then wires the add label either to the create screen or to
 * onboarding, depending on the premium settings. Add, edit and remove each build a pair list, turn
 * it into JSON through a map and pass that to setVariables. setVariables writes the JSON back to
 * the properties and refills the list in place. setConfig must come before any change and
 * setFragmentManager before add or edit, because those paths use both fields directly.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.evariables.CreateVariableFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import g.e.d.u;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EnvironmentVariablesEditorLayout extends LinearLayout {

    private FragmentManager fragmentManager;
    private SshProperties properties;

    /**
     * Shared by reference with the adapter and only assigned in init; it is cleared and refilled
     * in place, so the adapter always reads the current pairs.
     */
    private List<Pair<String, String>> variables;
    private TextView premiumTitle;
    private VariablesAdapter adapter;
    /**
     * One static Gson serves both the static parser and the instance serialization.
     */
    private static Gson gson = new Gson();

    public EnvironmentVariablesEditorLayout(Context context) {
        super(context);
        init();
    }

    public EnvironmentVariablesEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EnvironmentVariablesEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LinearLayout rootLayout = (LinearLayout) LayoutInflater
                .from(getContext())
                .inflate(R.layout.env_variables_editor_item_layout, this);
        // enableTransitionType exists only from API 16, so the size-change animation (200 ms,
        // linear) is set up only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            rootLayout.getLayoutTransition().setDuration(200);
            rootLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
        }
        TextView addNewVariableTextView = (TextView) rootLayout.findViewById(R.id.add_new_env_variable);
        premiumTitle = rootLayout.findViewById(R.id.premium_title);
        RecyclerView variablesList = rootLayout.findViewById(R.id.variables_list);

        variables = new ArrayList<>();
        // The method references send row taps back here by position; the adapter keeps them until
        // clearListeners drops them.
        adapter = new VariablesAdapter(variables, this::editVariable, this::removeVariable);
        variablesList.setAdapter(adapter);
        variablesList.setItemAnimator(new DefaultItemAnimator());
        variablesList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Adding works only when the account is premium and premium features are enabled.
        // Otherwise the premium title shows, the label is greyed and a tap starts onboarding
        // instead.
        if (AppSettings.getInstance().hasPremiumAccount() && AppSettings.getInstance().isPremiumFeaturesEnabled()) {
            premiumTitle.setVisibility(View.GONE);
            addNewVariableTextView.setTextColor(
                    ThemeUtils.getThemeColor(getContext(), R.attr.mainActiveColor));
            addNewVariableTextView.setOnClickListener(v -> addVariable());
        } else {
            premiumTitle.setVisibility(View.VISIBLE);

            addNewVariableTextView.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_inactive_text_color));
            addNewVariableTextView.setOnClickListener(v ->
                    OnboardingActivity.start((Activity) v.getContext(), 107));
        }
    }

    /**
     * Parses the stored JSON again instead of reusing the displayed list, so each save callback
     * gets a fresh, mutable list it can change before serializing.
     */
    private List<Pair<String, String>> getEnvironmentVariablesList() {
        return parseVariables(properties.getEnvironmentVariables());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the listeners stops rows bound earlier from calling back into this layout after
        // it leaves the window.
        adapter.clearListeners();
        super.onDetachedFromWindow();
    }

    public void setConfig(SshProperties properties) {
        this.properties = properties;
    }

    /**
     * Updates the stored JSON and the shown list together. Pairs are shown in the iteration order
     * of the HashMap the JSON is parsed into, not in the order they were added.
     */
    public void setVariables(String jsonVariables) {
        properties.setEnvironmentVariables(jsonVariables);
        variables.clear();
        variables.addAll(parseVariables(jsonVariables));
        adapter.notifyDataSetChanged();

    }


    private void addVariable() {
        CreateVariableFragment createVariableFragment = new CreateVariableFragment();
        createVariableFragment.setOnSaveListener(variable -> {
            if (variable != null) {
                List<Pair<String, String>> variablesList = getEnvironmentVariablesList();
                variablesList.add(variable);
                // Serialization goes through a map, so adding a name that already exists replaces
                // its value.
                setVariables(serializeVariables(variablesList));
            }
        });
        // The create screen replaces content_frame and is added to the back stack, so Back returns
        // to the editor.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, createVariableFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void editVariable(int position) {
        // Ignores positions at or beyond the current size. Row positions are captured at bind time
        // and can outlast a later change to the list.
        if (position >= variables.size()) {
            return;
        }
        CreateVariableFragment createVariableFragment =
                CreateVariableFragment.newInstance(gson.toJson(variables.get(position)));
        createVariableFragment.setOnSaveListener(variable -> {
            if (variable != null) {
                List<Pair<String, String>> variablesList = getEnvironmentVariablesList();
                // Replacing at the same index assumes the freshly parsed list has the same order
                // as the shown list. That holds while the properties JSON is the string last
                // passed to setVariables, because the same JSON always parses into the same order.
                // If the edited name matches another entry, the map in serializeVariables keeps
                // only the later pair in list order.
                variablesList.set(position, variable);
                setVariables(serializeVariables(variablesList));
            }
        });
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, createVariableFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void removeVariable(int position) {
        if (position >= variables.size()) {
            return;
        }
        // serializeVariables finishes building its string before setVariables clears this same
        // list, so clearing the source list does no harm.
        variables.remove(position);
        setVariables(serializeVariables(variables));
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Duplicate names collapse to the last value in list order. For example, [("A","1"),("A","2")]
     * becomes {"A":"2"}, and an empty list becomes "{}".
     */
    private String serializeVariables(List<Pair<String, String>> variables) {
        final Map<String, String> serializeMap = new HashMap<>();
        for (Pair<String, String> pair : variables) {
            serializeMap.put(pair.first, pair.second);
        }
        return gson.toJson(serializeMap);
    }

    /**
     * Expects a JSON object with string values. A null or empty input makes fromJson return null,
     * and "{}" has no entries, so both give an empty list. For example, {"LANG":"C"} gives one
     * pair ("LANG","C").
     */
    public static List<Pair<String, String>> parseVariables(String jsonVariables) {
        List<Pair<String, String>> variables = new ArrayList<>();
        try {
            Type typeToken =
                    new TypeToken<HashMap<String, String>>() {
                    }.getType();
            Map<String, String> parsedVariables = gson.fromJson(jsonVariables, typeToken);
            if (parsedVariables != null && parsedVariables.size() > 0) {
                for (Map.Entry<String, String> entry : parsedVariables.entrySet()) {
                    variables.add(new Pair<>(entry.getKey(), entry.getValue()));
                }
            }
        } catch (IllegalStateException | u e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return variables;
    }

    /**
     * Shows each pair as "name = value". A tap on the text goes to the edit callback and a tap on
     * the close button goes to the remove callback, each with the row position.
     */
    private static class VariablesAdapter extends RecyclerView.Adapter<VariablesAdapter.VariableViewHolder> {

        interface EditListener {
            void onEdit(int position);
        }

        interface RemoveListener {
            void onRemove(int position);
        }

        private List<Pair<String, String>> variables;
        private EditListener editListener;
        private RemoveListener removeListener;

        VariablesAdapter(List<Pair<String, String>> variables,
                         EditListener onEditListener,
                         RemoveListener onRemoveListener) {
            this.variables = variables;
            editListener = onEditListener;
            removeListener = onRemoveListener;
            // With stable ids, RecyclerView can derive item animations from the
            // notifyDataSetChanged calls made after each change.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            Pair<String, String> pair = variables.get(position);
            // The id is the hash of the name and value joined together. For example, ("A","1")
            // hashes "A1", so editing either part gives the row a new id.
            return (pair.first + pair.second).hashCode();
        }

        @Override
        public int getItemCount() {
            return variables.size();
        }

        void clearListeners() {
            editListener = null;
            removeListener = null;
        }


        @Override
        public void onBindViewHolder(VariableViewHolder holder, final int position) {
            Pair<String, String> variable = variables.get(position);
            holder.valueText.setText(String.format(Locale.ENGLISH, "%s = %s",
                    variable.first, variable.second));
            // The position is captured at bind time; notifyDataSetChanged after each change
            // rebinds the rows with fresh positions. After clearListeners, both null checks turn
            // taps into no-ops.
            holder.valueText.setOnClickListener(v -> {
                if (editListener != null) {
                    editListener.onEdit(position);
                }
            });
            holder.closeButton.setOnClickListener(v -> {
                if (removeListener != null) {
                    removeListener.onRemove(position);
                }
            });
        }

        @Override
        public VariableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.variable_list_item, parent, false);
            return new VariableViewHolder(itemView);
        }

        static class VariableViewHolder extends RecyclerView.ViewHolder {

            TextView valueText;
            View closeButton;

            VariableViewHolder(View itemView) {
                super(itemView);
                valueText = (TextView) itemView.findViewById(R.id.text1);
                closeButton = itemView.findViewById(R.id.close_button);
            }
        }
    }
}
