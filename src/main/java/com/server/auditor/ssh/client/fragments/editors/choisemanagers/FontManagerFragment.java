/*
 * Edits the terminal color scheme, the font size and, when opened for settings, the typeface, with
 * a live preview text. Starting values come from setters called before the view is built or, when
 * no saved scheme was passed in, from app preferences; save hands the choices to the SaveListener
 * and pops the back stack. A null selected size or scheme means it equals the default or saved
 * value, and each default button is disabled while that holds. onCreateView wires the parts in a
 * fixed order: default buttons, loadSettings, then the scheme spinner and the size seek bar, which
 * read values loadSettings may fill.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.events.BackgroundVisibilityEvent;
import com.server.auditor.ssh.client.fragments.basebackground.SimpleBackgroundFragment;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import terminal.emulator.core.colors.ColorScheme;
import terminal.emulator.core.colors.ColorSchemes;

import java.util.Arrays;
import java.util.List;

public class FontManagerFragment extends SimpleBackgroundFragment implements EditorCallback {

    private SeekBar fontSizeSeekBar;
    private Spinner colorSchemeSpinner;
    private Spinner typefaceSpinner;
    private TextView previewText;
    private View fontSizeLabel;
    private View fontSizeLayout;
    private View defaultColorButton;
    private View defaultFontButton;
    private AppPreferences appSettings;
    /**
     * Replaced in loadSettings with the display name looked up from the stored path; the initial
     * value uses the path for both fields.
     */
    private FontChoice selectedFont = new FontChoice("fonts/SourceCodePro-Medium.ttf", "fonts/SourceCodePro-Medium.ttf");
    /**
     * The size the default button returns to; the seek bar setup needs it, so it must come from
     * setDefaultFontSize or from loadSettings.
     */
    private Integer defaultFontSize;
    /**
     * Null means the default size.
     */
    private Integer selectedFontSize;
    /**
     * Null unless set by the caller; when still null in loadSettings, it and defaultFontSize are
     * read from preferences.
     */
    private String savedColorScheme;
    /**
     * Null means the saved scheme.
     */
    private String selectedColorScheme;
    /**
     * Read from the is_in_settings argument; it shows the typeface picker and chooses the title.
     */
    private boolean isInSettings;
    private SaveListener saveListener;
    private boolean hideFontSize;

    private void setupDefaultButtons(View view) {
        setupDefaultColorButton(view);
        setupDefaultFontButton(view);
    }

    private void setupFontSizeSeekBar(View view) {
        fontSizeSeekBar = (SeekBar) view.findViewById(R.id.font_size_seek_bar);
        final TextView fontSizeText = (TextView) view.findViewById(R.id.choose_font_size);
        fontSizeLabel = view.findViewById(R.id.font_size_label);
        fontSizeLayout = view.findViewById(R.id.font_size_layout);
        // Progress 0..70 maps to size 2..72 as progress + 2.
        fontSizeSeekBar.setMax(70);

        // Falls back to defaultFontSize when the chosen size is null or outside 2..72; for example
        // 14 gives progress 12, while 100 falls back to the default.
        if (selectedFontSize != null && selectedFontSize >= 2 && selectedFontSize <= 72) {
            fontSizeSeekBar.setProgress(selectedFontSize - 2);
            fontSizeText.setText(String.valueOf(selectedFontSize));
            previewText.setTextSize(selectedFontSize);
        } else {
            fontSizeSeekBar.setProgress(defaultFontSize - 2);
            fontSizeText.setText(String.valueOf(defaultFontSize));
            previewText.setTextSize(defaultFontSize);
        }

        if (hideFontSize && fontSizeLabel != null && fontSizeLayout != null) {
            fontSizeLabel.setVisibility(View.GONE);
            fontSizeLayout.setVisibility(View.GONE);
        }

        final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                int selectedFontSize = progressValue +2;
                // int compared with the unboxed defaultFontSize; with default 8, progress 6 gives
                // 8, which is stored as null and disables the default button.
                if (selectedFontSize == defaultFontSize) {
                    FontManagerFragment.this.selectedFontSize = null;
                    defaultFontButton.setEnabled(false);
                } else {
                    FontManagerFragment.this.selectedFontSize = selectedFontSize;
                    defaultFontButton.setEnabled(true);
                }

                fontSizeText.setText(String.valueOf(selectedFontSize));
                previewText.setTextSize(selectedFontSize);
                previewText.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Attached after the initial progress is set, so that setup does not go through the
        // listener.
        fontSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    private void setupTypefaceSpinner(View view) {
        // The two arrays are matched by index, so position i holds the label and the asset path of
        // the same font; they must have the same length and order.
        final List<String> fontNames = Arrays.asList(getActivity().getResources().getStringArray(R.array.FontArray));
        final List<String> fontValues = Arrays.asList(getActivity().getResources().getStringArray(R.array.FontValues));

        typefaceSpinner = (Spinner) view.findViewById(R.id.choose_typeface_spinner);
        ArrayAdapter<String> typefaceAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.headerspiner,
                getActivity().getResources().getStringArray(R.array.FontArray)
        );
        typefaceAdapter.setDropDownViewResource(R.layout.simple_list_item);
        typefaceSpinner.setAdapter(typefaceAdapter);
        // Starts on the font path stored in preferences, not on selectedFont.
        typefaceSpinner.setSelection(indexOfFontValue(appSettings.getString("fontTerminal","fonts/SourceCodePro-Medium.ttf")));
        AdapterView.OnItemSelectedListener typefaceListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String newTypefaceValue = fontValues.get(pos);
                String newTypefaceName = fontNames.get(pos);
                selectedFont = new FontChoice(newTypefaceName, newTypefaceValue);
                // Loads the font file from the app's assets for the preview each time an entry is
                // selected.
                Typeface font = Typeface.createFromAsset(getActivity().getAssets(), newTypefaceValue);
                if (font != null) {
                    previewText.setTypeface(font);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        typefaceSpinner.setOnItemSelectedListener(typefaceListener);
    }

    private void loadSettings() {
        Typeface font = null;

        List<String> fontNames = Arrays.asList(getActivity().getResources().getStringArray(R.array.FontArray));

        // The display name comes from the same index in FontArray as the stored path has in
        // FontValues.
        String fontPath = appSettings.getString("fontTerminal","fonts/SourceCodePro-Medium.ttf");
        selectedFont = new FontChoice(fontNames.get(indexOfFontValue(fontPath)), fontPath);
        // Only a non-default path loads a typeface here; otherwise the preview keeps its current
        // face.
        if (!selectedFont.fontPath.equals("fonts/SourceCodePro-Medium.ttf")) {
            font = Typeface.createFromAsset(getActivity().getAssets(), selectedFont.fontPath);
        }
        if (font != null) {
            previewText.setTypeface(font);
        }

        // With no saved scheme from the caller, the screen compares against preferences: both
        // default buttons are hidden, and defaultFontSize is overwritten from preferences.
        if (savedColorScheme == null) {
            defaultColorButton.setVisibility(View.GONE);
            defaultFontButton.setVisibility(View.GONE);
            savedColorScheme = appSettings.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
            // Stored as text; "12" gives 12, and a value that is not a number falls back to 8.
            String fontSizePrefs = appSettings.getString("fontSize", "8");
            try {
                defaultFontSize = Integer.parseInt(fontSizePrefs);
            } catch (NumberFormatException e) {
                defaultFontSize = 8;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments come from newInstance; without them the fragment behaves as not in settings.
        if (getArguments() != null) {
            isInSettings = getArguments().getBoolean("is_in_settings", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor_menu, menu);
        // Sets the save icon's alpha from the integer resource.
        menu.getItem(0).getIcon().setAlpha(getActivity().getResources().getInteger(R.integer.save_item_alpha_100));
        ThemeUtils.tintMenuIcons(menu, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        appSettings = AppSettings.getInstance().getPreferences();
        View view = inflater.inflate(R.layout.font_settings_dialog, container, false);

        previewText = (TextView)view.findViewById(R.id.terminal_preview);
        previewText.setTextIsSelectable(true);


        // Outside settings the typeface row is hidden and its spinner is never set up.
        if (!isInSettings) {
            view.findViewById(R.id.typefaceLayout).setVisibility(View.GONE);
        } else {
            setupTypefaceSpinner(view);
        }

        // The buttons must exist before loadSettings, which may hide them, and before the spinner
        // and seek bar listeners, which enable and disable them.
        setupDefaultButtons(view);

        loadSettings();

        // Needs savedColorScheme, which loadSettings may have filled.
        setupColorSchemeSpinner(view);

        // Needs defaultFontSize, from loadSettings or the caller, and previewText.
        setupFontSizeSeekBar(view);

        BusProvider.getInstance().post(new BackgroundVisibilityEvent(false));
        return wrapWithBackground(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().post(new BackgroundVisibilityEvent(true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // saveListener must be set beforehand; a null size or scheme is passed on as is
                // and means unchanged from the default or saved value.
                saveListener.onSave(selectedFontSize, selectedColorScheme, selectedFont);
                getFragmentManager().popBackStack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the settings flag as an argument so onCreate reads it back.
     */
    public static FontManagerFragment newInstance(boolean isInSettings) {
        Bundle args = new Bundle();
        args.putBoolean("is_in_settings", isInSettings);
        FontManagerFragment fragment = new FontManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public interface SaveListener {
        void onSave(Integer newFontSize, String newColorScheme, FontChoice fontChoice);
    }

    /**
     * displayName is the label shown in the spinner; fontPath is the asset path given to
     * Typeface.createFromAsset.
     */
    public static class FontChoice {
        public String displayName;
        public String fontPath;

        public FontChoice(String name, String path) {
            this.displayName = name;
            this.fontPath = path;
        }
    }

    private void setupColorSchemeSpinner(View view) {
        colorSchemeSpinner = (Spinner) view.findViewById(R.id.choose_color_scheme_spinner);
        ArrayAdapter<String> colorSchemeAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.headerspiner,
                ColorSchemes.schemeNames
        );
        colorSchemeAdapter.setDropDownViewResource(R.layout.simple_list_item);
        colorSchemeSpinner.setAdapter(colorSchemeAdapter);
        // The position comes from indexOfColorScheme: the selected scheme if there is one, else
        // the saved one.
        colorSchemeSpinner.setSelection(indexOfColorScheme(ColorSchemes.schemeNames));

        AdapterView.OnItemSelectedListener colorSchemeSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedColorSchemeName = ColorSchemes.schemeNames.get(position);
                ColorScheme newColorScheme = ColorSchemes.getScheme(selectedColorSchemeName);
                previewText.setTextColor(newColorScheme.getForegroundColor(false));
                previewText.setBackgroundColor(newColorScheme.getBackgroundColor());
                selectedColorScheme = selectedColorSchemeName;
                // Picking the saved scheme stores null and disables the default button, so save
                // reports no change.
                if (selectedColorScheme.equals(savedColorScheme)) {
                    selectedColorScheme = null;
                    defaultColorButton.setEnabled(false);
                } else {
                    defaultColorButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        colorSchemeSpinner.setOnItemSelectedListener(colorSchemeSpinnerListener);
    }

    private void setupDefaultColorButton(View view) {
        defaultColorButton = view.findViewById(R.id.buttonDefaultColor);
        defaultColorButton.setOnClickListener((View v) -> {
            // Selecting the saved position goes through the spinner listener, which resets
            // selectedColorScheme to null.
            int savedColorSchemePosition = ColorSchemes.schemeNames.indexOf(savedColorScheme);
            colorSchemeSpinner.setSelection(savedColorSchemePosition);
        });

        // Runs before loadSettings, so it sees only values the caller set.
        if (selectedColorScheme != null && !selectedColorScheme.equals(savedColorScheme)) {
            defaultColorButton.setEnabled(true);
        }
    }

    private void setupDefaultFontButton(View view) {
        defaultFontButton = view.findViewById(R.id.buttonDefaultFont);
        defaultFontButton.setOnClickListener(v -> {
            // Moves the seek bar, whose listener then clears selectedFontSize and disables this
            // button.
            fontSizeSeekBar.setProgress(defaultFontSize-2);
        });

        if (selectedFontSize != null && !selectedFontSize.equals(defaultFontSize)) {
            defaultFontButton.setEnabled(true);
        }
    }

    @Override
    public int getTitleResId() {
        if (isInSettings) {
            return R.string.font_settings_dialog_title;
        } else {
            return R.string.color_settings_dialog_title;
        }
    }

    public void setHideFontSize(boolean hideFontSize) {
        this.hideFontSize = hideFontSize;
    }

    private int indexOfFontValue(String value) {
        // Returns -1 when the value is not in FontValues.
        return Arrays.asList(getResources().getStringArray(R.array.FontValues)).indexOf(value);
    }

    public void setSaveListener(SaveListener listener) {
        this.saveListener = listener;
    }

    public void setSavedColorScheme(String savedColorScheme) {
        this.savedColorScheme = savedColorScheme;
    }

    public void setSelectedFontSize(Integer value) {
        this.selectedFontSize = value;
    }

    /**
     * A non-empty selected scheme's index wins over the saved one's; the result is -1 when the
     * name is not in the list.
     */
    private int indexOfColorScheme(List<String> colorSchemes) {
        int position = colorSchemes.indexOf(savedColorScheme);
        if (!TextUtils.isEmpty(selectedColorScheme)) {
            position = colorSchemes.indexOf(selectedColorScheme);
        }

        return position;
    }

    public void setSelectedColorScheme(String selectedColorScheme) {
        this.selectedColorScheme = selectedColorScheme;
    }

    public void setDefaultFontSize(Integer defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }
}
