/*
 * Builds a 3x3 grid of nine buttons in code and records the order of taps as a string of cell
 * indices. A tapped cell is disabled and dimmed, so it counts at most once per attempt. OK
 * compares the string with LockChecker's stored pattern; a mismatch clears the string, re-enables
 * every cell and shows the wrong-pattern title.
 */
package com.server.auditor.ssh.client.pincode.pattern;

import android.os.Bundle;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;

/**
 * Compares a drawn pattern with the stored one (ACTION_COMPARE_PATTERN). The pattern is the
 * sequence of the 3x3 cells touched; RESULT_OK only for a match, a miss starts over.
 */
public class LockPatternActivity extends AppCompatActivity {

    public static final String ACTION_COMPARE_PATTERN = "lock_pattern_action_compare";

    private final StringBuilder drawn = new StringBuilder();
    private GridLayout grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern);
        // A theme_id of 0, or no such extra, colours the cells primary; any other value uses
        // accent.
        int cellColor = ContextCompat.getColor(this,
                getIntent().getIntExtra("theme_id", 0) == 0 ? R.color.primary : R.color.accent);
        grid = findViewById(R.id.pattern_grid);
        for (int i = 0; i < 9; i++) {
            Button cell = new Button(this);
            cell.setBackgroundColor(cellColor);
            final int index = i;
            cell.setOnClickListener(v -> {
                v.setEnabled(false);
                v.setAlpha(0.4f);
                // E.g. tapping top-left, centre, then bottom-right builds "048".
                drawn.append(index);
            });
            // Cell i goes to row i/3 and column i%3, each with weight 1, so cell 5 lands in row 1,
            // column 2.
            grid.addView(cell, new GridLayout.LayoutParams(
                    GridLayout.spec(i / 3, 1f), GridLayout.spec(i % 3, 1f)));
        }
        findViewById(R.id.pattern_ok_button).setOnClickListener(v -> {
            // A null stored pattern never equals the drawn string, so it can never be matched.
            if (drawn.toString().equals(LockChecker.getPattern(this))) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            drawn.setLength(0);
            for (int i = 0; i < 9; i++) {
                // Relies on the nine cells being the grid's only children, added in index order.
                grid.getChildAt(i).setEnabled(true);
                grid.getChildAt(i).setAlpha(1f);
            }
            ((TextView) findViewById(R.id.pattern_title)).setText(R.string.lock_wrong_pattern);
        });
    }
}
