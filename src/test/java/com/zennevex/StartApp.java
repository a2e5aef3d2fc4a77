package com.zennevex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: `mvn -B test -Dtest=StartApp` launches it and prints the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity launch = AppDriver.launch();
        Activity screen = AppDriver.next(15000);
        System.out.println("SCREEN " + AppDriver.describe(screen == null ? launch : screen));
    }
}
