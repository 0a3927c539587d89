package com.brasano.holdon;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

// The host's part, shared by the start and the tests: the camera shadow stands in for the device,
// the user grants the permissions, and frames are fed as a camera would.
class Device {

    static final int BACKGROUND = 100, OBJECT = 200;

    static MainActivity start() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(0, permissions, granted);
        MOGCameraView view = activity.findViewById(R.id.cameraView);
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        return activity;
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    // Five frames of a still grey background, then one with an object in the top half's middle.
    static void feedScene(MainActivity activity) throws Exception {
        for (int i = 0; i < 5; i++) {
            feed(activity, false);
        }
        feed(activity, true);
    }

    // Feeds one NV21 frame to the open camera and waits until the app has shown it.
    static void feed(MainActivity activity, boolean withObject) throws Exception {
        MOGCameraView view = activity.findViewById(R.id.cameraView);
        Camera camera = (Camera) field(JavaCameraView.class, "mCamera").get(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            boolean objectRow = withObject && y >= size.height / 8 && y < size.height * 3 / 8;
            for (int x = 0; x < size.width; x++) {
                boolean object = objectRow && x >= size.width / 4 && x < size.width * 3 / 4;
                frame[y * size.width + x] = (byte) (object ? OBJECT : BACKGROUND);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        Field ready = field(JavaCameraView.class, "mCameraFrameReady");
        Thread worker = (Thread) field(JavaCameraView.class, "mThread").get(view);
        while (ready.getBoolean(view) || worker.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
    }

    // The last frame the camera view has shown.
    static Bitmap shown(MainActivity activity) throws Exception {
        return (Bitmap) field(CameraBridgeViewBase.class, "mCacheBitmap")
                .get(activity.findViewById(R.id.cameraView));
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
