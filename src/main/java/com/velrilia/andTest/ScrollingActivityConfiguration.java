/*
 * Lets the user choose which series tests run and, once removeAdsPurchased is set, the test level.
 * Each choice is written straight into ScrollingActivityStart's static state as it changes. One
 * check box is built per entry of SERIES_SLOTS, and the start button resets the run state before
 * opening the first test through createTestIntent with slot 0.
 */
package com.velrilia.andTest;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Test settings: a check box per series test, bound to ScrollingActivityStart.testEnabled,
 * after the upgrade the automated tests' level (testLevel), and the button that starts the series.
 */
public class ScrollingActivityConfiguration extends AppCompatActivity {
    // The slots createTestIntent visits.
    static final int[] SERIES_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_activity_configuration);
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_configuration, false);
        // Nothing else enables tests, so the first visit selects the full series.
        if (ScrollingActivityStart.countSelectedTests() == 0) {
            // Selecting every slot here also makes the boxes built below show as checked on that
            // first visit.
            for (int slot : SERIES_SLOTS)
                ScrollingActivityStart.testEnabled[slot] = true;
        }
        String[] names = getResources().getStringArray(R.array.test_names_array);
        LinearLayout list = findViewById(R.id.config_list);
        // slot is final so that each listener writes its own entry of testEnabled.
        for (final int slot : SERIES_SLOTS) {
            AppCompatCheckBox box = new AppCompatCheckBox(list.getContext());
            // Slot 12 takes the automated-tests title; every other slot takes its name from
            // test_names_array at the same index, so that array must reach index 11.
            box.setText(slot == 12 ? getString(R.string.title_auto_tests) : names[slot]);
            box.setChecked(ScrollingActivityStart.testEnabled[slot]);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    ScrollingActivityStart.testEnabled[slot] = checked;
                }
            });
            list.addView(box);
        }
        // Without the purchase, the level row keeps the visibility the layout gives it and
        // testLevel is never changed here.
        if (ScrollingActivityStart.removeAdsPurchased) {
            findViewById(R.id.config_level).setVisibility(View.VISIBLE);
            Spinner levelSpinner = findViewById(R.id.config_level_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.test_level_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelSpinner.setAdapter(adapter);
            // Positions 0, 1 and 2 are the levels Quick, Standard and Stress.
            levelSpinner.setSelection(ScrollingActivityStart.testLevel);
            levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ScrollingActivityStart.testLevel = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    public void onStartTests(View view) {
        // The reset comes before createTestIntent so that the new run starts from a cleared state.
        ScrollingActivityStart.resetTestState();
        startActivity(ScrollingActivityStart.createTestIntent(this, 0));
    }
}
