package com.brasano.holdon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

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
        assertEquals("opencv loaded successfully", ShadowLog.getLogsForTag("OpenCVCamera").get(0).msg);
    }

    @Test
    public void bannerOpensVendorPageInBrowser() {
        MainActivity activity = Device.start();

        activity.findViewById(R.id.hanlunbanner).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("http://vendor.example"), intent.getData());
    }
}
