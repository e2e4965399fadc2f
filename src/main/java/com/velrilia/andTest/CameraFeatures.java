/*
 * Judges Camera2 support from the API level and the camera count of the older camera API; an
 * exception while counting means unsupported.
 */
package com.velrilia.andTest;

import android.os.Build;

/**
 * Whether the Camera2 test can run: API 21+ and at least one camera.
 */
public class CameraFeatures {

    @SuppressWarnings("deprecation")
    public static boolean supportsCamera2() {
        try {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (android.hardware.Camera.getNumberOfCameras() > 0);
        } catch (Exception e) {
            return false;
        }
    }
}
