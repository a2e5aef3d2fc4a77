/*
 * Exercises the P2P camera live view opened from the grid after login. The controls are checked
 * against the camera object, whose pan, tilt, mirror, flip, listening and session fields the test
 * reads. The screen must also refuse actions when no frame, permission or storage is there, and
 * end listening, recording and the session when the stream reconnects or the screen is left.
 * Progress of the stream is read through frameWidth.
 */
package com.zennevex.ipcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.velrevia.control.SimCameras;
import com.zennevex.smartlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Width of the bitmap on the monitor view, or 0 while it shows no BitmapDrawable. Callers wait
     * for any frame with a value above 0, or for a given stream size: 640 for the default stream
     * and 1280 after HD.
     */
    static int frameWidth(Activity lv) {
        ImageView mon = (ImageView) lv.findViewById(R.id.monitor_live_view);
        return mon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) mon.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** The user logs in with the camera in the account and taps its cell: the live view. */
    static IpCameraLiveViewActivity liveView(String user, SimCameras.Cam sim) throws Exception {
        // All tests share this account password and pass their own user, so each logs into a fresh
        // account holding just this camera.
        return (IpCameraLiveViewActivity) tapCell(Cams.loginWith(user, "secret1", Cams.cam(sim)), sim.uid);
    }

    @Test
    public void tapACameraCellAndUseEveryControl() throws Exception {
        SimCameras.Cam sim = SimCameras.add("LV-1", "admin", "pw1");
        IpCameraLiveViewActivity lv = liveView("13800000101", sim);
        until("the stream shows", () -> frameWidth(lv) == 640);

        // A step is 10: after Left and Up, pan and tilt are both 40, and a later Right brings pan
        // to 50.
        click(lv, R.id.Left);
        click(lv, R.id.Up);
        assertEquals(40, sim.pan);
        assertEquals(40, sim.tilt);
        click(lv, R.id.PreSet);
        // mPopupWindow holds the preset popup that PreSet opened; its content view stays usable
        // for the call button further down.
        View pop = lv.mPopupWindow.getContentView();
        ((RadioButton) pop.findViewById(R.id.RbPos5)).performClick();
        // Position 5 is stored at pan 40 and tilt 40. The moves that follow change pan and tilt,
        // so the call has to bring both back.
        click(pop, R.id.btn_preset_set);
        assertEquals(lv.getString(R.string.tips_preset_set_btn), latestToast());
        click(lv, R.id.Right);
        click(lv, R.id.Down);
        click(lv, R.id.Down);
        assertEquals(50, sim.pan);
        click(pop, R.id.btn_preset_call);
        assertEquals(40, sim.pan);
        assertEquals(40, sim.tilt);

        click(lv, R.id.Mirror);
        click(lv, R.id.Flip);
        assertEquals(1, sim.mirror);
        assertEquals(1, sim.flip);

        // Mute toggles listening on the camera, on for the first tap and off for the second.
        click(lv, R.id.Mute);
        assertTrue(sim.listening);
        click(lv, R.id.Mute);
        assertTrue(!sim.listening);

        click(lv, R.id.SnapShot);
        // savedPath takes the latest toast, checks that it starts with the prefix and returns the
        // rest as the path; the file must have content.
        assertTrue(new File(Cams.savedPath("照片已经保存:")).length() > 0);

        click(lv, R.id.VideoRec);
        until("recording blinks", () -> lv.findViewById(R.id.LayoutRecording).getVisibility() == View.VISIBLE);
        // Recording runs for a second so the saved clip is not empty.
        idle(1000);
        click(lv, R.id.VideoRec);
        File rec = new File(Cams.savedPath("录像已经保存:"));
        assertTrue(rec.getName().startsWith("VID_") && rec.length() > 0);

        click(lv, R.id.Hd);
        until("HD reconnects", () -> frameWidth(lv) == 1280);

        // Full screen hides the top banner and asks for landscape; a second tap restores both.
        click(lv, R.id.FullScreen);
        assertEquals(View.GONE, lv.findViewById(R.id.TopBanner).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lv.getRequestedOrientation());
        click(lv, R.id.FullScreen);
        assertEquals(View.VISIBLE, lv.findViewById(R.id.TopBanner).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lv.getRequestedOrientation());

        click(lv, R.id.Library);
        // Library starts a view intent on the external images URI; getNextStartedActivity reads
        // that intent without starting anything.
        Intent gallery = shadowOf(lv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        click(lv, R.id.Back);
        assertTrue(lv.isFinishing());
    }

    @Test
    public void withoutAFrameGrantsOrStorageNothingIsTaken() throws Exception {
        SimCameras.Cam sim = SimCameras.add("LV-2", "admin", "pw");
        IpCameraLiveViewActivity lv = liveView("13800000102", sim);
        // No frame has arrived yet, so the snapshot fails at once.
        click(lv, R.id.SnapShot);
        assertEquals(lv.getString(R.string.tips_snapshot_failed), latestToast());
        click(lv, R.id.Mirror); // before the display settings: ignored
        until("a frame", () -> frameWidth(lv) > 0);
        // Mirror is still 0 after a frame arrives, so the early tap was dropped rather than
        // queued.
        assertEquals(0, sim.mirror);

        Application app = RuntimeEnvironment.getApplication();
        // With audio, camera and storage denied, mute, snapshot and record each give the
        // no-permission toast. ShadowToast.reset clears the last toast before each tap, so each
        // pass checks its own toast.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int id : new int[]{R.id.Mute, R.id.SnapShot, R.id.VideoRec}) {
            ShadowToast.reset();
            click(lv, id);
            assertEquals(lv.getString(R.string.tips_no_permission), latestToast());
        }
        // After the wait, neither listening nor the recording indicator has started.
        idle(600);
        assertFalse(sim.listening);
        assertEquals(View.INVISIBLE, lv.findViewById(R.id.LayoutRecording).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permissions back but storage unmounted, the snapshot now fails with the no-storage
        // toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(lv, R.id.SnapShot);
        assertEquals(lv.getString(R.string.tips_no_sdcard), latestToast());
    }

    @Test
    public void aReconnectEndsListeningAndBackEndsTheRecording() throws Exception {
        SimCameras.Cam sim = SimCameras.add("LV-3", "admin", "pw");
        IpCameraLiveViewActivity lv = liveView("13800000103", sim);
        until("the stream shows", () -> frameWidth(lv) == 640);
        click(lv, R.id.Mute);
        // Listening was on before the HD switch, and the reconnect turns it off. One tap
        // afterwards must turn it on again, not off.
        click(lv, R.id.Hd);
        until("HD reconnects", () -> frameWidth(lv) == 1280);
        assertFalse(sim.listening);
        click(lv, R.id.Mute);
        assertTrue("one tap listens again", sim.listening);

        click(lv, R.id.VideoRec);
        until("recording blinks", () -> lv.findViewById(R.id.LayoutRecording).getVisibility() == View.VISIBLE);
        idle(600);
        // Back while recording finishes the screen and still saves the clip, which the toast's
        // path shows.
        lv.onBackPressed();
        assertTrue(lv.isFinishing());
        assertTrue(new File(Cams.savedPath("录像已经保存:")).length() > 0);
    }

    @Test
    public void leavingTheLiveViewEndsItsSession() throws Exception {
        SimCameras.Cam sim = SimCameras.add("LV-4", "admin", "pw");
        IpCameraLiveViewActivity lv = liveView("13800000104", sim);
        until("the stream shows", () -> frameWidth(lv) == 640);
        assertEquals(1, sim.sessions);
        click(lv, R.id.Hd); // reconnects after 500 ms
        Cams.leave(lv);
        // Waiting past that delay shows that the pending reconnect was dropped with the destroyed
        // screen.
        idle(1000);
        assertEquals("no reconnect after leaving", 0, sim.sessions);

        // BuildIntent takes uid, user, password and name, opening the live view without the grid.
        // Leaving right after the first frame must also close the session, with no idle wait.
        IpCameraLiveViewActivity lv2 = (IpCameraLiveViewActivity) start(IpCameraLiveViewActivity.BuildIntent(lv, "LV-4", "admin", "pw", "Cam"));
        until("the stream shows", () -> frameWidth(lv2) > 0);
        Cams.leave(lv2);
        assertEquals(0, sim.sessions);
    }
}
