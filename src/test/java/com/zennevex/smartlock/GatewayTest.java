package com.zennevex.smartlock;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.espressif.iot.esptouch.EsptouchTask;
import com.zennevex.AppDriver;
import com.zennevex.activity.DevManageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    static final String BOX = "00AA11BB22CC";

    @Test
    public void newGatewayIsPutOnTheWifiFoundOnTheLanAndAdded() throws Exception {
        AppDriver.reset();
        Gateway box = IotWorld.get().addGateway(BOX, false);
        Activity main = Home.login(1);
        Activity step1 = Home.open(Home.open(main, R.id.Add), R.id.BtnAddGw);
        Activity ask = Home.open(step1, R.id.BtnNext);
        if (shadowOf(ask).getLastRequestedPermission() == null) {
            ask = AppDriver.next(2000); // 先看要不要说明理由，再申请
        }
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppDriver.waitFor(1000).getAction()); // 系统对话框
        String[] perms = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, perms[0]);
        shadowOf(ask.getApplication()).grantPermissions(perms); // 用户允许
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode, perms,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Activity wifi = AppDriver.next(2000);
        assertEquals(AddGwToNetActivity2.class, wifi.getClass());
        Home.type(wifi, R.id.EtSsid, "HomeWifi");
        Home.type(wifi, R.id.EtPwd, "1234567");
        wifi.findViewById(R.id.BtnNext).performClick();
        Home.toast("路由器密码至少需要8个字符", 1000);
        Home.type(wifi, R.id.EtPwd, "12345678");
        Activity lan = Home.open(wifi, R.id.BtnNext);
        assertEquals("HomeWifi 12345678", box.wifiSsid() + " " + box.wifiPassword());

        View row = scanned(lan);
        assertEquals(BOX + " 添加", rowText(row));
        row.performClick();
        Home.until(lan::isFinishing, 3000);
        JSONObject dev = CloudServer.get().devices(Home.USER).get(0);
        assertEquals(3, dev.getInt("DevType"));
        DeviceProto.GwDlDev gw = DeviceProto.GwDlDev.parseFrom(Base64.getDecoder().decode(dev.getString("DevData")));
        assertEquals(BOX + " 智能锁网关BB22CC GW433DL", gw.getUid() + " " + gw.getName() + " " + gw.getModel());
        assertEquals(BOX, UserInfo.getInstance().GetGwDlDev(BOX).getUid());
    }

    @Test
    public void provisioningTriesThreeTimesAndAGatewaySwitchedOnMeanwhileIsTaken() throws Exception {
        AppDriver.reset();
        final EsptouchTask.Provisioner world = EsptouchTask.sProvisioner;
        final AtomicInteger tries = new AtomicInteger();
        final AtomicInteger powerOnAt = new AtomicInteger();
        final Gateway box = IotWorld.get().addGateway(BOX, false);
        box.setAnswering(false); // 未通电
        EsptouchTask.sProvisioner = (ssid, pwd, ms) -> {
            if (tries.incrementAndGet() == powerOnAt.get()) {
                box.setAnswering(true);
            }
            return world.provision(ssid, pwd, 200);
        };
        try {
            Activity wifi = provision();
            Home.toast("配置网关入网失败", 5000);
            assertEquals(3, tries.get());
            assertEquals(View.VISIBLE, wifi.findViewById(R.id.LayoutWifiInfo).getVisibility());
            assertNull(AppDriver.waitFor(100));

            tries.set(0);
            powerOnAt.set(2);
            provision();
            assertEquals(GwListInLanActivity.class.getName(), AppDriver.waitFor(5000).getComponent().getClassName());
            assertEquals(2, tries.get());
            assertTrue(box.isOnNetwork());
        } finally {
            EsptouchTask.sProvisioner = world;
        }
    }

    @Test
    public void gatewayListOfTheLanMarksAnAddedGatewayAndRefusesItAgain() throws Exception {
        AppDriver.reset();
        Home.gw();
        Home.gwDev(Home.USER, Home.GW);
        Activity main = Home.login(1);
        Activity step1 = Home.open(Home.open(main, R.id.Add), R.id.BtnAddGw);
        View row = scanned(Home.open(step1, R.id.GwList));
        assertEquals(Home.GW + " 已添加", rowText(row));
        row.performClick();
        Home.toast("您已经添加过这个网关了", 1000);
        assertEquals(1, CloudServer.get().devices(Home.USER).size());
    }

    @Test
    public void gatewayInfoFromDeviceManagementRenamesUnbindsAndDeletes() throws Exception {
        AppDriver.reset();
        Gateway gw = Home.gw();
        Home.gwDev(Home.USER, gw.uid);
        Home.lock(gw, Home.LOCK, "前门");
        gw.addLock("AABBCCDDEEFF", Home.ADMIN);
        Activity main = Home.login(2);
        Activity manage = Home.open(Home.open(main, R.id.Add), R.id.Edit);
        assertEquals(DevManageActivity.class, manage.getClass());
        assertTrue(AppDriver.describe(manage).contains("[门锁] 前门"));
        assertEquals(DoorLockInfoActivity.class.getName(), item(manage, 1).getComponent().getClassName());
        Activity info = AppDriver.start(item(manage, 0));
        assertEquals(Home.GW, Home.text(info, R.id.uid_txt));
        Home.until(() -> Home.rows(info).equals(Arrays.asList("AABBCCDDEEFF 未添加", Home.LOCK + " 已添加")), 5000);

        Home.longPress(info, 0);
        Home.pick(0);
        Home.toast("删除成功！", 3000);
        Home.until(() -> Home.rows(info).equals(Collections.singletonList(Home.LOCK + " 已添加")), 3000);
        assertNull(IotWorld.get().lock("AABBCCDDEEFF").gateway());

        Home.type(info, R.id.EtName, "客厅网关");
        info.findViewById(R.id.Save).performClick();
        Home.until(info::isFinishing, 3000);
        assertEquals("客厅网关", UserInfo.getInstance().GetGwDlDev(Home.GW).getName());
        Activity again = AppDriver.start(item(manage, 0));
        assertEquals("客厅网关", Home.text(again, R.id.EtName));
        again.findViewById(R.id.delete_device_btn).performClick();
        Home.until(again::isFinishing, 3000);
        assertEquals(1, CloudServer.get().devices(Home.USER).size());
        assertNull(UserInfo.getInstance().GetGwDlDev(Home.GW));
    }

    @Test
    public void gatewayManageListsTheAssociatedLocksAndUnbindsOne() throws Exception {
        AppDriver.reset();
        Home.gw().addLock(Home.LOCK, Home.ADMIN);
        AppDriver.launch();
        Activity m = AppDriver.start(GwManageActivity.BuildIntent(RuntimeEnvironment.getApplication(), Home.GW));
        Home.until(() -> Home.rows(m).equals(Collections.singletonList(Home.LOCK + " 未添加")), 5000);
        Home.longPress(m, 0);
        Home.pick(0);
        Home.toast("删除成功！", 3000);
        Home.until(() -> Home.rows(m).isEmpty(), 3000);
    }

    private static Activity provision() throws Exception {
        Activity wifi = AppDriver.start(AddGwToNetActivity2.BuildIntent(RuntimeEnvironment.getApplication()));
        Home.type(wifi, R.id.EtSsid, "HomeWifi");
        Home.type(wifi, R.id.EtPwd, "12345678");
        wifi.findViewById(R.id.BtnNext).performClick();
        return wifi;
    }

    // the row of the first gateway that the LAN scan (every 3 s) finds
    private static View scanned(Activity lan) throws InterruptedException {
        RecyclerView list = lan.findViewById(R.id.search_device_recycler);
        AppDriver.idle(3000);
        Home.until(() -> list.getChildCount() == 1, 5000);
        return list.getChildAt(0).findViewById(R.id.device_name_layout);
    }

    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.TvName)).getText() + " " + ((TextView) row.findViewById(R.id.TvAction)).getText();
    }

    private static android.content.Intent item(Activity a, int i) throws InterruptedException {
        ListView lv = a.findViewById(R.id.ListView);
        lv.performItemClick(null, i, i);
        return AppDriver.waitFor(1000);
    }
}
