package com.zennevex.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.zennevex.AppDriver;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;
import standin.iot.Lock;

import static org.junit.Assert.assertTrue;

/** The devices area's test helpers: an account with a gateway and a lock, and screen handling. */
final class Home {
    static final String USER = "13900000009";
    static final String PWD = "secret9";
    static final String GW = "A1B2C3D4E5F6";
    static final String LOCK = "0011223344556677";
    static final String ADMIN = "123456";

    private Home() {
    }

    static Gateway gw() {
        return IotWorld.get().addGateway(GW);
    }

    /** A lock bound to gateway gw and listed in USER's account. */
    static Lock lock(Gateway gw, String uid, String name) {
        Lock l = gw.addLock(uid, ADMIN);
        dev(USER, uid, 4, DeviceProto.DoorLockDev.newBuilder().setUid(uid).setName(name).setGwUid(gw.uid)
                .setDevType(DeviceProto.DEV_TYPE.DOORLOCK).setSubType(1).setVendor("V").setModel("SmartLock")
                .build().toByteArray());
        return l;
    }

    static void gwDev(String user, String uid) {
        dev(user, uid, 3, DeviceProto.GwDlDev.newBuilder().setUid(uid).setName("网关" + uid)
                .setDevType(DeviceProto.DEV_TYPE.GW_DL).setModel("GW433DL").build().toByteArray());
    }

    static void dev(String user, String uid, int type, byte[] data) {
        CloudServer.get().addDevice(user, uid, type, data);
    }

    /** USER logs in through the login screen; returns MainActivity once its grid has the account's devices. */
    static Activity login(int cells) throws Exception {
        CloudServer.get().addUser(USER, PWD);
        AppDriver.launch();
        Activity login = AppDriver.next(10000);
        ((EditText) login.findViewById(R.id.EtUser)).setText(USER);
        ((EditText) login.findViewById(R.id.EtPwd)).setText(PWD);
        login.findViewById(R.id.BtnLogin).performClick();
        final Activity main = AppDriver.next(10000);
        final AdapterView<?> grid = main.findViewById(R.id.GridView);
        final int devs = CloudServer.get().devices(USER).size();
        until(() -> {
            UserInfo u = UserInfo.getInstance();
            return grid.getAdapter().getCount() == cells && devs == u.mIpCameraDevList.size()
                    + u.mDoorLockDevList.size() + u.mGwDlDevList.size();
        }, 5000);
        return main;
    }

    /** The user goes to another screen and comes back to this one. */
    static void away(Activity a) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        AppDriver.idle(50);
    }

    /** Runs the main looper until the condition holds; fails after ms. */
    static void until(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppDriver.idle(50);
        }
    }

    static void toast(String text, long ms) throws InterruptedException {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()), ms);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Clicks the view and returns the screen that it starts. */
    static Activity open(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        return AppDriver.next(5000);
    }

    static Activity open(View v) throws Exception {
        v.performClick();
        return AppDriver.next(5000);
    }

    /** Picks an item of the dialog that is showing. */
    static void pick(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((android.support.v7.app.AlertDialog) d).getListView();
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
    }

    /** The rows of a list, as "name status". */
    static List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.ListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) v.findViewById(R.id.TvName)).getText() + " "
                    + ((TextView) v.findViewById(R.id.TvStatus)).getText());
        }
        return rows;
    }

    /** Long-presses a row of the screen's list. */
    static void longPress(Activity a, int row) {
        ListView lv = a.findViewById(R.id.ListView);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row, row);
    }

    static void rowClick(Activity a, int row) {
        ListView lv = a.findViewById(R.id.ListView);
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
    }

    /** Clicks the view; returns the intent of the screen that it starts. */
    static Intent started(View v) throws InterruptedException {
        v.performClick();
        return AppDriver.waitFor(5000);
    }
}
