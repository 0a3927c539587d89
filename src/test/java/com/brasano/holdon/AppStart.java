package com.brasano.holdon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The app's start, not a test (the test run leaves it out): Robolectric hosts MainActivity and
// prints its log. Run it with the README's start command.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Device.start();
    }
}
