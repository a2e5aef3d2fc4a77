package com.zennevex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.zennevex.smartlock.R;

import standin.StandIns;
import standin.cloud.CloudServer;
import standin.iot.IotWorld;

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
        launch();
        Activity login = next(10000);
        ((EditText) login.findViewById(R.id.EtUser)).setText(user);
        ((EditText) login.findViewById(R.id.EtPwd)).setText(pwd);
        login.findViewById(R.id.BtnLogin).performClick();
        return next(10000);
    }
}
