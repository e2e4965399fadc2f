/*
 * Checks whether any installed activity can open a web page and keeps the alert text in static
 * state. init must run first: it stores the activity that showBrowserAlert uses and sets the text
 * that both other methods read.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Finds out whether any app can open a web page (the help pages need one) and shows an alert
 * when none can.
 */
public class ActivityHelper {
    public static String browserAlertText = "";
    private static Activity activity = null;

    public static void init(Activity a) {
        activity = a;
        // If the package query fails, browserAlertText keeps its previous value, so no alert
        // appears unless an earlier call set one.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
            boolean noBrowser = a.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
            browserAlertText = noBrowser ? "No web browser is installed, so the help pages cannot be opened." : "";
        } catch (Exception e) {
        }
    }

    public static boolean hasBrowserAlert() {
        return browserAlertText.length() > 0;
    }

    public static void showBrowserAlert() {
        if ((activity == null) || (browserAlertText.length() == 0))
            return;
        new AlertDialog.Builder(activity)
                .setMessage(browserAlertText)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
