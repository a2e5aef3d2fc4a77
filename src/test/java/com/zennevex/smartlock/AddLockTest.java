/*
 * Covers adding a door lock. One test pairs it through a gateway from the add screens until it is
 * stored in the cloud account and the add screens close. The other refuses a lock already bound to
 * another user and lets the user choose among several gateways. Home sets up the account and its
 * gateway, and IotWorld holds the gateways and locks the app talks to.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.zennevex.activity.AddNewDeviceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;
import standin.iot.Lock;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddLockTest {
    @Test
    public void lockPairedThroughTheGatewayIsAddedAndTheAddScreensClose() throws Exception {
        Gateway gw = Home.withGateway();
        Lock lock = IotWorld.get().addLock(Home.LOCK, LOCK_ADMIN_PWD);
        Activity main = Home.login(1);
        Activity add = open(main, R.id.Add);
        Activity intro = open(add, R.id.BtnAddDoorlock);
        assertEquals(AddDoorlockActivity1.class, intro.getClass());
        Activity pair = open(intro, R.id.BtnAddDoorlock);
        until("pairing", gw::isPairing, 3000); // 登录网关后开启配对
        assertTrue(lock.pair());
        // Rows read as uid and action; the paired lock first shows as one still to add.
        Home.untilRows(pair, 9000, Home.LOCK + " 添加");

        Home.rowClick(pair, 0);
        // Clicking the row starts AddNewDeviceActivity and finishes the pairing screen.
        Intent next = waitFor(3000);
        assertEquals(AddNewDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pair.isFinishing());
        until("add screen closed", add::isFinishing, 1000); // EventAddDev
        // The lock is the account's second device, after the gateway that Home.withGateway puts
        // there.
        JSONObject dev = CloudServer.get().devices(Home.USER).get(1);
        assertEquals(4, dev.getInt("DevType"));
        DeviceProto.DoorLockDev d = DeviceProto.DoorLockDev.parseFrom(devData(dev));
        assertEquals(Home.LOCK + " 智能锁44556677 " + Home.GW, d.getUid() + " " + d.getName() + " " + d.getGwUid());
        // The same row now shows the lock as added.
        assertEquals(Home.LOCK + " 已添加", Home.rows(pair).get(0));
    }

    @Test
    public void lockOfAnotherAdminIsRefusedAndSeveralGatewaysOfferAChoice() throws Exception {
        Home.withGateway().addLock(Home.LOCK, LOCK_ADMIN_PWD);
        IotWorld.get().addGateway("0A0B0C0D0E0F");
        Home.gwDev(Home.USER, "0A0B0C0D0E0F");
        CloudServer.get().addUser("13900000008", "other8");
        // Another user's account already holds the lock's uid, with empty device data, which is
        // what gets the add refused.
        CloudServer.get().addDevice("13900000008", Home.LOCK, DeviceProto.DEV_TYPE.DOORLOCK_VALUE, new byte[0]);
        Activity main = Home.login(1);
        Activity add = open(main, R.id.Add);
        add.findViewById(R.id.BtnAddDoorlock).performClick();
        // With two gateways in the account a dialog asks which one; choice 1 is the second
        // gateway, whose uid the intro screen receives as GwUid.
        pickInDialog(1);
        Intent intro = waitFor(1000);
        assertEquals(AddDoorlockActivity1.class.getName(), intro.getComponent().getClassName());
        assertEquals("0A0B0C0D0E0F", intro.getStringExtra("GwUid"));

        // The pairing screen is then started directly for the first gateway, which has the lock.
        Activity pair = start(AddDoorlockActivity.BuildIntent(RuntimeEnvironment.getApplication(), Home.GW));
        until("a row", () -> Home.rows(pair).size() == 1, 3000);
        Home.rowClick(pair, 0);
        untilToast("此锁已绑定管理员13900000008(昵称：)，不能直接添加。", 3000);
        assertFalse(pair.isFinishing());
        // The refused lock is not in the local user data either.
        assertEquals(null, UserInfo.getInstance().GetDoorLockDev(Home.LOCK));
    }
}
