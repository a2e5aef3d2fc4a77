package com.zennevex.ipcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.velrevia.control.SimCameras;
import com.zennevex.AppDriver;
import com.zennevex.smartlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    static int frameWidth(Activity lv) {
        ImageView mon = (ImageView) lv.findViewById(R.id.monitor_live_view);
        return mon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) mon.getDrawable()).getBitmap().getWidth() : 0;
    }

    static void tap(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        AppDriver.idle(50);
    }

    static String savedPath(String prefix) {
        String t = Cams.toast();
        assertTrue(t, t != null && t.startsWith(prefix));
        return t.substring(prefix.length());
    }

    @Test
    public void tapACameraCellAndUseEveryControl() throws Exception {
        SimCameras.Cam sim = SimCameras.add("LV-1", "admin", "pw1");
        Activity main = Cams.loginWith("13800000101", "secret1", Cams.cam("LV-1", "HI3518", "admin", "pw1"));
        IpCameraLiveViewActivity lv = (IpCameraLiveViewActivity) Cams.tap(main, "LV-1");
        assertTrue("the stream shows", Cams.until(() -> frameWidth(lv) == 640));

        tap(lv, R.id.Left);
        tap(lv, R.id.Up);
        assertEquals(40, sim.pan);
        assertEquals(40, sim.tilt);
        tap(lv, R.id.PreSet);
        View pop = lv.mPopupWindow.getContentView();
        ((RadioButton) pop.findViewById(R.id.RbPos5)).performClick();
        tap(pop, R.id.btn_preset_set);
        assertEquals(lv.getString(R.string.tips_preset_set_btn), Cams.toast());
        tap(lv, R.id.Right);
        tap(lv, R.id.Down);
        tap(lv, R.id.Down);
        assertEquals(50, sim.pan);
        tap(pop, R.id.btn_preset_call);
        assertEquals(40, sim.pan);
        assertEquals(40, sim.tilt);

        tap(lv, R.id.Mirror);
        tap(lv, R.id.Flip);
        assertEquals(1, sim.mirror);
        assertEquals(1, sim.flip);

        tap(lv, R.id.Mute);
        assertTrue(sim.listening);
        tap(lv, R.id.Mute);
        assertTrue(!sim.listening);

        tap(lv, R.id.SnapShot);
        assertTrue(new File(savedPath("照片已经保存:")).length() > 0);

        tap(lv, R.id.VideoRec);
        assertTrue("recording blinks", Cams.until(() -> lv.findViewById(R.id.LayoutRecording).getVisibility() == View.VISIBLE));
        AppDriver.idle(1000);
        tap(lv, R.id.VideoRec);
        File rec = new File(savedPath("录像已经保存:"));
        assertTrue(rec.getName().startsWith("VID_") && rec.length() > 0);

        tap(lv, R.id.Hd);
        assertTrue("HD reconnects", Cams.until(() -> frameWidth(lv) == 1280));

        tap(lv, R.id.FullScreen);
        assertEquals(View.GONE, lv.findViewById(R.id.TopBanner).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lv.getRequestedOrientation());
        tap(lv, R.id.FullScreen);
        assertEquals(View.VISIBLE, lv.findViewById(R.id.TopBanner).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lv.getRequestedOrientation());

        tap(lv, R.id.Library);
        Intent gallery = shadowOf(lv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        tap(lv, R.id.Back);
        assertTrue(lv.isFinishing());
    }

    @Test
    public void withoutAFrameGrantsOrStorageNothingIsTaken() throws Exception {
        SimCameras.Cam sim = SimCameras.add("LV-2", "admin", "pw");
        Activity main = Cams.loginWith("13800000102", "secret1", Cams.cam("LV-2", "HI3518", "admin", "pw"));
        IpCameraLiveViewActivity lv = (IpCameraLiveViewActivity) Cams.tap(main, "LV-2");
        tap(lv, R.id.SnapShot);
        assertEquals(lv.getString(R.string.tips_snapshot_failed), Cams.toast());
        tap(lv, R.id.Mirror); // before the display settings: ignored
        assertTrue(Cams.until(() -> frameWidth(lv) > 0));
        assertEquals(0, sim.mirror);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int id : new int[]{R.id.Mute, R.id.SnapShot, R.id.VideoRec}) {
            ShadowToast.reset();
            tap(lv, id);
            assertEquals(lv.getString(R.string.tips_no_permission), Cams.toast());
        }
        AppDriver.idle(600);
        assertFalse(sim.listening);
        assertEquals(View.INVISIBLE, lv.findViewById(R.id.LayoutRecording).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(lv, R.id.SnapShot);
        assertEquals(lv.getString(R.string.tips_no_sdcard), Cams.toast());
    }

    @Test
    public void aReconnectEndsListeningAndBackEndsTheRecording() throws Exception {
        SimCameras.Cam sim = SimCameras.add("LV-3", "admin", "pw");
        Activity main = Cams.loginWith("13800000103", "secret1", Cams.cam("LV-3", "HI3518", "admin", "pw"));
        IpCameraLiveViewActivity lv = (IpCameraLiveViewActivity) Cams.tap(main, "LV-3");
        assertTrue(Cams.until(() -> frameWidth(lv) == 640));
        tap(lv, R.id.Mute);
        tap(lv, R.id.Hd);
        assertTrue(Cams.until(() -> frameWidth(lv) == 1280));
        assertFalse(sim.listening);
        tap(lv, R.id.Mute);
        assertTrue("one tap listens again", sim.listening);

        tap(lv, R.id.VideoRec);
        assertTrue(Cams.until(() -> lv.findViewById(R.id.LayoutRecording).getVisibility() == View.VISIBLE));
        AppDriver.idle(600);
        lv.onBackPressed();
        assertTrue(lv.isFinishing());
        assertTrue(new File(savedPath("录像已经保存:")).length() > 0);
    }

    static void tap(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        AppDriver.idle(50);
    }
}
