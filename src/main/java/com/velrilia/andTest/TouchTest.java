/*
 * Slot 5 series step, leading to slot 6, with no extra details.
 */
package com.velrilia.andTest;

public class TouchTest extends SeriesStepActivity {
    public TouchTest() {
        super(5, 6, R.string.title_touch, R.string.step_touch);
    }
}
