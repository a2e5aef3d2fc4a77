package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.zennevex.AppDriver;
import com.zennevex.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.Calendar;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private Gateway mGw;
    private Lock mLock;
    private Activity mMain;

    // USER with a gateway and the lock "前门" behind it, logged in: the grid shows the lock
    private void account() throws Exception {
        AppDriver.reset();
        mGw = Home.gw();
        Home.gwDev(Home.USER, mGw.uid);
        mLock = Home.lock(mGw, Home.LOCK, "前门");
        mMain = Home.login(2);
    }

    private View cell() {
        GridView grid = mMain.findViewById(R.id.GridView);
        return grid.getAdapter().getView(1, null, grid);
    }

    private Activity settings() throws Exception {
        GridView grid = mMain.findViewById(R.id.GridView);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(), 1, 1);
        return AppDriver.next(1000);
    }

    @Test
    public void lockHomeUnlocksWithTheKeypadAndShowsUnlockedForTenSeconds() throws Exception {
        account();
        GridView grid = mMain.findViewById(R.id.GridView);
        grid.performItemClick(cell(), 1, 1);
        Activity home = AppDriver.next(1000);
        assertEquals("前门 门锁电量:100%", Home.text(home, R.id.TvTitle) + " " + Home.text(home, R.id.TvBattCap));
        Home.until(() -> "已关锁".equals(Home.text(home, R.id.TvLockStatus)), 3000);
        home.findViewById(R.id.LayoutUnlock).performClick();
        Intent ctrlIntent = AppDriver.waitFor(5000);
        Activity ctrl = AppDriver.start(ctrlIntent);
        assertEquals("前门", Home.text(ctrl, R.id.TvName));
        for (int id : new int[]{R.id.Num1, R.id.Num2, R.id.Num3, R.id.Num4, R.id.Num5, R.id.Num9, R.id.NumStar, R.id.Num6}) {
            ctrl.findViewById(id).performClick();
        }
        assertEquals("123456", Home.text(ctrl, R.id.EtPwd));
        ((CheckBox) ctrl.findViewById(R.id.CbRememberPwd)).setChecked(true);
        ctrl.findViewById(R.id.BtnUnlock).performClick();
        Home.until(ctrl::isFinishing, 3000);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(ctrl).getResultCode());
        shadowOf(home).receiveResult(ctrlIntent, shadowOf(ctrl).getResultCode(), null);
        AppDriver.idle(0);
        assertEquals("已开锁", Home.text(home, R.id.TvLockStatus));
        home.findViewById(R.id.LayoutUnlock).performClick();
        Home.toast("锁已经打开，请等锁关闭后再试。", 500);
        AppDriver.idle(10000);
        assertEquals("已关锁", Home.text(home, R.id.TvLockStatus));

        Activity again = Home.open(home, R.id.LayoutUnlock); // 记住的密码
        assertEquals("123456", Home.text(again, R.id.EtPwd));
        assertTrue(((CheckBox) again.findViewById(R.id.CbRememberPwd)).isChecked());
        again.findViewById(R.id.NumStar).performClick();
        again.findViewById(R.id.Num0).performClick();
        again.findViewById(R.id.BtnUnlock).performClick();
        Home.toast("密码错误", 3000);
        assertFalse(again.isFinishing());
        assertEquals(DoorlockAddTempPwdActivity.class.getName(), Home.started(again.findViewById(R.id.BtnAuthUnlock)).getComponent().getClassName());
        assertEquals(DoorlockRecordActivity.class.getName(), Home.started(again.findViewById(R.id.BtnRecord)).getComponent().getClassName());
    }

    @Test
    public void unlockThroughASilentGatewayIsACommunicationFailure() throws Exception {
        account();
        mGw.setAnswering(false);
        Activity ctrl = Home.open(((GviDevView) cell()).mLayoutUnLock);
        Home.type(ctrl, R.id.EtPwd, Home.ADMIN);
        ctrl.findViewById(R.id.BtnUnlock).performClick();
        Home.toast("通信失败", 17000);
        assertFalse(ctrl.isFinishing());
    }

    @Test
    public void lockHomeTakesOnlineStateAndBatteryFromItsTimer() throws Exception {
        account();
        mLock.setBattery(80);
        Activity home = AppDriver.start(DoorLockActivity.BuildIntent(mMain, Home.LOCK, false));
        Home.until(() -> "已关锁 门锁电量:80%".equals(Home.text(home, R.id.TvLockStatus) + " "
                + Home.text(home, R.id.TvBattCap)), 3000);
    }

    @Test
    public void setTimeGivesTheLockItsClock() throws Exception {
        account();
        Activity set = Home.open(settings(), R.id.LayoutSyncTime);
        ((DatePicker) set.findViewById(R.id.DatePicker)).updateDate(2030, 0, 2);
        ((TimePicker) set.findViewById(R.id.TimePicker)).setHour(13);
        ((TimePicker) set.findViewById(R.id.TimePicker)).setMinute(45);
        set.findViewById(R.id.BtnOk).performClick();
        Home.toast("设置成功", 3000);
        assertTrue(set.isFinishing());
        Calendar c = mLock.clock();
        assertEquals("2030-1-2 13:45", c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
                + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
    }

    @Test
    public void temporaryPasswordOpensTheLockWithinItsValidityAndIsShared() throws Exception {
        account();
        Activity tmp = Home.open(((GviDevView) cell()).mLayoutTempPwd);
        Home.type(tmp, R.id.EtPwd, "12345");
        tmp.findViewById(R.id.BtnGenPwd).performClick();
        Home.toast("请输入6位管理员密码", 500);
        Home.type(tmp, R.id.EtPwd, Home.ADMIN);
        View picker = tmp.findViewById(R.id.EpvValidTime);
        touch(picker, MotionEvent.ACTION_DOWN, 100);
        touch(picker, MotionEvent.ACTION_MOVE, 100 - 80 * picker.getResources().getDisplayMetrics().scaledDensity);
        touch(picker, MotionEvent.ACTION_UP, 0); // 1小时
        tmp.findViewById(R.id.BtnGenPwd).performClick();
        String now = Home.text(tmp, R.id.TvTempPwd);
        assertTrue(now.matches("\\d+"));
        assertTrue(mLock.keypadEvent(now));

        tmp.findViewById(R.id.LayoutFrom).performClick(); // 开始时间改到两小时前
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -2);
        ((DatePicker) pop.getContentView().findViewById(R.id.DatePicker)).updateDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) pop.getContentView().findViewById(R.id.TimePicker)).setHour(c.get(Calendar.HOUR_OF_DAY));
        pop.getContentView().findViewById(R.id.BtnOk).performClick();
        assertEquals(String.format("%d-%02d-%02d %02d:", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)), Home.text(tmp, R.id.TvFrom).substring(0, 14));
        tmp.findViewById(R.id.BtnGenPwd).performClick();
        String old = Home.text(tmp, R.id.TvTempPwd);
        assertFalse(mLock.keypadEvent(old)); // 已过期

        Intent share = Home.started(tmp.findViewById(R.id.BtnShare));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("您的开锁密码是:" + old + ", 有效期:从" + Home.text(tmp, R.id.TvFrom) + "开始 共1小时",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lockSettingsSaveNameNotificationsAndCameraThenDelete() throws Exception {
        account();
        Activity info = settings();
        assertEquals("前门 " + Home.LOCK + " " + Home.GW, Home.text(info, R.id.EtName) + " "
                + Home.text(info, R.id.uid_txt) + " " + Home.text(info, R.id.TvGwUid));
        assertEquals(DoorlockRecordActivity.class.getName(), Home.started(info.findViewById(R.id.LayoutRecord)).getComponent().getClassName());
        assertEquals(DoorlockWarningRecordActivity.class.getName(), Home.started(info.findViewById(R.id.LayoutWarningRecord)).getComponent().getClassName());
        assertEquals(DoorlockAddTempPwdActivity.class.getName(), Home.started(info.findViewById(R.id.LayoutTempPwd)).getComponent().getClassName());

        info.findViewById(R.id.IvUnLockRecordNotify).performClick(); // 开关会重填各栏，先开
        Intent bindIntent = Home.started(info.findViewById(R.id.LayoutYsIpcSerial));
        Activity bind = AppDriver.start(bindIntent);
        Home.type(bind, R.id.EtYsSerialNo, " C12345678 ");
        bind.findViewById(R.id.BtnOk).performClick();
        shadowOf(info).receiveResult(bindIntent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        AppDriver.idle(0);
        assertEquals("C12345678", Home.text(info, R.id.TvYsIpcSerialNo));
        Home.type(info, R.id.EtName, "大门");
        info.findViewById(R.id.Save).performClick();
        assertEquals(MainActivity.class.getName(), AppDriver.waitFor(3000).getComponent().getClassName());
        JSONObject dev = CloudServer.get().devices(Home.USER).get(1);
        assertEquals("大门 2 C12345678", DeviceProto.DoorLockDev.parseFrom(Base64.getDecoder().decode(dev.getString("DevData")))
                .getName() + " " + dev.getInt("NotifyFlg") + " " + dev.getString("ExtData"));

        Activity again = AppDriver.start(DoorLockInfoActivity.BuildIntent(mMain, Home.LOCK));
        assertEquals("大门", Home.text(again, R.id.EtName));
        again.findViewById(R.id.delete_device_btn).performClick();
        assertEquals(MainActivity.class.getName(), AppDriver.waitFor(3000).getComponent().getClassName());
        assertEquals(1, CloudServer.get().devices(Home.USER).size());
        assertNull(UserInfo.getInstance().GetDoorLockDev(Home.LOCK));
    }

    @Test
    public void nzUnlockTestCountsSuccessesAndFailures() throws Exception {
        account();
        Activity test = AppDriver.start(TestActivity.BuildIntent(mMain, Home.LOCK));
        Home.type(test, R.id.EtPwd, Home.ADMIN);
        Home.type(test, R.id.EtTestCnt, "2");
        test.findViewById(R.id.BtnStart).performClick();
        Home.until(() -> Home.text(test, R.id.TvResult).equals("当前进行第1次测试 成功:1次 失败:0次"), 3000);
        AppDriver.idle(15000);
        Home.until(() -> Home.text(test, R.id.TvResult).equals("当前进行第2次测试 成功:2次 失败:0次"), 3000);
        test.findViewById(R.id.BtnStart).performClick();
        assertEquals("总共进行第2次测试 成功:2次 失败:0次", Home.text(test, R.id.TvResult));
        Home.type(test, R.id.EtPwd, "654321");
        Home.type(test, R.id.EtTestCnt, "1");
        test.findViewById(R.id.BtnStart).performClick();
        Home.until(() -> Home.text(test, R.id.TvResult).equals("当前进行第1次测试 成功:0次 失败:1次"), 3000);
    }

    @Test
    public void adminAuthReturnsTheTypedPassword() throws Exception {
        AppDriver.reset();
        Activity auth = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AdminAuthActivity.class));
        Home.type(auth, R.id.EtPwd, "8888");
        auth.findViewById(R.id.BtnOk).performClick();
        assertTrue(auth.isFinishing());
        assertEquals(1, shadowOf(auth).getResultCode());
        assertEquals("8888", shadowOf(auth).getResultIntent().getStringExtra("Pwd"));
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }
}
