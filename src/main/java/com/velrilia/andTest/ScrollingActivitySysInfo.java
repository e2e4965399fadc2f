/*
 * Series step for slot 0 that goes on to slot 1, showing the device and OS sections under its
 * instruction.
 */
package com.velrilia.andTest;

public class ScrollingActivitySysInfo extends SeriesStepActivity {
    public ScrollingActivitySysInfo() {
        super(0, 1, R.string.title_sysinfo, R.string.step_sysinfo);
    }

    @Override
    String details() {
        return DeviceUtils.getDeviceSection(false) + DeviceUtils.getOsSection(false);
    }
}
