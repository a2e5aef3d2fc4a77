/*
 * Runs once at process start. It stores the application context and package id and version in
 * static fields for other classes, then initializes UserInfo.
 */
package com.zennevex.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.daltenix.Account.UserInfo;

public class SmartLockApp extends Application {
    public static Context mContext;
    public static String APP_ID;
    public static String APP_VER_CODE;
    public static String APP_VER_NAME;

    @Override
    public void onCreate() {
        super.onCreate();
        // SharedPreferencesUtil falls back to this context when it is given null.
        mContext = getApplicationContext();
        APP_ID = getPackageName();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The integer versionCode becomes a string; if the package lookup fails, both version
            // fields stay null.
            APP_VER_CODE = "" + info.versionCode;
            APP_VER_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 进程被系统回收后可能直接恢复到 MainActivity，不经过 LaunchActivity
        UserInfo.getInstance().Init(mContext);
    }
}
