/*
 * Counts launches in private SharedPreferences and derives shouldPrompt from that count, the
 * stored shown flag and the static rated flag. Call init once per launch, and call markShown once
 * the dialog appears.
 */
package com.velrilia.andTest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts launches; the rate dialog may be shown from the third launch on, until it was shown once.
 */
public class AppRater {
    private static final String PREFS = "app_rater";
    private static final int LAUNCHES_BEFORE_PROMPT = 3;
    public static boolean rated = false;
    public boolean shouldPrompt = false;

    public AppRater() {
    }

    public void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each init adds one, so the first launch stores 1 and the third launch, storing 3, is the
        // first that can prompt.
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        shouldPrompt = !rated && !prefs.getBoolean("shown", false) && (launches >= LAUNCHES_BEFORE_PROMPT);
    }

    public void markShown(Context context) {
        shouldPrompt = false;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("shown", true).apply();
    }
}
