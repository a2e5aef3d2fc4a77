// Stand-in for the P2P camera SDK's logger (com.velrevia.base.HiLog): writes to android.util.Log.
package com.velrevia.base;

import android.util.Log;

public class HiLog {
    public static void v(String msg) {
        Log.v("HiLog", msg);
    }

    public static void e(String msg) {
        Log.e("HiLog", msg);
    }
}
