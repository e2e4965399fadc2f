/*
 * Series step for slot 1 that goes on to slot 2, showing the battery report under its instruction.
 */
package com.velrilia.andTest;

public class ScrollingActivitySysInfoBattery extends SeriesStepActivity {
    public ScrollingActivitySysInfoBattery() {
        super(1, 2, R.string.title_battery, R.string.step_battery);
    }

    @Override
    String details() {
        return DeviceUtils.batteryReport(this, getApplicationContext(), false, false);
    }
}
