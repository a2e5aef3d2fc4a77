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
import android.widget.ListView;

import com.daltenix.DoorLock.DoorLockRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;
import standin.iot.Lock;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertTrue;

/** Records, messages and members: a world with users and locks, and a user's hands on the screens. */
final class RecordKit {
    static final String PWD = "secret1";
    private static Gateway sGw;

    private RecordKit() {
    }

    /** Empty stand-ins and record cache; the users registered with PWD; one gateway on the LAN. */
    static void fresh(String... users) throws Exception {
        reset();
        DoorLockRecord.getInstance().FromJsonStr("{}");
        for (String u : users) CloudServer.get().addUser(u, PWD);
        sGw = IotWorld.get().addGateway("A0B1C2D3E4F5");
    }

    /** A lock on the gateway, in the owner's account as the add-lock screen stores it. */
    static Lock lock(String owner, String uid, String name) {
        return lockInAccount(owner, sGw, uid, name);
    }

    /** The lock learns card 3, then the card opens it: the record's time. */
    static String cardUnlock(Lock l) {
        l.addCard(3, "C3");
        String t = now(l);
        l.cardEvent("C3");
        return t;
    }

    /** The app from its launch, logged in through the login screen. */
    static Activity login(String user) throws Exception {
        return typeLogin(launchToScreen(), user);
    }

    /** Logs in and waits for the grid's start sync to bring n records. */
    static Activity loginSynced(String user, int n) throws Exception {
        Activity main = login(user);
        until("start sync", () -> DoorLockRecord.getInstance().mListRecord.size() == n);
        return main;
    }

    static Activity typeLogin(Activity login, String user) throws Exception {
        Activity main = logIn(login, user, PWD);
        idle(1000);
        return main;
    }

    /** Taps a tab of the screen and returns the view of the fragment of that class. */
    static View tab(Activity a, int i, Class<? extends Fragment> cls) throws Exception {
        TabLayout tabs = a.findViewById(R.id.TabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        idle(300);
        return fragment(a, cls).getView();
    }

    static int selectedTab(Activity a) {
        return ((TabLayout) a.findViewById(R.id.TabLayout)).getSelectedTabPosition();
    }

    /**
     * Lets a second pass on every clock: the app's looper, and the locks' clocks, which run on real time and
     * stamp records to the second (a sync fetches only records later than the newest it has).
     */
    static void later() throws Exception {
        long second = System.currentTimeMillis() / 1000;
        idle(1000);
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(10);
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

    /** The list of the all-records screen's unlock tab. */
    static ListView unlockList(Activity all) {
        return list(fragment(all, DoorlockUnLockRecordFragment.class).getView());
    }

    static List<View> rows(AbsListView list, int n) throws Exception {
        until(n + " rows", () -> rowsNow(list).size() == n);
        return rowsNow(list);
    }

    static <T extends Fragment> T fragment(Activity a, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /** The list's rows as shown (views that carry an item), top first. */
    static List<View> rows(AbsListView list) throws Exception {
        idle(50);
        return rowsNow(list);
    }

    static List<View> rowsNow(AbsListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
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

    /** Taps the row of the list as shown: the screen it opens. */
    static Activity openRow(AbsListView list, int row) throws Exception {
        View v = rows(list).get(row);
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        return next(10000);
    }

    /** Holds a finger on the row until the long press fires. */
    static void longPress(AbsListView list, View row) throws Exception {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * Pulls the list down from its top, lets go and waits up to 9 s until the screen puts the refresh header
     * away again.
     */
    static void pullToRefresh(AbsListView list) throws Exception {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 300, 0));
        while (list.getChildAt(0).getPaddingTop() >= 0 && SystemClock.uptimeMillis() - t < 9000) idle(10);
        assertTrue("refresh done", list.getChildAt(0).getPaddingTop() < 0);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers yes on the latest question. */
    static void yes() throws Exception {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }
}
