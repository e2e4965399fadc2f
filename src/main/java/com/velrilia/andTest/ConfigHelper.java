/*
 * Reads the configuration id from the private "configuration" preferences, or 34 when none is
 * stored. prepare does nothing.
 */
package com.velrilia.andTest;

import android.content.Context;

/**
 * The configuration id kept in SharedPreferences (34 unless one was stored).
 */
public class ConfigHelper {

    public static int loadConfigurationId(Context context) {
        return context.getSharedPreferences("configuration", Context.MODE_PRIVATE).getInt("configuration_id", 34);
    }

    public static void prepare() {
        // Configuration 76 only changes which start buttons show; the settings screen needs nothing more.
    }
}
