/*
 * Shows a text summary: buildResults lists each slot that has a recorded result together with its
 * note, and onCreate then appends the device report from About.buildReport. The class also holds
 * static helpers for opening the upgrade screen and for a WebView style block.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The results of the test run (slots 0 to 16) followed by the device report.
 */
public class ScrollingActivityResults extends AppCompatActivity {

    public static void openUpgrade(Activity activity, Context context) {
        // A failure to start the upgrade screen is dropped, so the caller gets no feedback.
        try {
            activity.startActivity(new Intent(activity, ScrollingActivityRemoveAds.class));
        } catch (Exception e) {
        }
    }

    // Style block for the head of the WebView pages (white text on a dark page).
    public static String getHeadStyles() {
        return "<style type=\"text/css\">body { font-family: sans-serif; font-size: 14px; margin: 6px; }"
                + "h2 { font-size: 16px; color: #1eb853; margin: 12px 0 4px 0; }"
                + "table { width: 100%; border-collapse: collapse; }"
                + "td { padding: 2px 5px; color: #ffffff; vertical-align: top; }"
                + "td.title { background-color: #1eb853; font-weight: bold; color: #ebedf2; }"
                + "td.value1 { color: #ffffff; } a { color: #4fc3f7; }</style>";
    }

    String buildResults() {
        String[] names = ScrollingActivityStart.testNames;
        if (names == null)
            names = getResources().getStringArray(R.array.test_names_array);
        String text = "";
        for (int slot = 0; slot <= 16; slot++) {
            // 0 means not run and is left out; 1 is OK, 2 is NOK and any other value shows as
            // skipped.
            int result = ScrollingActivityStart.testResults[slot];
            if (result == 0)
                continue;
            String verdict = (result == 1) ? getString(R.string.ok) : (result == 2) ? getString(R.string.nok) : getString(R.string.result_skipped);
            // A slot beyond the names array shows as "#" plus its number; for example, slot 16
            // with 13 names gives "#16".
            text += ((slot < names.length) ? names[slot] : ("#" + slot)) + ": " + verdict + "\n";
            String note = ScrollingActivityStart.testNotes[slot];
            // Notes may hold HTML, which is rendered to plain text and trimmed before it is added.
            if (StringUtils.hasText(note))
                text += Html.fromHtml(note).toString().trim() + "\n";
        }
        // With no results the screen still shows results_none ahead of the report.
        return (text.length() == 0) ? getString(R.string.results_none) + "\n" : text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_activity_results);
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_results, false);
        String text = buildResults();
        // If the report throws, only the results are shown.
        try {
            text += "\n" + getString(R.string.device_information) + "\n\n" + About.buildReport(this, getApplicationContext(), false, false);
        } catch (Exception e) {
        }
        ((TextView) findViewById(R.id.results_text)).setText(text.trim());
    }

    public void onOK(View view) {
        finish();
    }
}
