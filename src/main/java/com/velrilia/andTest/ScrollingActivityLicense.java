/*
 * Shows the license layout with its title and closes when the back button calls onBack; false is
 * passed so no series progress appears in the title.
 */
package com.velrilia.andTest;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ScrollingActivityLicense extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_activity_license);
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_license, false);
    }

    public void onBack(View view) {
        finish();
    }
}
