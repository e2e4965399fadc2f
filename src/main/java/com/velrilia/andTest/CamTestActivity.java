package com.velrilia.andTest;

// The same step as CameraTest, opened where Camera2 is not supported.
public class CamTestActivity extends CameraTest {
}
