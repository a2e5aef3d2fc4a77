// Stand-in for the P2P camera SDK sample's globals (com.thecamhi.bean.HiDataValue).
package com.thecamhi.bean;

import android.os.Build;

public class HiDataValue {
    // Android major version: API 23 is 6, API 35 is 15
    public static int ANDROID_VERSION = Build.VERSION.SDK_INT >= 29 ? Build.VERSION.SDK_INT - 19
            : Build.VERSION.SDK_INT >= 28 ? 9 : Build.VERSION.SDK_INT >= 26 ? 8
            : Build.VERSION.SDK_INT >= 24 ? 7 : Build.VERSION.SDK_INT >= 23 ? 6 : 5;
}
