package com.zennevex.ipcamera;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.daltenix.DeviceProto;
import com.velrevia.control.SimCameras;
import com.videogo.openapi.EZOpenSDK;
import com.zennevex.AppDriver;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;

import standin.cloud.CloudServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera tests' shared steps: an account holding cameras, the phone's grants, what the screens saved. */
public final class Cams {
    private Cams() {
    }

    public static DeviceProto.IpCameraDev cam(String uid, String model, String user, String pwd) {
        return DeviceProto.IpCameraDev.newBuilder().setUid(uid).setName("Cam " + uid).setDevType(DeviceProto.DEV_TYPE.IPCAMERA)
                .setVendor("V").setModel(model).setUser(user).setPwd(pwd).build();
    }

    /** The P2P camera as the account holds it. */
    public static DeviceProto.IpCameraDev cam(SimCameras.Cam sim) {
        return cam(sim.uid, "HI3518", sim.user, sim.pwd);
    }

    /** The cloud camera as the add screen stores it: its serial is the user, its verify code the password. */
    public static DeviceProto.IpCameraDev cam(EZOpenSDK.SimDevice sim) {
        return cam(sim.serial, "YS7IPC", sim.serial, sim.verifyCode);
    }

    /**
     * No screen of the app adds a P2P camera: the account gets the cameras as AddOrUpdateDev stores
     * them, then the user logs in through the login screen. Returns MainActivity.
     */
    public static Activity loginWith(String user, String pwd, DeviceProto.IpCameraDev... cams) throws Exception {
        AppDriver.reset();
        CloudServer.get().addUser(user, pwd);
        for (DeviceProto.IpCameraDev c : cams) {
            CloudServer.get().addDevice(user, c.getUid(), DeviceProto.DEV_TYPE.IPCAMERA_VALUE, c.toByteArray());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return AppDriver.logIn(AppDriver.launchToScreen(), user, pwd);
    }

    /** The user leaves the screen: it finishes and is destroyed. */
    public static void leave(Activity a) throws InterruptedException {
        a.finish();
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        c.pause().stop().destroy();
        AppDriver.idle(50);
    }

    /** The camera as the user's account in the cloud holds it, or null. */
    public static DeviceProto.IpCameraDev inAccount(String user, String uid) {
        try {
            for (JSONObject d : CloudServer.get().devices(user)) {
                if (d.getString("Uid").equals(uid)) {
                    return DeviceProto.IpCameraDev.parseFrom(AppDriver.devData(d));
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The path of the file the latest toast says was saved (it starts with the prefix). */
    public static String savedPath(String prefix) {
        String t = AppDriver.latestToast();
        assertTrue(t, t != null && t.startsWith(prefix));
        return t.substring(prefix.length());
    }
}
