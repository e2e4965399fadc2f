/*
 * Slot 10 series step, leading to slot 11, with no extra details.
 */
package com.velrilia.andTest;

public class ScrollingActivitySysInfoSensors extends SeriesStepActivity {
    public ScrollingActivitySysInfoSensors() {
        super(10, 11, R.string.title_sensors, R.string.step_sensors);
    }
}
