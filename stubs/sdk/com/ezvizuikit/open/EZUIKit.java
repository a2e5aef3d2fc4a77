// Stand-in for the cloud camera UI kit's setup (com.ezvizuikit.open.EZUIKit): the simulated cloud
// needs no app key; a token given here logs the cloud SDK in.
package com.ezvizuikit.open;

import android.app.Application;
import android.util.Log;

import com.videogo.openapi.EZOpenSDK;

public class EZUIKit {
    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void initWithAppKey(Application app, String appKey) {
        if (sDebug) Log.d("EZUIKit", "init " + appKey);
    }

    public static void initWithAppKeyGlobal(Application app, String appKey, String areaDomain) {
        if (sDebug) Log.d("EZUIKit", "init " + appKey + " " + areaDomain);
    }

    public static void setAccessToken(String token) {
        EZOpenSDK.getInstance().setAccessToken(token);
    }
}
