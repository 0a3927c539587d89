package com.brasano.holdon;

import android.hardware.Camera;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

// The host's part, shared by the start and the tests: the camera shadow stands in for the device.
class Device {

    static MainActivity start() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MOGCameraView view = activity.findViewById(R.id.cameraView);
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        return activity;
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }
}
