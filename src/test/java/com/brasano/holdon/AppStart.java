package com.brasano.holdon;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The app's start, not a test (the test run leaves it out): Robolectric hosts MainActivity, the
// user grants its permissions, the camera shadow feeds it a few frames, and its log is printed.
// Run it with the README's start command.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Device.start();
        Device.feedScene(activity);
        Bitmap shown = Device.shown(activity);
        System.out.printf("Shown: %dx%d frame, background #%06X, object #%06X%n",
                shown.getWidth(), shown.getHeight(), shown.getPixel(2, 2) & 0xFFFFFF,
                shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4) & 0xFFFFFF);
    }
}
