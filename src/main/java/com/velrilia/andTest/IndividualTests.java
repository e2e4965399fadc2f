/*
 * Builds one button per slot in SLOTS, labelled from the test names array (slot 12 uses its own
 * title). Each click starts that slot's screen through testIntent with the individual-run flag
 * set. Opened screens call isIndividualRun to learn they were launched alone, and
 * startIndividualRun to request permissions first.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Lists the tests; the chosen one opens on its own with the extra "individual_run" and ends
 * with finish().
 */
public class IndividualTests extends AppCompatActivity {
    static final String EXTRA_INDIVIDUAL_RUN = "individual_run";
    // Test screen by slot; slot 8 is decided in testIntent, slot 9 has no screen of its own.
    static final Class<?>[] TEST_CLASSES = {ScrollingActivitySysInfo.class, ScrollingActivitySysInfoBattery.class,
            ScrollingActivitySysInfoNetwork.class, AudioTest.class, FullscreenActivityLCD.class, TouchTest.class,
            ScrollingActivitySysInfoGPS.class, ScrollingActivityPhysicalCheck.class, CameraTest.class, null,
            ScrollingActivitySysInfoSensors.class, ScrollingActivitySysInfoTemperature.class, AutoTests.class};
    // Slot 7 (physical condition) is left out: that screen always goes on with the series.
    static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 12};

    /**
     * Returns false when the flag is absent or reading the intent throws, so a screen opened
     * without the flag sees a series run.
     */
    public static boolean isIndividualRun(Activity activity) {
        try {
            return activity.getIntent().getBooleanExtra(EXTRA_INDIVIDUAL_RUN, false);
        } catch (Exception e) {
            return false;
        }
    }

    // Asks for the runtime permissions the tests need, as the series does.
    public static void startIndividualRun(Activity activity) {
        // Failures from the check are swallowed; the individual run still starts without the
        // permissions.
        try {
            new AudioSupportCheck().check(activity, activity.getApplicationContext());
        } catch (Exception e) {
        }
    }

    static Intent testIntent(Activity activity, int slot) {
        Class<?> c = TEST_CLASSES[slot];
        // The Camera2 screen is kept only on Lollipop or later with Camera2 support; an API 19
        // device, for example, gets CamTestActivity.
        if ((slot == 8) && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CameraFeatures.supportsCamera2()))
            c = CamTestActivity.class;
        Intent intent = new Intent(activity, c);
        // Read back by isIndividualRun in the opened screen.
        intent.putExtra(EXTRA_INDIVIDUAL_RUN, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_tests);
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_individual_tests, false);
        String[] names = getResources().getStringArray(R.array.test_names_array);
        LinearLayout list = findViewById(R.id.individual_list);
        // The slot, not the loop position, indexes names and TEST_CLASSES, so names needs entries
        // up to slot 11; slot 12 takes its label elsewhere.
        for (final int slot : SLOTS) {
            AppCompatButton b = new AppCompatButton(list.getContext());
            b.setText(slot == 12 ? getString(R.string.title_auto_tests) : names[slot]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(testIntent(IndividualTests.this, slot));
                }
            });
            list.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
