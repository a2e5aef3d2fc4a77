package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.zennevex.AppDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;

/** The devices area's test helpers: an account with a gateway and a lock, and list handling. */
final class Home {
    static final String USER = "13900000009";
    static final String PWD = "secret9";
    static final String GW = "A1B2C3D4E5F6";
    static final String LOCK = "0011223344556677";

    private Home() {
    }

    static Gateway gw() {
        return IotWorld.get().addGateway(GW);
    }

    /** Empty stand-ins, then the gateway GW on the LAN and in USER's account. */
    static Gateway withGateway() throws Exception {
        AppDriver.reset();
        Gateway gw = gw();
        gwDev(USER, GW);
        return gw;
    }

    static void gwDev(String user, String uid) {
        CloudServer.get().addDevice(user, uid, DeviceProto.DEV_TYPE.GW_DL_VALUE,
                DeviceProto.GwDlDev.newBuilder().setUid(uid).setName("网关" + uid)
                .setDevType(DeviceProto.DEV_TYPE.GW_DL).setModel("GW433DL").build().toByteArray());
    }

    /** USER logs in through the login screen; returns MainActivity once its grid has the account's devices. */
    static Activity login(int cells) throws Exception {
        CloudServer.get().addUser(USER, PWD);
        final Activity main = AppDriver.logIn(AppDriver.launchToScreen(), USER, PWD);
        final AdapterView<?> grid = main.findViewById(R.id.GridView);
        final int devs = CloudServer.get().devices(USER).size();
        AppDriver.until("the account's devices in the grid", () -> {
            UserInfo u = UserInfo.getInstance();
            return grid.getAdapter().getCount() == cells && devs == u.mIpCameraDevList.size()
                    + u.mDoorLockDevList.size() + u.mGwDlDevList.size();
        }, 5000);
        return main;
    }

    /** The rows of a list, as "name status". */
    static List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.ListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            rows.add(AppDriver.text(v, R.id.TvName) + " " + AppDriver.text(v, R.id.TvStatus));
        }
        return rows;
    }

    /** Waits until the screen's list has these rows. */
    static void untilRows(Activity a, long ms, String... rows) throws InterruptedException {
        AppDriver.until("rows " + Arrays.asList(rows), () -> rows(a).equals(Arrays.asList(rows)), ms);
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

    /** Clicks the view; returns the class name of the screen that it starts. */
    static String opens(View v) throws InterruptedException {
        return started(v).getComponent().getClassName();
    }
}
