/*
 * Checks the main device grid. It shows cells for a camera and two locks with name, online state
 * and battery icon, and the lock cell's buttons, tap and long press lead to their screens. An
 * empty account offers add-now, and adding a lock without a gateway is refused. Fifteen logins in
 * a row, made while other threads load the CPU, must each show the new account's locks. Cell 0 is
 * the logo cell, so devices start at index 1.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.daltenix.DeviceProto;
import com.zennevex.activity.AddNewDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceGridTest {
    @Test
    public void gridShowsTheAccountsDevicesTheirStateAndOpensALocksScreens() throws Exception {
        Gateway gw = Home.withGateway();
        CloudServer.get().addDevice(Home.USER, "CAM1", DeviceProto.DEV_TYPE.IPCAMERA_VALUE,
                DeviceProto.IpCameraDev.newBuilder().setUid("CAM1").setName("客厅")
                .setModel("X").setDevType(DeviceProto.DEV_TYPE.IPCAMERA).build().toByteArray());
        // The front lock gets battery 30, which the grid shows as battery_three; the back lock
        // keeps its default and shows battery_five.
        lockInAccount(Home.USER, gw, Home.LOCK, "前门").setBattery(30);
        Gateway off = IotWorld.get().addGateway("0A0B0C0D0E0F");
        // This gateway does not answer, so its lock shows offline and only one device counts as
        // online.
        off.setAnswering(false);
        lockInAccount(Home.USER, off, "AABBCCDDEEFF", "后门");

        Activity main = Home.login(4);
        returnTo(main); // 回到设备页时重新查询在线状态
        untilText(main, R.id.TvOnline, "当前1台设备在线", 5000);
        GridView grid = main.findViewById(R.id.GridView);
        ListAdapter cells = grid.getAdapter();
        assertTrue(describe(main).contains("SmartLock")); // 标志格
        // getView with a null convertView builds fresh cells rather than reusing shown ones.
        GviDevView front = (GviDevView) cells.getView(2, null, grid);
        GviDevView back = (GviDevView) cells.getView(3, null, grid);
        assertEquals("客厅", ((GviDevView) cells.getView(1, null, grid)).mTvName.getText().toString());
        assertEquals(1, front.getChildCount()); // 布局只载入一次
        // A lock view built on its own also holds exactly one child.
        assertEquals(1, new GviDoorLockDevView(main).getChildCount());
        assertEquals("前门 在线", front.mTvName.getText() + " " + front.mTvOnline.getText());
        assertEquals("后门 离线", back.mTvName.getText() + " " + back.mTvOnline.getText());
        assertEquals(R.drawable.home_ic_battery_three, shadowOf(front.mIvBattCap.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.home_ic_battery_five, shadowOf(back.mIvBattCap.getDrawable()).getCreatedFromResId());

        // Each of the four lock buttons on the cell leads to a different screen.
        assertEquals(DoorlockCtrlActivity.class.getName(), Home.opens(front.mLayoutUnLock));
        assertEquals(DoorlockAllRecordActivity.class.getName(), Home.opens(front.mLayoutUnlockRecord));
        assertEquals(DoorlockAddTempPwdActivity.class.getName(), Home.opens(front.mLayoutTempPwd));
        assertEquals(DoorLockInfoActivity.class.getName(), Home.opens(front.mLayoutConfig));

        // Tapping the online lock passes its uid and an online flag of true; a long press on the
        // offline lock opens its info screen.
        grid.performItemClick(front, 2, 2);
        Intent tap = waitFor(1000);
        assertEquals(DoorLockActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Home.LOCK, tap.getStringExtra("Uid"));
        assertTrue(tap.getBooleanExtra("Online", false));
        grid.getOnItemLongClickListener().onItemLongClick(grid, back, 3, 3);
        Intent press = waitFor(1000);
        assertEquals(DoorLockInfoActivity.class.getName(), press.getComponent().getClassName());
        assertEquals("AABBCCDDEEFF", press.getStringExtra("Uid"));
    }

    @Test
    public void emptyAccountOffersAddNowAndAddingALockWantsAGateway() throws Exception {
        reset();
        Activity main = Home.login(1);
        // With no device the grid is hidden and the no-device layout shows instead.
        assertEquals(View.GONE, main.findViewById(R.id.GridView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutNoDev).getVisibility());
        Activity add = open(main, R.id.LayoutAddNow);
        assertEquals(AddNewDeviceActivity.class, add.getClass());
        add.findViewById(R.id.BtnAddDoorlock).performClick();
        // Without a gateway, adding a lock ends in a toast, and no screen starts within 300 ms.
        untilToast("请先添加网关", 1000);
        assertEquals(null, waitFor(300));
    }

    @Test
    public void loginsOnABusyMachineEachShowTheNewAccountsLocks() throws Exception {
        reset();
        Gateway gw = Home.gw();
        // Three threads spin while busy is true. The finally clears it so they stop even when an
        // assertion fails.
        AtomicBoolean busy = new AtomicBoolean(true);
        for (int t = 0; t < 3; t++) {
            new Thread(() -> { // 机器上别的程序也在忙
                while (busy.get()) {
                    Math.sqrt(System.nanoTime());
                }
            }).start();
        }
        try {
            Activity login = launchToScreen();
            for (int n = 0; n < 15; n++) {
                // Users run from 1000 to 1014 after the prefix. Each gets six locks whose uids pad
                // n and k to six digits each, so n=2, k=5 gives "7700000002000005".
                String user = "1380000" + (1000 + n);
                CloudServer.get().addUser(user, Home.PWD);
                String last = null;
                for (int k = 0; k < 6; k++) {
                    last = lockInAccount(user, gw, String.format("7700%06d%06d", n, k), "锁" + k).uid;
                }
                Activity main = logIn(login, user, Home.PWD);
                GridView grid = main.findViewById(R.id.GridView);
                String uid = last;
                // Seven entries are the logo cell plus six locks. The last must be this user's
                // last lock, so a grid still showing the previous account fails the check.
                until("the six locks of " + user, () -> grid.getAdapter().getCount() == 7
                        && uid.equals(((DevFragment.GridHolder) grid.getAdapter().getItem(6)).Uid), 5000);
                // Logging out gives the login screen that the next user's login starts from.
                login = open(main, R.id.LayoutLogout);
            }
        } finally {
            busy.set(false);
        }
    }
}
