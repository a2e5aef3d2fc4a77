/*
 * Drives the gateway screens. It puts a new gateway on Wi-Fi and adds it from the LAN list, makes
 * up to three provisioning attempts, refuses a gateway already added, and unbinds, renames and
 * deletes through the gateway info screen. It also unbinds from the manage screen, scans the LAN
 * after the user returns, and covers the lock-list polling of the manage and info screens. The
 * IotWorld gateway objects record Wi-Fi credentials, answering and locks, and the cloud server's
 * device list is checked after each change.
 */
package com.zennevex.smartlock;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.espressif.iot.esptouch.EsptouchTask;
import com.zennevex.activity.DevManageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * Its last six characters appear in the default gateway name checked after adding.
     */
    static final String BOX = "00AA11BB22CC";

    @Test
    public void newGatewayIsPutOnTheWifiFoundOnTheLanAndAdded() throws Exception {
        reset();
        Gateway box = IotWorld.get().addGateway(BOX, false);
        Activity main = Home.login(1);
        Activity step1 = open(open(main, R.id.Add), R.id.BtnAddGw);
        Activity ask = open(step1, R.id.BtnNext);
        // When this screen made no permission request, the request comes from the next screen it
        // starts.
        if (shadowOf(ask).getLastRequestedPermission() == null) {
            ask = next(2000); // 先看要不要说明理由，再申请
        }
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, waitFor(1000).getAction()); // 系统对话框
        String[] perms = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, perms[0]);
        shadowOf(ask.getApplication()).grantPermissions(perms); // 用户允许
        // Granting in the shadow does not call the activity back, so the result is delivered by
        // hand with the same request code.
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode, perms,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Activity wifi = next(2000);
        assertEquals(AddGwToNetActivity2.class, wifi.getClass());
        type(wifi, R.id.EtSsid, "HomeWifi");
        // Seven characters is one too few; the eight typed next are accepted.
        type(wifi, R.id.EtPwd, "1234567");
        wifi.findViewById(R.id.BtnNext).performClick();
        untilToast("路由器密码至少需要8个字符", 1000);
        type(wifi, R.id.EtPwd, "12345678");
        Activity lan = open(wifi, R.id.BtnNext);
        // Moving on to the LAN list has already handed the SSID and password to the gateway.
        assertEquals("HomeWifi 12345678", box.wifiSsid() + " " + box.wifiPassword());

        View row = scanned(lan);
        assertEquals(BOX + " 添加", rowText(row));
        row.performClick();
        // Clicking the row adds the gateway and closes the LAN list.
        until("gateway added", lan::isFinishing, 3000);
        // The gateway is the account's only device here, hence index 0.
        JSONObject dev = CloudServer.get().devices(Home.USER).get(0);
        assertEquals(3, dev.getInt("DevType"));
        DeviceProto.GwDlDev gw = DeviceProto.GwDlDev.parseFrom(devData(dev));
        assertEquals(BOX + " 智能锁网关BB22CC GW433DL", gw.getUid() + " " + gw.getName() + " " + gw.getModel());
        assertEquals(BOX, UserInfo.getInstance().GetGwDlDev(BOX).getUid());
    }

    @Test
    public void provisioningTriesThreeTimesAndAGatewaySwitchedOnMeanwhileIsTaken() throws Exception {
        reset();
        // sProvisioner is a static hook. The test replaces it and restores it in finally, so later
        // tests get the original back.
        final EsptouchTask.Provisioner world = EsptouchTask.sProvisioner;
        final AtomicInteger tries = new AtomicInteger();
        final AtomicInteger powerOnAt = new AtomicInteger();
        final Gateway box = IotWorld.get().addGateway(BOX, false);
        box.setAnswering(false); // 未通电
        // Each attempt counts itself, switches the gateway on when its count equals powerOnAt, and
        // then delegates with a 200 ms limit. In the first round powerOnAt is 0 and never matches,
        // so every attempt fails.
        EsptouchTask.sProvisioner = (ssid, pwd, ms) -> {
            if (tries.incrementAndGet() == powerOnAt.get()) {
                box.setAnswering(true);
            }
            return world.provision(ssid, pwd, 200);
        };
        try {
            Activity wifi = provision();
            untilToast("配置网关入网失败", 5000);
            // After three failures the Wi-Fi form is still shown and no screen starts.
            assertEquals(3, tries.get());
            assertEquals(View.VISIBLE, wifi.findViewById(R.id.LayoutWifiInfo).getVisibility());
            assertNull(waitFor(100));

            tries.set(0);
            // In the second round the gateway answers from try 2, so provisioning stops after two
            // tries and opens the LAN list.
            powerOnAt.set(2);
            provision();
            assertEquals(GwListInLanActivity.class.getName(), waitFor(5000).getComponent().getClassName());
            assertEquals(2, tries.get());
            assertTrue(box.isOnNetwork());
        } finally {
            EsptouchTask.sProvisioner = world;
        }
    }

    @Test
    public void gatewayListOfTheLanMarksAnAddedGatewayAndRefusesItAgain() throws Exception {
        Home.withGateway();
        Activity main = Home.login(1);
        Activity step1 = open(open(main, R.id.Add), R.id.BtnAddGw);
        View row = scanned(open(step1, R.id.GwList));
        // A gateway already in the account is marked as added, and clicking it is refused without
        // adding a second device.
        assertEquals(Home.GW + " 已添加", rowText(row));
        row.performClick();
        untilToast("您已经添加过这个网关了", 1000);
        assertEquals(1, CloudServer.get().devices(Home.USER).size());
    }

    @Test
    public void gatewayInfoFromDeviceManagementRenamesUnbindsAndDeletes() throws Exception {
        Gateway gw = Home.withGateway();
        lockInAccount(Home.USER, gw, Home.LOCK, "前门");
        gw.addLock("AABBCCDDEEFF", LOCK_ADMIN_PWD);
        Activity main = Home.login(2);
        Activity manage = open(open(main, R.id.Add), R.id.Edit);
        assertEquals(DevManageActivity.class, manage.getClass());
        assertTrue(describe(manage).contains("[门锁] 前门"));
        // The list holds the gateway at 0 and the lock at 1; item returns the intent that a click
        // on a row starts.
        assertEquals(DoorLockInfoActivity.class.getName(), item(manage, 1).getComponent().getClassName());
        Activity info = start(item(manage, 0));
        assertEquals(Home.GW, text(info, R.id.uid_txt));
        // untilRows waits for exactly these rows in this order: the lock not yet added comes
        // first.
        Home.untilRows(info, 5000, "AABBCCDDEEFF 未添加", Home.LOCK + " 已添加");
        ListView lv = info.findViewById(R.id.ListView); // 默认屏幕上两行都看得见
        // At the default screen size both rows must be laid out and fit within the list's height.
        until("both locks shown", () -> lv.getChildCount() == 2 && lv.getChildAt(1).getBottom() <= lv.getHeight(), 1000);
        View row = lv.getChildAt(0);
        assertEquals("AABBCCDDEEFF", text(row, R.id.TvName));
        assertTrue(row.getHeight() > 0 && lv.getChildAt(1).getHeight() > 0);

        // A long press and the first dialog choice unbind the lock from the gateway, so only the
        // added lock remains and the other lock has no gateway.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
        pickInDialog(0);
        untilToast("删除成功！", 3000);
        Home.untilRows(info, 3000, Home.LOCK + " 已添加");
        assertNull(IotWorld.get().lock("AABBCCDDEEFF").gateway());

        type(info, R.id.EtName, "客厅网关");
        info.findViewById(R.id.Save).performClick();
        // Saving finishes the screen and updates the local user data; reopening from the list
        // shows the new name.
        until("saved", info::isFinishing, 3000);
        assertEquals("客厅网关", UserInfo.getInstance().GetGwDlDev(Home.GW).getName());
        Activity again = start(item(manage, 0));
        assertEquals("客厅网关", text(again, R.id.EtName));
        again.findViewById(R.id.delete_device_btn).performClick();
        until("deleted", again::isFinishing, 3000);
        // After the gateway is deleted one device remains, the lock that lockInAccount put in the
        // account.
        assertEquals(1, CloudServer.get().devices(Home.USER).size());
        assertNull(UserInfo.getInstance().GetGwDlDev(Home.GW));
    }

    @Test
    public void gatewayManageListsTheAssociatedLocksAndUnbindsOne() throws Exception {
        reset();
        Home.gw().addLock(Home.LOCK, LOCK_ADMIN_PWD);
        launch();
        Activity m = start(GwManageActivity.BuildIntent(RuntimeEnvironment.getApplication(), Home.GW));
        Home.untilRows(m, 5000, Home.LOCK + " 未添加");
        // A long press and the first choice unbind the lock; untilRows with no rows then waits for
        // an empty list.
        Home.longPress(m, 0);
        pickInDialog(0);
        untilToast("删除成功！", 3000);
        Home.untilRows(m, 3000);
    }

    /**
     * Opens the Wi-Fi step directly and submits valid credentials. It returns the screen so
     * callers can check it after a failure.
     */
    private static Activity provision() throws Exception {
        Activity wifi = start(AddGwToNetActivity2.BuildIntent(RuntimeEnvironment.getApplication()));
        type(wifi, R.id.EtSsid, "HomeWifi");
        type(wifi, R.id.EtPwd, "12345678");
        wifi.findViewById(R.id.BtnNext).performClick();
        return wifi;
    }

    // the row of the first gateway that the LAN scan (every 3 s) finds
    private static View scanned(Activity lan) throws InterruptedException {
        RecyclerView list = lan.findViewById(R.id.search_device_recycler);
        // Idling 3 s lets one scan period pass before polling for the row.
        idle(3000);
        until("a gateway found", () -> list.getChildCount() == 1, 5000);
        // device_name_layout is the part of the row that takes the click.
        return list.getChildAt(0).findViewById(R.id.device_name_layout);
    }

    private static String rowText(View row) {
        // Name and action joined by one space, such as the uid followed by the action word.
        return text(row, R.id.TvName) + " " + text(row, R.id.TvAction);
    }

    private static android.content.Intent item(Activity a, int i) throws InterruptedException {
        ListView lv = a.findViewById(R.id.ListView);
        // performItemClick with a null view runs the list's listener, and waitFor returns the
        // intent it started.
        lv.performItemClick(null, i, i);
        return waitFor(1000);
    }

    @Test
    public void lanScanGoesOnWhenTheUserComesBack() throws Exception {
        reset();
        launch();
        Activity lan = start(GwListInLanActivity.BuildIntent(RuntimeEnvironment.getApplication()));
        // The screen idles past a scan period, then returnTo brings it back. The gateway appears
        // only after that, so finding it shows scanning went on after the return.
        idle(3500);
        returnTo(lan);
        IotWorld.get().addGateway(BOX);
        assertEquals(BOX + " 添加", rowText(scanned(lan)));
    }

    @Test
    public void gatewayScreensTakeANewLockListOnTheMainThreadAndPollOnlyWhileOpen() throws Exception {
        Gateway gw = Home.withGateway();
        gw.addLock(Home.LOCK, LOCK_ADMIN_PWD);
        Activity main = Home.login(1);
        Activity[] open = {start(GwManageActivity.BuildIntent(main, Home.GW)), start(GwDlInfoActivity.BuildIntent(main, Home.GW))};
        for (Activity a : open) {
            Home.untilRows(a, 5000, Home.LOCK + " 未添加");
        }
        for (Activity a : open) { // 一帧布局的测量, 查询的回复在它的排布之前到
            ListView lv = a.findViewById(R.id.ListView);
            // Each list is measured now but laid out only after the next poll, so the lock list
            // changes between the two passes of one frame.
            lv.forceLayout();
            lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        }
        gw.addLock("AABBCCDDEEFF", LOCK_ADMIN_PWD);
        // The sleep covers the screens' polling, so the reply with the second lock lands before
        // layout.
        Thread.sleep(6000);
        for (Activity a : open) {
            ListView lv = a.findViewById(R.id.ListView);
            lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        }
        for (Activity a : open) {
            // After layout both screens show the new lock and the old one.
            Home.untilRows(a, 1000, "AABBCCDDEEFF 未添加", Home.LOCK + " 未添加");
        }

        for (Activity a : open) { // 回到画面时又登录, 回复到之前就关掉
            ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller"))
                    .pause().stop().restart().resume().pause().stop().destroy();
        }
        Thread.sleep(1000);
        idle(100);
        assertNull(((GwManageActivity) open[0]).mTimer);
        assertNull(((GwDlInfoActivity) open[1]).mTimer);
    }
}
