package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.daltenix.DeviceProto;
import com.zennevex.AppDriver;
import com.zennevex.activity.AddNewDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.iot.Gateway;
import standin.iot.IotWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceGridTest {
    @Test
    public void gridShowsTheAccountsDevicesTheirStateAndOpensALocksScreens() throws Exception {
        AppDriver.reset();
        Gateway gw = Home.gw();
        Home.gwDev(Home.USER, gw.uid);
        Home.dev(Home.USER, "CAM1", 2, DeviceProto.IpCameraDev.newBuilder().setUid("CAM1").setName("客厅")
                .setModel("X").setDevType(DeviceProto.DEV_TYPE.IPCAMERA).build().toByteArray());
        Home.lock(gw, Home.LOCK, "前门").setBattery(30);
        Gateway off = IotWorld.get().addGateway("0A0B0C0D0E0F");
        off.setAnswering(false);
        Home.lock(off, "AABBCCDDEEFF", "后门");

        Activity main = Home.login(4);
        Home.away(main); // 回到设备页时重新查询在线状态
        Home.until(() -> "当前1台设备在线".equals(Home.text(main, R.id.TvOnline)), 5000);
        GridView grid = main.findViewById(R.id.GridView);
        ListAdapter cells = grid.getAdapter();
        assertTrue(AppDriver.describe(main).contains("SmartLock")); // 标志格
        GviDevView front = (GviDevView) cells.getView(2, null, grid);
        GviDevView back = (GviDevView) cells.getView(3, null, grid);
        assertEquals("客厅", ((GviDevView) cells.getView(1, null, grid)).mTvName.getText().toString());
        assertEquals(1, front.getChildCount()); // 布局只载入一次
        assertEquals(1, new GviDoorLockDevView(main).getChildCount());
        assertEquals("前门 在线", front.mTvName.getText() + " " + front.mTvOnline.getText());
        assertEquals("后门 离线", back.mTvName.getText() + " " + back.mTvOnline.getText());
        assertEquals(R.drawable.home_ic_battery_three, shadowOf(front.mIvBattCap.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.home_ic_battery_five, shadowOf(back.mIvBattCap.getDrawable()).getCreatedFromResId());

        assertEquals(DoorlockCtrlActivity.class.getName(), opens(front.mLayoutUnLock));
        assertEquals(DoorlockAllRecordActivity.class.getName(), opens(front.mLayoutUnlockRecord));
        assertEquals(DoorlockAddTempPwdActivity.class.getName(), opens(front.mLayoutTempPwd));
        assertEquals(DoorLockInfoActivity.class.getName(), opens(front.mLayoutConfig));

        grid.performItemClick(front, 2, 2);
        Intent tap = AppDriver.waitFor(1000);
        assertEquals(DoorLockActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Home.LOCK, tap.getStringExtra("Uid"));
        assertTrue(tap.getBooleanExtra("Online", false));
        grid.getOnItemLongClickListener().onItemLongClick(grid, back, 3, 3);
        Intent press = AppDriver.waitFor(1000);
        assertEquals(DoorLockInfoActivity.class.getName(), press.getComponent().getClassName());
        assertEquals("AABBCCDDEEFF", press.getStringExtra("Uid"));
    }

    @Test
    public void emptyAccountOffersAddNowAndAddingALockWantsAGateway() throws Exception {
        AppDriver.reset();
        Activity main = Home.login(1);
        assertEquals(View.GONE, main.findViewById(R.id.GridView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutNoDev).getVisibility());
        Activity add = Home.open(main, R.id.LayoutAddNow);
        assertEquals(AddNewDeviceActivity.class, add.getClass());
        add.findViewById(R.id.BtnAddDoorlock).performClick();
        Home.toast("请先添加网关", 1000);
        assertEquals(null, AppDriver.waitFor(300));
    }

    private static String opens(View v) throws InterruptedException {
        Intent i = Home.started(v);
        return i.getComponent().getClassName();
    }
}
