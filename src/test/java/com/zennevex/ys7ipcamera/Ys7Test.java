/*
 * Robolectric tests of the cloud camera screens against simulated EZOpenSDK devices. Each test
 * adds a device by serial and verify code and sets its flags. It then logs in through Cams and
 * plays, adds or puts the camera on a network through the app's screens. Assertions read both the
 * screens and the device's fields, which shows the app's calls reached the device. Screens passed
 * through opened are collected, and letGo unregisters any still on the EventBus after each test.
 */
package com.zennevex.ys7ipcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.view.View;

import com.daltenix.DeviceProto;
import com.videogo.openapi.EZOpenSDK;
import com.zennevex.ipcamera.Cams;
import com.zennevex.smartlock.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Ys7Test {
    static final String USER = "13800000301", PWD = "secret3";
    // screens that stay subscribed to the app's event bus unless let go
    private final List<Activity> mOpened = new ArrayList<>();

    /**
     * Runs after each test; a screen left registered would keep receiving events posted during
     * later tests.
     */
    @After
    public void letGo() {
        for (Activity a : mOpened) {
            if (EventBus.getDefault().isRegistered(a)) EventBus.getDefault().unregister(a);
        }
    }

    private <T extends Activity> T opened(T a) {
        mOpened.add(a);
        return a;
    }

    static void plays(String what, Ys7PlayActivity play) throws Exception {
        // Playback counts as started only once a player exists and can capture a picture.
        until(what, () -> play.mEZPlayer != null && play.mEZPlayer.capturePicture() != null);
    }

    /** Types the serial and verify code on the add screen and taps Add. */
    static void addBySerial(Activity ys, String serial, String verifyCode) throws Exception {
        type(ys, R.id.EtSerialNo, serial);
        type(ys, R.id.EtVerifyCode, verifyCode);
        click(ys, R.id.BtnAdd);
    }

    @Test
    public void tapACloudCameraLogsInPlaysSnapsRecordsFlips() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSP1", "QWERTY");
        dev.inAccount = true;
        // With no access token, the first play goes through the login page before playing.
        EZOpenSDK.getInstance().setAccessToken(null);
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(dev));
        Ys7PlayActivity play = opened((Ys7PlayActivity) tapCell(main, "YSP1"));
        plays("plays after the login page", play);
        assertNotNull(EZOpenSDK.getInstance().getEZAccessToken());

        click(play, R.id.SnapShot);
        // The path comes from the saved-photo toast, and the file must be non-empty.
        assertTrue(new File(Cams.savedPath("照片已经保存:")).length() > 0);
        click(play, R.id.VideoRec);
        // The recording runs about a second so the saved file has content.
        idle(1000);
        click(play, R.id.VideoRec);
        File rec = new File(Cams.savedPath("录像已经保存:"));
        // Recordings are saved under a VID_ name.
        assertTrue(rec.getName().startsWith("VID_") && rec.length() > 0);
        click(play, R.id.Library);
        // The library button's intent points at the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, waitFor(0).getData());
        click(play, R.id.Flip);
        assertTrue(dev.flipped);
        click(play, R.id.FullScreen);
        assertEquals(View.GONE, play.findViewById(R.id.CtrlPannel).getVisibility());
        // Full screen hides the control panel and turns the screen to landscape; the second tap
        // brings the panel back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
        click(play, R.id.FullScreen);
        assertEquals(View.VISIBLE, play.findViewById(R.id.CtrlPannel).getVisibility());
    }

    @Test
    public void aSerialTheCloudDoesNotKnowIsPutOnTheNetworkThenPlays() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSN1", "ZXCVBN");
        // An offline device makes tapping its cell open the network setup screen instead of
        // playing.
        dev.online = false;
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(dev));
        Activity play = opened(tapCell(main, "YSN1"));
        Activity net = next(5000);
        assertEquals(AddYsToNetActivity1.class, net.getClass());
        type(net, R.id.EtSsid, "HomeNet");
        type(net, R.id.EtWifiPwd, "wifipass1");
        click(net, R.id.BtnNext);
        until("on the network", net::isFinishing);
        // Setup puts the device online, in the account and on the typed network.
        assertTrue(dev.online && dev.inAccount);
        assertEquals("HomeNet", dev.ssid);
        assertEquals("wifipass1", dev.wifiPassword);

        // Leaves the first play screen, then taps the cell again for a fresh one.
        click(play, R.id.Back);
        plays("plays once on the network", opened((Ys7PlayActivity) tapCell(main, "YSN1")));
    }

    @Test
    public void addACloudCameraBySerialAndVerifyCode() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSA1", "ASDFGH");
        Activity main = Cams.loginWith(USER, PWD);
        Activity add = opened(open(main, R.id.Add));
        Activity ys = opened(open(add, R.id.BtnAddYs7IpCamera));
        addBySerial(ys, "YSA1", "WRONG1");
        // A wrong verify code shows the wrong-code toast and adds nothing to the device or the
        // account.
        untilToast(ys.getString(R.string.cam_wrong_code), 10000);
        assertFalse(dev.inAccount);
        assertNull(Cams.inAccount(USER, "YSA1"));

        addBySerial(ys, "YSA1", "ASDFGH");
        until("added", ys::isFinishing);
        // Success closes the add screen and the camera-type chooser it came from.
        assertTrue(add.isFinishing());
        assertTrue(dev.inAccount);
        DeviceProto.IpCameraDev d = Cams.inAccount(USER, "YSA1");
        // The stored camera keeps the serial as user and the verify code as password.
        assertEquals("YS7IPC", d.getModel());
        assertEquals("YSA1", d.getUser());
        assertEquals("ASDFGH", d.getPwd());
        returnTo(main);
        assertNotNull(gridCell(main, "YSA1"));
    }

    @Test
    public void anOfflineCameraIsPutOnTheNetworkAndAdded() throws Exception {
        EZOpenSDK.addSimDevice("YSO1", "POIUYT").online = false;
        Activity main = Cams.loginWith(USER, PWD);
        Activity ys = opened(start(AddYs7IpCameraActivity.BuildIntent(main)));
        click(ys, R.id.BtnAdd);
        // Add with both fields empty is refused with a toast.
        assertEquals(ys.getString(R.string.cam_input_empty), latestToast());
        addBySerial(ys, "YSO1", "POIUYT");
        Activity net = next(5000);
        assertEquals(AddYsToNetActivity1.class, net.getClass());
        // Next with no SSID is refused, while a Wi-Fi password may stay empty.
        click(net, R.id.BtnNext);
        assertEquals(net.getString(R.string.cam_ssid_empty), latestToast());
        type(net, R.id.EtSsid, "HomeNet");
        click(net, R.id.BtnNext);
        until("on the network", net::isFinishing);
        // Once the camera is on the network, the add screen closes and the verify code is stored
        // as the password.
        assertTrue(ys.isFinishing());
        assertEquals("POIUYT", Cams.inAccount(USER, "YSO1").getPwd());
    }

    @Test
    public void aCameraTheCloudNeverSawCannotBePutOnTheNetwork() throws Exception {
        Activity main = Cams.loginWith(USER, PWD);
        // No simulated device has this serial, so setup fails.
        Activity net = start(AddYsToNetActivity1.BuildIntent(main, "YSX9", "LKJHGF"));
        type(net, R.id.EtSsid, "HomeNet");
        click(net, R.id.BtnNext);
        untilToast(net.getString(R.string.cam_net_failed), 10000);
        // On failure the setup screen stays open and nothing is added.
        assertFalse(net.isFinishing());
        assertNull(Cams.inAccount(USER, "YSX9"));
    }

    @Test
    public void backWhileRecordingSavesTheRecording() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSR1", "MNBVCX");
        dev.inAccount = true;
        Ys7PlayActivity play = opened((Ys7PlayActivity) tapCell(Cams.loginWith(USER, PWD, Cams.cam(dev)), "YSR1"));
        plays("plays", play);
        click(play, R.id.VideoRec);
        // Leaves a short recording running when back is pressed.
        idle(600);
        play.onBackPressed();
        assertTrue(play.isFinishing());
        assertTrue(new File(Cams.savedPath("录像已经保存:")).length() > 0);
    }

    @Test
    public void leavingBeforeTheCameraIsFoundMakesNoPlayer() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSL1", "PLMOKN");
        dev.inAccount = true;
        // Delays the device lookup by two seconds so the screen can be left first.
        dev.lookupMs = 2000;
        Ys7PlayActivity play = opened((Ys7PlayActivity) tapCell(Cams.loginWith(USER, PWD, Cams.cam(dev)), "YSL1"));
        Cams.leave(play);
        // Waits past the lookup delay, then runs the looper so any late result is handled.
        Thread.sleep(2500);
        idle(1000);
        // No player is made for a screen that was already left.
        assertNull(play.mEZPlayer);
    }

    @Test
    public void aGrantDeniedBeforeShowsItsReasonOverThePlayer() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSD1", "LKJHGF");
        dev.inAccount = true;
        Ys7PlayActivity play = opened((Ys7PlayActivity) tapCell(Cams.loginWith(USER, PWD, Cams.cam(dev)), "YSD1"));
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission is denied with a rationale to show, for snapshot and recording alike.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        for (int id : new int[]{R.id.SnapShot, R.id.VideoRec}) {
            click(play, id);
            next(5000); // the permission request's own screen asks for the reason
            Dialog reason = ShadowDialog.getLatestDialog();
            assertTrue(reason.isShowing());
            assertNotNull("a window of the screen", reason.getWindow().getAttributes().token);
            reason.dismiss();
        }
    }
}
