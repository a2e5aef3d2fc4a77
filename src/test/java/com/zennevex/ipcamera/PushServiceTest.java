/*
 * Resolves the push service through the package manager to show the manifest declares it. It then
 * creates and starts the service with Robolectric and passes if any log line ends in a clientid of
 * 32 lowercase hex characters.
 */
package com.zennevex.ipcamera;

import android.app.Application;
import android.content.Intent;

import com.zennevex.libs.GetuiPush.DemoIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    @Test
    public void theManifestsPushServiceLogsTheClientIdItIsGiven() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent().setClassName(app, "com.zennevex.libs.GetuiPush.DemoIntentService");
        assertNotNull("registered in the manifest", app.getPackageManager().resolveService(start, 0));
        // Clearing the log first means only lines written by this start are matched.
        ShadowLog.clear();
        Robolectric.buildService(DemoIntentService.class, start).create().startCommand(0, 1);
        boolean logged = false;
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            logged |= l.msg.matches(".*clientid = [0-9a-f]{32}");
        }
        assertTrue(logged);
    }
}
