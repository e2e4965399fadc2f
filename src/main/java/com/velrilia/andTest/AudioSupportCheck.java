/*
 * Builds the list of runtime permissions still worth asking for and requests them all in one call.
 * notePermissionDenied adds to a persisted set that check skips from then on. Nothing here removes
 * entries from that set, so a recorded permission is never requested again.
 */
package com.velrilia.andTest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Requests (code 12) the runtime permissions the tests need that are neither granted nor denied
 * before: on Android 12 and later also Bluetooth's, for the Network screen. Denials are recorded
 * so they are not asked again.
 */
public class AudioSupportCheck {
    static final int REQUEST_CODE = 12;
    private static final String PREFS = "permissions";
    private static final String DENIED = "denied";
    private static final String[] NEEDED = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};

    public AudioSupportCheck() {
    }

    // True when a request was made and is pending.
    public boolean check(Activity activity, Context context) {
        return check(activity, context, true);
    }

    // A device without telephony is not asked for READ_PHONE_STATE.
    public boolean check(Activity activity, Context context, boolean hasTelephony) {
        Set<String> denied = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(DENIED, new HashSet<String>());
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and this
        // one is grown and shrunk below.
        ArrayList<String> needed = new ArrayList<>(Arrays.asList(NEEDED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!hasTelephony)
            needed.remove(Manifest.permission.READ_PHONE_STATE);
        ArrayList<String> request = new ArrayList<>();
        for (String p : needed) {
            if ((ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) && !denied.contains(p))
                request.add(p);
        }
        // False means nothing was requested, because every permission is either granted or
        // recorded as denied, so the caller has no result to wait for.
        if (request.isEmpty())
            return false;
        ActivityCompat.requestPermissions(activity, request.toArray(new String[0]), REQUEST_CODE);
        return true;
    }

    public static void notePermissionDenied(Activity activity, String permission) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set returned by getStringSet is copied before the add, because the stored instance
        // must not be changed in place and an in-place edit may never be saved.
        Set<String> denied = new HashSet<>(prefs.getStringSet(DENIED, new HashSet<String>()));
        denied.add(permission);
        prefs.edit().putStringSet(DENIED, denied).apply();
    }
}
