package com.zennevex.ys7ipcamera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;

import com.daltenix.DeviceProto;
import com.videogo.openapi.EZOpenSDK;
import com.zennevex.AppDriver;
import com.zennevex.ipcamera.Cams;
import com.zennevex.smartlock.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Ys7Test {
    static final String USER = "13800000301", PWD = "secret3";
    // screens that stay subscribed to the app's event bus unless let go
    private final List<Activity> mOpened = new ArrayList<>();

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

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        AppDriver.idle(50);
    }

    static boolean plays(Ys7PlayActivity play) throws Exception {
        return Cams.until(() -> play.mEZPlayer != null && play.mEZPlayer.capturePicture() != null);
    }

    static String savedPath(String prefix) {
        String t = Cams.toast();
        assertTrue(t, t != null && t.startsWith(prefix));
        return t.substring(prefix.length());
    }

    @Test
    public void tapACloudCameraLogsInPlaysSnapsRecordsFlips() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSP1", "QWERTY");
        dev.inAccount = true;
        EZOpenSDK.getInstance().setAccessToken(null);
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("YSP1", "YS7IPC", "YSP1", "QWERTY"));
        Ys7PlayActivity play = opened((Ys7PlayActivity) Cams.tap(main, "YSP1"));
        assertTrue("plays after the login page", plays(play));
        assertNotNull(EZOpenSDK.getInstance().getEZAccessToken());

        tap(play, R.id.SnapShot);
        assertTrue(new File(savedPath("照片已经保存:")).length() > 0);
        tap(play, R.id.VideoRec);
        AppDriver.idle(1000);
        tap(play, R.id.VideoRec);
        File rec = new File(savedPath("录像已经保存:"));
        assertTrue(rec.getName().startsWith("VID_") && rec.length() > 0);
        tap(play, R.id.Flip);
        assertTrue(dev.flipped);
        tap(play, R.id.FullScreen);
        assertEquals(View.GONE, play.findViewById(R.id.CtrlPannel).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
        tap(play, R.id.FullScreen);
        assertEquals(View.VISIBLE, play.findViewById(R.id.CtrlPannel).getVisibility());
    }

    @Test
    public void aSerialTheCloudDoesNotKnowIsPutOnTheNetworkThenPlays() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSN1", "ZXCVBN");
        dev.online = false;
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("YSN1", "YS7IPC", "YSN1", "ZXCVBN"));
        Activity play = opened(Cams.tap(main, "YSN1"));
        Activity net = AppDriver.next(5000);
        assertEquals(AddYsToNetActivity1.class, net.getClass());
        type(net, R.id.EtSsid, "HomeNet");
        type(net, R.id.EtWifiPwd, "wifipass1");
        tap(net, R.id.BtnNext);
        assertTrue(Cams.until(net::isFinishing));
        assertTrue(dev.online && dev.inAccount);
        assertEquals("HomeNet", dev.ssid);
        assertEquals("wifipass1", dev.wifiPassword);

        tap(play, R.id.Back);
        assertTrue(plays(opened((Ys7PlayActivity) Cams.tap(main, "YSN1"))));
    }

    @Test
    public void addACloudCameraBySerialAndVerifyCode() throws Exception {
        EZOpenSDK.SimDevice dev = EZOpenSDK.addSimDevice("YSA1", "ASDFGH");
        Activity main = Cams.loginWith(USER, PWD);
        main.findViewById(R.id.Add).performClick();
        Activity add = opened(AppDriver.next(5000));
        add.findViewById(R.id.BtnAddYs7IpCamera).performClick();
        Activity ys = opened(AppDriver.next(5000));
        type(ys, R.id.EtSerialNo, "YSA1");
        type(ys, R.id.EtVerifyCode, "WRONG1");
        tap(ys, R.id.BtnAdd);
        assertTrue(Cams.until(() -> ys.getString(R.string.cam_wrong_code).equals(Cams.toast())));
        assertFalse(dev.inAccount);
        assertNull(Cams.inAccount(USER, "YSA1"));

        type(ys, R.id.EtVerifyCode, "ASDFGH");
        tap(ys, R.id.BtnAdd);
        assertTrue(Cams.until(ys::isFinishing));
        assertTrue(add.isFinishing());
        assertTrue(dev.inAccount);
        DeviceProto.IpCameraDev d = Cams.inAccount(USER, "YSA1");
        assertEquals("YS7IPC", d.getModel());
        assertEquals("YSA1", d.getUser());
        assertEquals("ASDFGH", d.getPwd());
        Cams.backTo(main);
        assertNotNull(Cams.cell(main, "YSA1"));
    }

    @Test
    public void anOfflineCameraIsPutOnTheNetworkAndAdded() throws Exception {
        EZOpenSDK.addSimDevice("YSO1", "POIUYT").online = false;
        Activity main = Cams.loginWith(USER, PWD);
        Activity ys = opened(AppDriver.start(AddYs7IpCameraActivity.BuildIntent(main)));
        tap(ys, R.id.BtnAdd);
        assertEquals(ys.getString(R.string.cam_input_empty), Cams.toast());
        type(ys, R.id.EtSerialNo, "YSO1");
        type(ys, R.id.EtVerifyCode, "POIUYT");
        tap(ys, R.id.BtnAdd);
        Activity net = AppDriver.next(5000);
        assertEquals(AddYsToNetActivity1.class, net.getClass());
        tap(net, R.id.BtnNext);
        assertEquals(net.getString(R.string.cam_ssid_empty), Cams.toast());
        type(net, R.id.EtSsid, "HomeNet");
        tap(net, R.id.BtnNext);
        assertTrue(Cams.until(net::isFinishing));
        assertTrue(ys.isFinishing());
        assertEquals("POIUYT", Cams.inAccount(USER, "YSO1").getPwd());
    }

    @Test
    public void aCameraTheCloudNeverSawCannotBePutOnTheNetwork() throws Exception {
        Activity main = Cams.loginWith(USER, PWD);
        Activity net = AppDriver.start(AddYsToNetActivity1.BuildIntent(main, "YSX9", "LKJHGF"));
        type(net, R.id.EtSsid, "HomeNet");
        tap(net, R.id.BtnNext);
        assertTrue(Cams.until(() -> net.getString(R.string.cam_net_failed).equals(Cams.toast())));
        assertFalse(net.isFinishing());
        assertNull(Cams.inAccount(USER, "YSX9"));
    }

    @Test
    public void backWhileRecordingSavesTheRecording() throws Exception {
        EZOpenSDK.addSimDevice("YSR1", "MNBVCX").inAccount = true;
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("YSR1", "YS7IPC", "YSR1", "MNBVCX"));
        Ys7PlayActivity play = opened((Ys7PlayActivity) Cams.tap(main, "YSR1"));
        assertTrue(plays(play));
        tap(play, R.id.VideoRec);
        AppDriver.idle(600);
        play.onBackPressed();
        assertTrue(play.isFinishing());
        assertTrue(new File(savedPath("录像已经保存:")).length() > 0);
    }
}
