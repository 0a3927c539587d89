/*
 * Robolectric tests that drive MainActivity through Device: each test starts the activity with a
 * back camera as id 0 and a front camera as id 1, grants the requested permissions, then clicks
 * its buttons, feeds still and object frames, and checks what follows. Checks read the bitmap the
 * camera view last drew, the latest toast, the next started intent, or the content resolver's
 * inserts and the JPEG written for them. Fed greys are 100 for the background and 200 for the
 * object, and expected greys are compared on the red channel within 8.
 */
package com.brasano.holdon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {


    @Test
    public void startOpensLayoutAsksPermissionsAndLoadsOpenCV() {
        MainActivity activity = Device.start();

        assertTrue(activity.findViewById(R.id.cameraView) instanceof MOGCameraView);
        for (int id : new int[]{R.id.hanlunbanner, R.id.imageButton, R.id.imageButton2, R.id.imageButton3}) {
            assertNotNull(activity.findViewById(id));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The first message under this tag must be the OpenCV load report, so nothing may log
        // under it earlier.
        assertEquals("opencv loaded successfully", ShadowLog.getLogsForTag("OpenCVCamera").get(0).msg);
    }

    @Test
    public void bannerOpensVendorPageInBrowser() {
        MainActivity activity = Device.start();

        activity.findViewById(R.id.hanlunbanner).performClick();

        // The banner must start a browsable VIEW intent for the vendor page's URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("http://vendor.example"), intent.getData());
    }

    @Test
    public void previewWhitensStillBackgroundAndKeepsMovingObject() throws Exception {
        MainActivity activity = Device.start();

        Device.feedScene(activity);

        // After five still frames the background is shown white, while the object that appears in
        // the sixth frame is shown near 214 in the top half's middle.
        assertGreys(Device.shown(activity), 255, 214, 255);
    }

    @Test
    public void switchEffectCyclesModesAndNextFramesUseThem() throws Exception {
        MainActivity activity = Device.start();

        String[] toasts = {"Dark Knight", "Ground Truth", "White Bull"};
        // The shown background for each mode in turn; the object stays near 214 in all three, and
        // 98 lies within tolerance of the fed 100.
        int[] backgrounds = {0, 98, 255};
        for (int i = 0; i < toasts.length; i++) {
            activity.findViewById(R.id.imageButton3).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            Device.feedScene(activity);
            assertGreys(Device.shown(activity), backgrounds[i], 214, backgrounds[i]);
        }
    }

    @Test
    public void switchCameraReopensOnFrontWithFlippedFramesAndBack() throws Exception {
        MainActivity activity = Device.start();

        activity.findViewById(R.id.imageButton2).performClick();
        // Id 1 is the front camera that Device.start registers.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Device.feedScene(activity);
        // The object, fed in the top half, is shown in the bottom half.
        assertGreys(Device.shown(activity), 255, 255, 214);

        activity.findViewById(R.id.imageButton2).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Device.feedScene(activity);
        assertGreys(Device.shown(activity), 255, 214, 255);
    }

    @Test
    public void captureSavesShownFrameTurnedUpright() throws Exception {
        MainActivity activity = Device.start();
        // Before the first frame there is nothing to save, and the app goes on.
        activity.findViewById(R.id.imageButton).performClick();
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        Device.feedScene(activity);

        Bitmap saved = capture(activity);

        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        String name = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The display name is "Picture-" plus the date and time down to seconds.
        assertTrue(name, name.matches("Picture-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        // Turned 90 degrees clockwise: the object, in the top half, ends in the right half.
        assertEquals(240, saved.getWidth());
        assertEquals(320, saved.getHeight());
        // Point (180, 160) is in the right half, where the object lands, and (60, 160) in the left
        // half, where the whitened background stays.
        assertEquals(214, Color.red(saved.getPixel(180, 160)), 8);
        assertEquals(255, Color.red(saved.getPixel(60, 160)), 8);
    }

    @Test
    @Config(qualifiers = "land")
    public void captureInLandscapeTurnsOnlyReversedRotation() throws Exception {
        MainActivity activity = Device.start();
        Device.feedScene(activity);
        // At rotation 0 in landscape the saved image keeps the shown layout, object on top.
        Bitmap normal = capture(activity);
        assertGreys(normal, 255, 214, 255);

        // At ROTATION_270 the saved image is turned half a turn, so the object moves to the bottom
        // half.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Bitmap reversed = capture(activity);
        assertGreys(reversed, 255, 255, 214);
    }

    /**
     * Points a stream at the URI the next insert should get, the media collection plus the earlier
     * insert count plus one, clicks capture, and decodes the JPEG the app wrote there.
     */
    private static Bitmap capture(MainActivity activity) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/"
                + (resolver.getInsertStatements().size() + 1)), jpeg);
        activity.findViewById(R.id.imageButton).performClick();
        return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
    }

    // Checks the grey of a corner, of the top half's middle and of the bottom half's middle.
    private static void assertGreys(Bitmap shown, int corner, int top, int bottom) {
        // With y a quarter of the height, y and 3 * y fall in the middles of the top and bottom
        // halves, and x is the middle column; (2, 2) stays clear of the object in both
        // orientations.
        int x = shown.getWidth() / 2, y = shown.getHeight() / 4;
        assertEquals(corner, Color.red(shown.getPixel(2, 2)), 8);
        assertEquals(top, Color.red(shown.getPixel(x, y)), 8);
        assertEquals(bottom, Color.red(shown.getPixel(x, 3 * y)), 8);
    }
}
