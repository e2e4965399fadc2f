/*
 * All behaviour comes from SeriesStepActivity, set by these four constructor values.
 */
package com.velrilia.andTest;

public class FullscreenActivityLCD extends SeriesStepActivity {
    public FullscreenActivityLCD() {
        super(4, 5, R.string.title_lcd, R.string.step_lcd);
    }
}
