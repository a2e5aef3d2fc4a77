package com.zennevex.activity;

import android.app.Activity;

import com.daltenix.LSIotApi;
import com.zennevex.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    public void loginOpensMain() throws Exception {
        assertEquals(MainActivity.class, AppDriver.loginAs("13800000001", "secret1").getClass());
    }
}
