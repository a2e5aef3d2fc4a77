package com.zennevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltenix.DeviceProto;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.zennevex.smartlock.DevFragment;
import com.zennevex.smartlock.R;

import standin.StandIns;
import standin.cloud.CloudServer;
import standin.iot.Gateway;
import standin.iot.IotWorld;
import standin.iot.Lock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as a user would: the launcher activity, then each screen it starts, in turn. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the stand-ins and the manifest's launcher activity. */
    public static Activity launch() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Builds and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        return c.get();
    }

    /** Runs the main looper (and lets background work answer) until a screen is started; null after the timeout. */
    public static Activity next(long timeoutMs) throws Exception {
        Intent intent = waitFor(timeoutMs);
        return intent == null ? null : start(intent);
    }

    /** The next intent that the app starts an activity with, running the main looper meanwhile. */
    public static Intent waitFor(long timeoutMs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            idle(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Lets background threads run, then advances the main looper's clock. */
    public static void idle(long ms) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity's class and the texts it shows. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getName() + " " + texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** Starts the stand-ins with no users, devices or records. */
    public static void reset() throws Exception {
        StandIns.start();
        CloudServer.get().reset();
        IotWorld.get().reset();
    }

    /** A registered user, logged in through the login screen as a person would: returns MainActivity. */
    public static Activity loginAs(String user, String pwd) throws Exception {
        reset();
        CloudServer.get().addUser(user, pwd);
        return logIn(launchToScreen(), user, pwd);
    }

    /** Launches the app: the screen it goes on to (the login screen, or MainActivity for a saved user). */
    public static Activity launchToScreen() throws Exception {
        launch();
        return next(10000);
    }

    /** Types the user and password on the login screen and logs in: the screen that follows. */
    public static Activity logIn(Activity login, String user, String pwd) throws Exception {
        type(login, R.id.EtUser, user);
        type(login, R.id.EtPwd, pwd);
        login.findViewById(R.id.BtnLogin).performClick();
        return next(10000);
    }

    /** Runs the main looper until the condition holds; fails, naming what it waited for, after 10 s. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        until(what, condition, 10000);
    }

    public static void until(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle(100);
        }
    }

    /** The text of the latest toast, or null. */
    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest toast says the text. */
    public static void untilToast(String text, long timeoutMs) throws InterruptedException {
        until("toast " + text, () -> text.equals(latestToast()), timeoutMs);
    }

    /** Waits until the view with that id shows the text. */
    public static void untilText(Activity a, int id, String text, long timeoutMs) throws InterruptedException {
        until("text " + text, () -> text.equals(text(a, id)), timeoutMs);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Clicks the view with that id and lets the app answer. */
    public static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        idle(50);
    }

    public static void click(Activity a, int id) throws InterruptedException {
        click(a.getWindow().getDecorView(), id);
    }

    /** Clicks the view: the screen that it starts, or null after 10 s. */
    public static Activity open(View v) throws Exception {
        v.performClick();
        return next(10000);
    }

    public static Activity open(View root, int id) throws Exception {
        return open(root.findViewById(id));
    }

    public static Activity open(Activity a, int id) throws Exception {
        return open(a.findViewById(id));
    }

    /** The user goes to another screen and comes back to this one. */
    public static void returnTo(Activity a) throws Exception {
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        c.pause().stop().restart().resume().postResume();
        idle(100);
    }

    /** Picks an item of the choice dialog that is showing. */
    public static void pickInDialog(int item) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((android.support.v7.app.AlertDialog) d).getListView();
        lv.performItemClick(lv.getAdapter().getView(item, null, lv), item, item);
        idle(100);
    }

    /** The main screen's grid cell of the device as the grid is now, or null. */
    public static View shownCell(Activity main, String uid) {
        GridView grid = main.findViewById(R.id.GridView);
        for (int i = 0; grid.isShown() && i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof DevFragment.GridHolder && uid.equals(((DevFragment.GridHolder) tag).Uid)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The grid's cell of the device, once the grid shows it. */
    public static View gridCell(Activity main, String uid) throws InterruptedException {
        until(uid + " in the grid", () -> shownCell(main, uid) != null);
        return shownCell(main, uid);
    }

    /** Taps the device's cell: the screen it opens. */
    public static Activity tapCell(Activity main, String uid) throws Exception {
        View v = gridCell(main, uid);
        GridView grid = main.findViewById(R.id.GridView);
        int pos = grid.getPositionForView(v);
        grid.performItemClick(v, pos, grid.getItemIdAtPosition(pos));
        return next(10000);
    }

    /** Long-presses the device's cell: the screen it opens. */
    public static Activity longPressCell(Activity main, String uid) throws Exception {
        View v = gridCell(main, uid);
        GridView grid = main.findViewById(R.id.GridView);
        int pos = grid.getPositionForView(v);
        grid.getOnItemLongClickListener().onItemLongClick(grid, v, pos, grid.getItemIdAtPosition(pos));
        return next(10000);
    }

    /** The admin password of the seeded locks. */
    public static final String LOCK_ADMIN_PWD = "123456";

    /** A lock behind the gateway, in the owner's account as the add-lock screen stores it. */
    public static Lock lockInAccount(String owner, Gateway gw, String uid, String name) {
        Lock lock = gw.addLock(uid, LOCK_ADMIN_PWD);
        CloudServer.get().addDevice(owner, uid, DeviceProto.DEV_TYPE.DOORLOCK_VALUE, DeviceProto.DoorLockDev.newBuilder()
                .setUid(uid).setName(name).setGwUid(gw.uid).setDevType(DeviceProto.DEV_TYPE.DOORLOCK).setSubType(1)
                .setVendor("V").setModel("SmartLock").build().toByteArray());
        return lock;
    }

    /** The device's data (its proto's bytes) as the cloud holds it. */
    public static byte[] devData(JSONObject dev) throws JSONException {
        return Base64.getDecoder().decode(dev.getString("DevData"));
    }
}
