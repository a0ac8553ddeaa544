/*
 * Charset picker: setupCharsets loads the names of every charset the runtime offers together with
 * the current choice, and must run before the view is built. onCreateView checks the current
 * charset, or the default when none is given, in a single-choice list, and adds a header showing
 * both values with a button to return to the default. Choosing an item or the header button
 * reports to the listener and pops the screen, with null standing for the default charset.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CharsetManagerFragment extends AbsManagerFragment<String> {

    /**
     * Compared with each tapped name; setDefaultCharset must be called before the view is built to
     * change it.
     */
    private String defaultCharset = "UTF-8";
    /**
     * Null or empty means the default; onCreateView then replaces it with defaultCharset.
     */
    private String currentCharset = null;

    public void setDefaultCharset(String defaultCharset) {
        this.defaultCharset = defaultCharset;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Must come before createHeaderView, which calls equals on currentCharset and shows it as
        // text.
        if (TextUtils.isEmpty(currentCharset)){
            currentCharset = defaultCharset;
        }
        // Linear search for the name; when no item matches, nothing is checked and the list stays
        // at the top.
        for (int i=0; i<items.size(); i++){
            if (items.get(i).equals(currentCharset)){
                getListView().setSelection(i);
                getListView().setItemChecked(i, true);
                break;
            }
        }
        if (content != null) {
            View headerView = createHeaderView(content.getContext());
            showAdditionalPanel().addView(headerView);
        }
        // Replaces the base click handler so that the default charset is reported as null.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new ArrayAdapter over the same items list, so a position maps to the same name
                // as on screen.
                String item = (String) createAdapter().getItem(position);
                String chosenCharset = item;

                // With the default UTF-8, tapping UTF-8 reports null and tapping any other name
                // reports that name.
                if (item.equals(defaultCharset)){
                    chosenCharset = null;
                }

                listener.onItemChosen(chosenCharset);
                popBackStack(getFragmentManager());
            }
        });
        return content;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // Wraps the shared items list, so setItems changes show through it.
        return new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, items);
    }

    public void setupCharsets(String currentCharset, ItemChosenListener<String> listener) {
        // The returned map is sorted by charset name, so the list follows that order.
        Map<String, Charset> charsets = Charset.availableCharsets();
        setListener(listener);
        List<String> charsetsNamesList = new ArrayList<String>(charsets.keySet().size());
        charsetsNamesList.addAll(charsets.keySet());
        setItems(charsetsNamesList);
        this.currentCharset = currentCharset;

    }

    private View createHeaderView(Context context) {
        View headerView = View.inflate(context, R.layout.charset_header, null);
        View defaultCharsetButton = headerView.findViewById(R.id.buttonDefaultCharset);
        defaultCharsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemChosen(null);
                popBackStack(getFragmentManager());
            }
        });

        TextView currentCharsetValueTV = (TextView)headerView.findViewById(R.id.currentCharsetTV);
        currentCharsetValueTV.setText(currentCharset);

        TextView defaultCharsetValueTV = (TextView)headerView.findViewById(R.id.defaultCharsetTV);
        defaultCharsetValueTV.setText(defaultCharset);

        /* disable "default" button if current charset is default */
        if(currentCharset.equals(defaultCharset)){
            defaultCharsetButton.setEnabled(false);
        }
        else {
            defaultCharsetButton.setEnabled(true);
        }

        return headerView;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_charset;
    }

}
