/*
 * Static holder; showPending shows pendingMessage as a long toast on the registered Activity.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.widget.Toast;

/**
 * A message waiting to be shown on the registered screen (andInfo only).
 */
public class NoticeHelper {
    public static String pendingMessage = "";
    private static Activity activity = null;

    public static void register(Activity a) {
        activity = a;
    }

    public static void showPending() {
        if ((activity != null) && (pendingMessage.length() > 0))
            Toast.makeText(activity, pendingMessage, Toast.LENGTH_LONG).show();
        // Cleared even when no screen is registered, so such a message is dropped.
        pendingMessage = "";
    }
}
