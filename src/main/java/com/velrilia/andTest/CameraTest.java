/*
 * A series step whose settings all come from the SeriesStepActivity constructor arguments.
 */
package com.velrilia.andTest;

public class CameraTest extends SeriesStepActivity {
    public CameraTest() {
        super(8, 10, R.string.title_camera, R.string.step_camera);
    }
}
