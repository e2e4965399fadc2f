/*
 * Titles a screen's toolbar, installing it as the support action bar only if none exists yet. In a
 * series it appends the completed and total counts read from ScrollingActivityStart.
 */
package com.velrilia.andTest;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Sets a screen's toolbar title; in the test series it adds the progress counted by
 * ScrollingActivityStart.createTestIntent, e.g. "Audio (4/9)".
 */
public class TestStateHolder {

    public void setupActionBar(AppCompatActivity a, int titleRes, boolean inSeries) {
        try {
            Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
            if ((toolbar != null) && (a.getSupportActionBar() == null))
                a.setSupportActionBar(toolbar);
            String title = a.getString(titleRes);
            // With numTestsToRun at 0 no counter is shown, even in a series.
            if (inSeries && (ScrollingActivityStart.numTestsToRun > 0))
                title = title + " (" + ScrollingActivityStart.numTestsCompleted + "/" + ScrollingActivityStart.numTestsToRun + ")";
            // When there is no action bar the window title is used instead; any exception leaves
            // the title unchanged.
            ActionBar ab = a.getSupportActionBar();
            if (ab != null)
                ab.setTitle(title);
            else
                a.setTitle(title);
        } catch (Exception e) {
        }
    }
}
