package com.zennevex.ipcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.daltenix.DeviceProto;
import com.zennevex.AppDriver;
import com.zennevex.smartlock.DevFragment;
import com.zennevex.smartlock.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The camera tests' shared steps: an account holding cameras, the device grid, the phone's grants. */
public final class Cams {
    private Cams() {
    }

    public static DeviceProto.IpCameraDev cam(String uid, String model, String user, String pwd) {
        return DeviceProto.IpCameraDev.newBuilder().setUid(uid).setName("Cam " + uid).setDevType(DeviceProto.DEV_TYPE.IPCAMERA)
                .setVendor("V").setModel(model).setUser(user).setPwd(pwd).build();
    }

    /**
     * No screen of the app adds a P2P camera: the account gets the cameras as AddOrUpdateDev stores
     * them, then the user logs in through the login screen. Returns MainActivity.
     */
    public static Activity loginWith(String user, String pwd, DeviceProto.IpCameraDev... cams) throws Exception {
        AppDriver.reset();
        CloudServer.get().addUser(user, pwd);
        for (DeviceProto.IpCameraDev c : cams) {
            CloudServer.get().addDevice(user, c.getUid(), 2, c.toByteArray());
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver.launch();
        Activity login = AppDriver.next(10000);
        ((EditText) login.findViewById(R.id.EtUser)).setText(user);
        ((EditText) login.findViewById(R.id.EtPwd)).setText(pwd);
        login.findViewById(R.id.BtnLogin).performClick();
        return AppDriver.next(10000);
    }

    /** The camera as the user's account in the cloud holds it, or null. */
    public static DeviceProto.IpCameraDev inAccount(String user, String uid) {
        try {
            for (org.json.JSONObject d : CloudServer.get().devices(user)) {
                if (d.getString("Uid").equals(uid)) {
                    return DeviceProto.IpCameraDev.parseFrom(java.util.Base64.getDecoder().decode(d.getString("DevData")));
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The grid's cell of the camera, once the grid shows it; null if it does not within 5 s. */
    public static View cell(Activity main, String uid) throws Exception {
        View[] v = new View[1];
        until(() -> (v[0] = shown(main, uid)) != null);
        return v[0];
    }

    /** The grid's cell of the camera as the grid is now, or null. */
    public static View shown(Activity main, String uid) {
        GridView grid = (GridView) main.findViewById(R.id.GridView);
        for (int i = 0; grid.isShown() && i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof DevFragment.GridHolder && uid.equals(((DevFragment.GridHolder) tag).Uid)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the camera's cell; returns the screen it opens. */
    public static Activity tap(Activity main, String uid) throws Exception {
        View v = cell(main, uid);
        assertNotNull(uid + " in the grid", v);
        GridView grid = (GridView) main.findViewById(R.id.GridView);
        int pos = grid.getPositionForView(v);
        grid.performItemClick(v, pos, grid.getItemIdAtPosition(pos));
        return AppDriver.next(5000);
    }

    /** Long-presses the camera's cell; returns the screen it opens. */
    public static Activity longPress(Activity main, String uid) throws Exception {
        View v = cell(main, uid);
        GridView grid = (GridView) main.findViewById(R.id.GridView);
        int pos = grid.getPositionForView(v);
        grid.getOnItemLongClickListener().onItemLongClick(grid, v, pos, grid.getItemIdAtPosition(pos));
        return AppDriver.next(5000);
    }

    /** The user comes back to the screen (it pauses and resumes). */
    public static void backTo(Activity a) throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.runOnMainSync(() -> {
            in.callActivityOnPause(a);
            in.callActivityOnResume(a);
        });
        AppDriver.idle(100);
    }

    public static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    /** Runs the main looper until the condition holds (at most 5 s of the test's time). */
    public static boolean until(java.util.function.BooleanSupplier c) throws Exception {
        for (int t = 0; t < 50 && !c.getAsBoolean(); t++) {
            AppDriver.idle(100);
        }
        return c.getAsBoolean();
    }
}
