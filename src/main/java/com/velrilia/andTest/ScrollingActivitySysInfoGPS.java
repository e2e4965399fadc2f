/*
 * Slot 6 series step, leading to slot 7, with no extra details.
 */
package com.velrilia.andTest;

public class ScrollingActivitySysInfoGPS extends SeriesStepActivity {
    public ScrollingActivitySysInfoGPS() {
        super(6, 7, R.string.title_gps, R.string.step_gps);
    }
}
