/*
 * Checks how the app starts under Robolectric, driven through AppDriver. With no saved user it
 * ends on the login screen with the IoT connection up, a back press while an auto-login pends
 * starts no screen, and logging in reaches MainActivity.
 */
package com.zennevex.activity;

import android.app.Activity;

import com.daltenix.LSIotApi;
import com.zennevex.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchWithNoSavedUserConnectsIotAndLandsOnLogin() throws Exception {
        AppDriver.launch();
        Activity next = AppDriver.next(10000);
        assertEquals(LoginRegisterActivity.class, next.getClass());
        assertTrue(LSIotApi.getInstance().IsConnectedToServer());
    }

    @Test
    public void backOutOfLaunchWhileAutoLoginPendsStartsNoScreen() throws Exception {
        // Logging in first leaves a saved user, so the launch that follows has an auto-login
        // pending when back is pressed.
        AppDriver.loginAs("13800000001", "secret1");
        Activity launch = AppDriver.launch();
        launch.onBackPressed();
        // The activity's controller sits in a private field of its shadow. Driving it through
        // pause, stop and destroy ends the screen, and the null from waitFor then shows nothing
        // was started afterwards.
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(launch), "controller");
        c.pause().stop().destroy();
        assertNull(AppDriver.waitFor(4000));
    }

    @Test
    public void loginOpensMain() throws Exception {
        assertEquals(MainActivity.class, AppDriver.loginAs("13800000001", "secret1").getClass());
    }
}
