package com.zennevex.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockRecord;
import com.zennevex.AppDriver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;
import standin.iot.Lock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records, messages and members: a world with users and locks, and a user's hands on the screens. */
final class RecordKit {
    static final String PWD = "secret1";
    static final String ADMIN = "123456";
    private static Gateway sGw;

    private RecordKit() {
    }

    /** Empty stand-ins and record cache; the users registered with PWD; one gateway on the LAN. */
    static void fresh(String... users) throws Exception {
        AppDriver.reset();
        DoorLockRecord.getInstance().FromJsonStr("{}");
        for (String u : users) CloudServer.get().addUser(u, PWD);
        sGw = IotWorld.get().addGateway("A0B1C2D3E4F5");
    }

    /** A lock on the gateway, in the owner's account as the add-lock screen stores it. */
    static Lock lock(String owner, String uid, String name) {
        Lock l = sGw.addLock(uid, ADMIN);
        DeviceProto.DoorLockDev d = DeviceProto.DoorLockDev.newBuilder().setUid(l.uid).setName(name)
                .setDevType(DeviceProto.DEV_TYPE.DOORLOCK).setSubType(1).setGwUid(sGw.uid).build();
        CloudServer.get().addDevice(owner, l.uid, 4, d.toByteArray());
        return l;
    }

    /** The app from its launch, logged in through the login screen. */
    static Activity login(String user) throws Exception {
        AppDriver.launch();
        return typeLogin(AppDriver.next(10000), user);
    }

    static Activity typeLogin(Activity login, String user) throws Exception {
        ((EditText) login.findViewById(R.id.EtUser)).setText(user);
        ((EditText) login.findViewById(R.id.EtPwd)).setText(PWD);
        login.findViewById(R.id.BtnLogin).performClick();
        Activity main = AppDriver.next(10000);
        AppDriver.idle(1000);
        return main;
    }

    /** Taps a tab of the screen and returns the view of the fragment of that class. */
    static View tab(Activity a, int i, Class<? extends Fragment> cls) throws Exception {
        TabLayout tabs = a.findViewById(R.id.TabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        AppDriver.idle(300);
        return fragment(a, cls).getView();
    }

    static int selectedTab(Activity a) {
        return ((TabLayout) a.findViewById(R.id.TabLayout)).getSelectedTabPosition();
    }

    /** Lets a second pass on every clock (the app's and the locks'). */
    static void later() throws Exception {
        AppDriver.idle(1000);
    }

    /** A record's time for an event the lock makes now. */
    static String now(Lock l) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(l.clock().getTime());
    }

    /** Types the admin password on the unlock screen's keypad and unlocks. */
    static void unlock(Activity ctrl) throws Exception {
        for (int k : new int[]{R.id.Num1, R.id.Num2, R.id.Num3, R.id.Num4, R.id.Num5, R.id.Num6}) {
            ctrl.findViewById(k).performClick();
        }
        ctrl.findViewById(R.id.BtnUnlock).performClick();
        until("unlocked", ctrl::isFinishing);
    }

    static ListView list(View root) {
        return root.findViewById(R.id.ListView);
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.ListView);
    }

    /** Taps the view with that id: the screen it starts. */
    static Activity open(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        return AppDriver.next(3000);
    }

    static Activity open(Activity a, int id) throws Exception {
        return open(a.getWindow().getDecorView(), id);
    }

    static List<View> rows(AbsListView list, int n) throws Exception {
        until(n + " rows", () -> rowsNow(list).size() == n);
        return rowsNow(list);
    }

    /** Waits until the pull-to-refresh header is put away again. */
    static void refreshed(AbsListView list) throws Exception {
        until("refresh done", () -> list.getChildAt(0).getPaddingTop() < 0);
    }

    /** The user comes back to this screen from the one it started. */
    static void back(Activity a) throws Exception {
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        c.pause().stop().restart().resume().postResume();
        AppDriver.idle(100);
    }

    static <T extends Fragment> T fragment(Activity a, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    static void until(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            AppDriver.idle(100);
        }
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list's rows as shown (views that carry an item), top first. */
    static List<View> rows(AbsListView list) throws Exception {
        AppDriver.idle(50);
        return rowsNow(list);
    }

    static List<View> rowsNow(AbsListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Each row as "a|b|c" of the texts with those ids. */
    static List<String> lines(AbsListView list, int... ids) throws Exception {
        List<String> out = new ArrayList<>();
        for (View r : rows(list)) {
            StringBuilder b = new StringBuilder();
            for (int id : ids) b.append(b.length() > 0 ? "|" : "").append(text(r, id));
            out.add(b.toString());
        }
        return out;
    }

    static void tap(AbsListView list, View row) throws Exception {
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        AppDriver.idle(100);
    }

    /** Holds a finger on the row until the long press fires. */
    static void longPress(AbsListView list, View row) throws Exception {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppDriver.idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(100);
    }

    /** Pulls the list down from its top and lets go. */
    static void pull(AbsListView list) throws Exception {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 300, 0));
        AppDriver.idle(100);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an entry of the latest choice dialog. */
    static void choose(int item) throws Exception {
        shadowOf(dialog()).clickOnItem(item);
        AppDriver.idle(100);
    }

    /** Answers yes on the latest question. */
    static void yes() throws Exception {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }
}
