/*
 * Holds an About screen and, on each click, passes it and its application context to
 * About.shareApp.
 */
package com.velrilia.andTest;

import android.view.View;

/**
 * About's floating button: shares the app.
 */
public class FabClickListener implements View.OnClickListener {
    private final About about;

    public FabClickListener(About about) {
        this.about = about;
    }

    @Override
    public void onClick(View v) {
        About.shareApp(about, about.getApplicationContext());
    }
}
