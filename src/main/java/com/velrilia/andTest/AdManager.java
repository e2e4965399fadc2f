/*
 * Keeps an ads-removed flag for the rest of the app; every other method does nothing, so no ad is
 * ever loaded or shown.
 */
package com.velrilia.andTest;

import android.content.Context;

// Plain stand-in: the project has no ad network. It keeps whether ads are removed; no ad is ever shown.
public class AdManager {
    public static boolean adsRemoved = false;

    public static void initialize() {
    }

    public static void onResumeTest(Context context) {
    }

    public static void onResumeInfo(Context context) {
    }

    public static void prepareAd() {
    }

    public static void showAd() {
    }

    public static void removeAds(Context context) {
        adsRemoved = true;
    }
}
