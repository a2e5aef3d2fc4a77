/*
 * Robolectric tests that drive the app's door-lock screens against a simulated gateway, lock and
 * cloud account, checking texts, toasts, activity results and what the lock or the cloud then
 * holds. All but two tests begin with account(), which rebuilds USER's account with the gateway
 * and one lock and logs in. Screens are reached by tapping or long-pressing the lock's grid cell,
 * through a cell's own layouts, or by starting their BuildIntent directly. Time and async work are
 * advanced with idle and until. Results of started screens are fed back to their caller with
 * receiveResult, so each step that depends on a result must come after that call.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.zennevex.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.Lock;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * Gateway behind the lock; a test can stop it answering to force a timeout.
     */
    private Gateway mGw;
    /**
     * Simulated lock whose battery, clock and keypad acceptance the tests set or read back.
     */
    private Lock mLock;
    /**
     * MainActivity after login, whose grid holds the gateway and the lock.
     */
    private Activity mMain;

    // USER with a gateway and the lock "前门" behind it, logged in: the grid shows the lock
    private void account() throws Exception {
        // withGateway starts with AppDriver.reset(), so the lock has to be added after it, and
        // login comes last so the account already holds both devices when the grid loads.
        mGw = Home.withGateway();
        mLock = lockInAccount(Home.USER, mGw, Home.LOCK, "前门");
        // Two cells, the gateway and the lock; login also waits until the UserInfo device lists
        // add up to the cloud's device count.
        mMain = Home.login(2);
    }

    /**
     * Cast so tests can reach the cell's mLayoutUnLock and mLayoutTempPwd views and open screens
     * straight from the grid.
     */
    private GviDevView cell() throws InterruptedException {
        return (GviDevView) gridCell(mMain, Home.LOCK);
    }

    @Test
    public void lockHomeUnlocksWithTheKeypadAndShowsUnlockedForTenSeconds() throws Exception {
        account();
        Activity home = tapCell(mMain, Home.LOCK);
        // With no setBattery call the lock reports 100%, and the title shows the lock's name from
        // the account.
        assertEquals("前门 门锁电量:100%", text(home, R.id.TvTitle) + " " + text(home, R.id.TvBattCap));
        // The lock status arrives after the screen opens, so it is awaited rather than asserted at
        // once.
        untilText(home, R.id.TvLockStatus, "已关锁", 3000);
        home.findViewById(R.id.LayoutUnlock).performClick();
        // The intent is kept so the control screen's result can later be handed back to the home
        // screen.
        Intent ctrlIntent = waitFor(5000);
        Activity ctrl = start(ctrlIntent);
        assertEquals("前门", text(ctrl, R.id.TvName));
        // Keys 1 to 5, then 9, then star, then 6: star removes the last digit, so "123459" becomes
        // "12345" and the 6 makes "123456".
        for (int id : new int[]{R.id.Num1, R.id.Num2, R.id.Num3, R.id.Num4, R.id.Num5, R.id.Num9, R.id.NumStar, R.id.Num6}) {
            ctrl.findViewById(id).performClick();
        }
        assertEquals("123456", text(ctrl, R.id.EtPwd));
        ((CheckBox) ctrl.findViewById(R.id.CbRememberPwd)).setChecked(true);
        ctrl.findViewById(R.id.BtnUnlock).performClick();
        until("unlocked", ctrl::isFinishing, 3000);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(ctrl).getResultCode());
        // Robolectric does not pass the result back by itself; idle(0) then runs the home screen's
        // handling of it.
        shadowOf(home).receiveResult(ctrlIntent, shadowOf(ctrl).getResultCode(), null);
        idle(0);
        assertEquals("已开锁", text(home, R.id.TvLockStatus));
        home.findViewById(R.id.LayoutUnlock).performClick();
        // While the lock shows unlocked, the unlock area gives only this toast and no control
        // screen.
        untilToast("锁已经打开，请等锁关闭后再试。", 500);
        // Ten seconds on the clock bring the home screen back to the locked status.
        idle(10000);
        assertEquals("已关锁", text(home, R.id.TvLockStatus));

        // Ticking remember-password earlier makes this new control screen prefill the code and
        // keep the box ticked.
        Activity again = open(home, R.id.LayoutUnlock); // 记住的密码
        assertEquals("123456", text(again, R.id.EtPwd));
        assertTrue(((CheckBox) again.findViewById(R.id.CbRememberPwd)).isChecked());
        // Star drops the final 6 and 0 is added, giving "123450", which the lock rejects; the
        // screen stays open.
        again.findViewById(R.id.NumStar).performClick();
        again.findViewById(R.id.Num0).performClick();
        again.findViewById(R.id.BtnUnlock).performClick();
        untilToast("密码错误", 3000);
        assertFalse(again.isFinishing());
        // Both buttons on the control screen open other screens, the temporary-password screen and
        // the record list.
        assertEquals(DoorlockAddTempPwdActivity.class.getName(), Home.opens(again.findViewById(R.id.BtnAuthUnlock)));
        assertEquals(DoorlockRecordActivity.class.getName(), Home.opens(again.findViewById(R.id.BtnRecord)));
    }

    @Test
    public void unlockThroughASilentGatewayIsACommunicationFailure() throws Exception {
        account();
        // With the gateway silent, the 17 s wait leaves room for the app's own wait to run out
        // before the failure toast.
        mGw.setAnswering(false);
        Activity ctrl = open(cell().mLayoutUnLock);
        type(ctrl, R.id.EtPwd, LOCK_ADMIN_PWD);
        ctrl.findViewById(R.id.BtnUnlock).performClick();
        untilToast("通信失败", 17000);
        assertFalse(ctrl.isFinishing());
    }

    @Test
    public void lockHomeTakesOnlineStateAndBatteryFromItsTimer() throws Exception {
        account();
        mLock.setBattery(80);
        // The home screen is started from its intent, and the 80% battery has to show up within 3
        // s, read from the lock by the screen's timer.
        Activity home = start(DoorLockActivity.BuildIntent(mMain, Home.LOCK, false));
        until("status", () -> "已关锁 门锁电量:80%".equals(text(home, R.id.TvLockStatus) + " "
                + text(home, R.id.TvBattCap)), 3000);
    }

    @Test
    public void setTimeGivesTheLockItsClock() throws Exception {
        account();
        // A long press opens the lock's info screen, and its sync-time entry opens the clock
        // screen.
        Activity set = open(longPressCell(mMain, Home.LOCK), R.id.LayoutSyncTime);
        ((DatePicker) set.findViewById(R.id.DatePicker)).updateDate(2030, 0, 2);
        ((TimePicker) set.findViewById(R.id.TimePicker)).setHour(13);
        ((TimePicker) set.findViewById(R.id.TimePicker)).setMinute(45);
        set.findViewById(R.id.BtnOk).performClick();
        untilToast("设置成功", 3000);
        assertTrue(set.isFinishing());
        // The DatePicker month is zero-based, so month 0 with day 2 is 2 January; Calendar.MONTH
        // is zero-based as well, hence the +1 when the text "2030-1-2 13:45" is built.
        Calendar c = mLock.clock();
        assertEquals("2030-1-2 13:45", c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
                + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
    }

    @Test
    public void temporaryPasswordOpensTheLockWithinItsValidityAndIsShared() throws Exception {
        account();
        Activity tmp = open(cell().mLayoutTempPwd);
        // A 5-digit admin code is refused with a toast, so generation needs exactly 6 digits.
        type(tmp, R.id.EtPwd, "12345");
        tmp.findViewById(R.id.BtnGenPwd).performClick();
        untilToast("请输入6位管理员密码", 500);
        type(tmp, R.id.EtPwd, LOCK_ADMIN_PWD);
        View picker = tmp.findViewById(R.id.EpvValidTime);
        touch(picker, MotionEvent.ACTION_DOWN, 100);
        // The drag goes 80 sp upward, converted to pixels with scaledDensity so the distance is
        // the same on any screen, and it moves the validity picker to the one-hour item.
        touch(picker, MotionEvent.ACTION_MOVE, 100 - 80 * picker.getResources().getDisplayMetrics().scaledDensity);
        touch(picker, MotionEvent.ACTION_UP, 0); // 1小时
        tmp.findViewById(R.id.BtnGenPwd).performClick();
        String now = text(tmp, R.id.TvTempPwd);
        assertTrue(now.matches("\\d+"));
        // The new numeric code opens the lock at once, since its window starts now.
        assertTrue(mLock.keypadEvent(now));

        // With one hour of validity, a start two hours back ends the window an hour ago: at 15:00
        // the window is 13:00 to 14:00, so a code made for it is refused.
        tmp.findViewById(R.id.LayoutFrom).performClick(); // 开始时间改到两小时前
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -2);
        ((DatePicker) pop.getContentView().findViewById(R.id.DatePicker)).updateDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) pop.getContentView().findViewById(R.id.TimePicker)).setHour(c.get(Calendar.HOUR_OF_DAY));
        pop.getContentView().findViewById(R.id.BtnOk).performClick();
        // Only the first 14 characters, "yyyy-MM-dd HH:", are compared, because only the date and
        // the hour were set and the minutes stay as they were.
        assertEquals(String.format("%d-%02d-%02d %02d:", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)), text(tmp, R.id.TvFrom).substring(0, 14));
        tmp.findViewById(R.id.BtnGenPwd).performClick();
        String old = text(tmp, R.id.TvTempPwd);
        assertFalse(mLock.keypadEvent(old)); // 已过期

        // Share opens a chooser wrapping an ACTION_SEND, and its text gives the code, its start
        // and the one-hour length.
        Intent share = Home.started(tmp.findViewById(R.id.BtnShare));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("您的开锁密码是:" + old + ", 有效期:从" + text(tmp, R.id.TvFrom) + "开始 共1小时",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lockSettingsSaveNameNotificationsAndCameraThenDelete() throws Exception {
        account();
        Activity info = longPressCell(mMain, Home.LOCK);
        assertEquals("前门 " + Home.LOCK + " " + Home.GW, text(info, R.id.EtName) + " "
                + text(info, R.id.uid_txt) + " " + text(info, R.id.TvGwUid));
        // Each of these three entries on the info screen opens its own screen.
        assertEquals(DoorlockRecordActivity.class.getName(), Home.opens(info.findViewById(R.id.LayoutRecord)));
        assertEquals(DoorlockWarningRecordActivity.class.getName(), Home.opens(info.findViewById(R.id.LayoutWarningRecord)));
        assertEquals(DoorlockAddTempPwdActivity.class.getName(), Home.opens(info.findViewById(R.id.LayoutTempPwd)));

        // This single switch turned on is what leaves the saved device with NotifyFlg 2.
        info.findViewById(R.id.IvUnLockRecordNotify).performClick(); // 开关会重填各栏，先开
        Intent bindIntent = Home.started(info.findViewById(R.id.LayoutYsIpcSerial));
        Activity bind = start(bindIntent);
        // The serial is typed with spaces around it, and the info screen shows it trimmed.
        type(bind, R.id.EtYsSerialNo, " C12345678 ");
        bind.findViewById(R.id.BtnOk).performClick();
        // The bind screen's result goes back to the info screen by hand, and idle(0) lets it fill
        // in the serial.
        shadowOf(info).receiveResult(bindIntent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        idle(0);
        assertEquals("C12345678", text(info, R.id.TvYsIpcSerialNo));
        type(info, R.id.EtName, "大门");
        info.findViewById(R.id.Save).performClick();
        assertEquals(MainActivity.class.getName(), waitFor(3000).getComponent().getClassName());
        // Index 1 because withGateway put the gateway into the account before the lock was added.
        JSONObject dev = CloudServer.get().devices(Home.USER).get(1);
        assertEquals("大门 2 C12345678", DeviceProto.DoorLockDev.parseFrom(devData(dev))
                .getName() + " " + dev.getInt("NotifyFlg") + " " + dev.getString("ExtData"));

        Activity again = start(DoorLockInfoActivity.BuildIntent(mMain, Home.LOCK));
        assertEquals("大门", text(again, R.id.EtName));
        again.findViewById(R.id.delete_device_btn).performClick();
        assertEquals(MainActivity.class.getName(), waitFor(3000).getComponent().getClassName());
        // After deletion only the gateway is left in the cloud, and UserInfo no longer finds the
        // lock.
        assertEquals(1, CloudServer.get().devices(Home.USER).size());
        assertNull(UserInfo.getInstance().GetDoorLockDev(Home.LOCK));
    }

    @Test
    public void nzUnlockTestCountsSuccessesAndFailures() throws Exception {
        account();
        // The unlock test repeats unlocking a set number of times and counts each outcome.
        Activity test = start(TestActivity.BuildIntent(mMain, Home.LOCK));
        type(test, R.id.EtPwd, LOCK_ADMIN_PWD);
        type(test, R.id.EtTestCnt, "2");
        test.findViewById(R.id.BtnStart).performClick();
        untilText(test, R.id.TvResult, "当前进行第1次测试 成功:1次 失败:0次", 3000);
        // Fifteen seconds on the clock start the second round.
        idle(15000);
        untilText(test, R.id.TvResult, "当前进行第2次测试 成功:2次 失败:0次", 3000);
        // Pressing start during a run stops it, and the text switches to the totals.
        test.findViewById(R.id.BtnStart).performClick();
        assertEquals("总共进行第2次测试 成功:2次 失败:0次", text(test, R.id.TvResult));
        // A new run starts its counts from zero, and the wrong code is counted as a failure.
        type(test, R.id.EtPwd, "654321");
        type(test, R.id.EtTestCnt, "1");
        test.findViewById(R.id.BtnStart).performClick();
        untilText(test, R.id.TvResult, "当前进行第1次测试 成功:0次 失败:1次", 3000);
    }

    @Test
    public void adminAuthReturnsTheTypedPassword() throws Exception {
        reset();
        Activity auth = start(new Intent(RuntimeEnvironment.getApplication(), AdminAuthActivity.class));
        // A 4-digit code is accepted here, unlike the 6 digits the temporary-password screen
        // requires.
        type(auth, R.id.EtPwd, "8888");
        auth.findViewById(R.id.BtnOk).performClick();
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(auth).getResultCode());
        assertEquals("8888", shadowOf(auth).getResultIntent().getStringExtra("Pwd"));
    }

    private static void touch(View v, int action, float y) {
        // Down time and event time are both now, x is fixed at 10, and the event goes straight to
        // the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    @Test
    public void lockSettingsChangeTheDeviceListOnTheMainThreadBeforeTheMainScreenOpens() throws Exception {
        account();
        List<Thread> writers = new ArrayList<>();
        UserInfo u = UserInfo.getInstance();
        // Copies the list into a subclass that records which thread calls set or remove.
        u.mDoorLockDevList = new ArrayList<DeviceProto.DoorLockDev>(u.mDoorLockDevList) { // 记下改表的线程
            @Override
            public DeviceProto.DoorLockDev set(int i, DeviceProto.DoorLockDev d) {
                writers.add(Thread.currentThread());
                return super.set(i, d);
            }

            @Override
            public boolean remove(Object o) {
                writers.add(Thread.currentThread());
                return super.remove(o);
            }
        };
        Activity info = longPressCell(mMain, Home.LOCK);
        type(info, R.id.EtName, "大门");
        // Saving a new name changes the lock's entry in the list, and deleting it later removes
        // it; these are the two writes expected.
        info.findViewById(R.id.Save).performClick();
        assertEquals(MainActivity.class.getName(), waitFor(3000).getComponent().getClassName());
        assertEquals("大门", u.GetDoorLockDev(Home.LOCK).getName());
        start(DoorLockInfoActivity.BuildIntent(mMain, Home.LOCK)).findViewById(R.id.delete_device_btn).performClick();
        assertEquals(MainActivity.class.getName(), waitFor(3000).getComponent().getClassName());
        assertNull(u.GetDoorLockDev(Home.LOCK));
        Thread main = Looper.getMainLooper().getThread();
        // Exactly two writes, both on the main looper's thread, and both already done when
        // MainActivity's intent is seen.
        assertEquals(Arrays.asList(main, main), writers);
    }

    @Test
    public void sharedTemporaryPasswordStatesTheStartItWasGeneratedFor() throws Exception {
        reset();
        // With no account, the screen is built from a bare DoorLockDev holding only the uid.
        Activity tmp = start(DoorlockAddTempPwdActivity.BuildIntent(RuntimeEnvironment.getApplication(),
                DeviceProto.DoorLockDev.newBuilder().setUid(Home.LOCK).build()));
        type(tmp, R.id.EtPwd, LOCK_ADMIN_PWD);
        tmp.findViewById(R.id.BtnGenPwd).performClick();
        // The default validity is 15 minutes, and the start shown at generation time is kept for
        // comparison.
        String made = "您的开锁密码是:" + text(tmp, R.id.TvTempPwd) + ", 有效期:从" + text(tmp, R.id.TvFrom) + "开始 共15分";
        tmp.findViewById(R.id.LayoutFrom).performClick(); // 生成后再改开始时间
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TimePicker hour = pop.getContentView().findViewById(R.id.TimePicker);
        // One hour later, wrapping 23 to 0; the shared text has to keep the start the code was
        // generated for.
        hour.setHour((hour.getHour() + 1) % 24);
        pop.getContentView().findViewById(R.id.BtnOk).performClick();
        Intent share = Home.started(tmp.findViewById(R.id.BtnShare));
        assertEquals(made, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nzUnlockTestWantsACountAndEndsWithTheBackKey() throws Exception {
        account();
        Activity test = start(TestActivity.BuildIntent(mMain, Home.LOCK));
        type(test, R.id.EtPwd, LOCK_ADMIN_PWD);
        test.findViewById(R.id.BtnStart).performClick(); // 次数没填
        // With no count typed, the toast shows at once and no run starts.
        assertEquals("请输入测试次数", latestToast());
        type(test, R.id.EtTestCnt, "3");
        test.findViewById(R.id.BtnStart).performClick();
        untilText(test, R.id.TvResult, "当前进行第1次测试 成功:1次 失败:0次", 3000);
        test.onBackPressed();
        assertTrue(test.isFinishing());
        // After back ends the screen, fifteen seconds pass with no new round, so the latest dialog
        // is no longer showing.
        idle(15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // 不再开锁
    }
}
