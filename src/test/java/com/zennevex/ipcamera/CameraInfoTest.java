package com.zennevex.ipcamera;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltenix.Account.UserInfo;
import com.velrevia.control.SimCameras;
import com.videogo.openapi.EZOpenSDK;
import com.zennevex.AppDriver;
import com.zennevex.smartlock.R;
import com.zennevex.ys7ipcamera.YsIpcInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {
    static final String USER = "13800000201", PWD = "secret2";

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void changePwd(Activity pw, String old, String pwd, String confirm) throws Exception {
        type(pw, R.id.edt_current_password, old);
        type(pw, R.id.edt_new_password, pwd);
        type(pw, R.id.edt_confirm_password, confirm);
        pw.findViewById(R.id.update_password_btn).performClick();
        AppDriver.idle(50);
    }

    @Test
    public void longPressShowsRenamesAndDeviceManagementDeletes() throws Exception {
        SimCameras.add("CI-1", "admin", "pw");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("CI-1", "HI3518", "admin", "pw"));
        Activity info = Cams.longPress(main, "CI-1");
        assertEquals(IpCameraInfoActivity.class, info.getClass());
        assertEquals("Cam CI-1", text(info, R.id.EtName));
        assertEquals("CI-1", text(info, R.id.TvUid));
        assertEquals("HI3518", text(info, R.id.TvModel));
        type(info, R.id.EtName, "Porch");
        info.findViewById(R.id.Save).performClick();
        assertTrue(Cams.until(info::isFinishing));
        assertEquals(info.getString(R.string.cam_op_ok), Cams.toast());
        assertEquals("Porch", Cams.inAccount(USER, "CI-1").getName());
        Cams.backTo(main);
        assertTrue(Cams.until(() -> "Porch".equals(((com.zennevex.smartlock.DevFragment.GridHolder) Cams.shown(main, "CI-1").getTag()).Name)));

        main.findViewById(R.id.LayoutDevManage).performClick();
        AppDriver.next(5000).findViewById(R.id.Edit).performClick();
        Activity manage = AppDriver.next(5000);
        ListView list = (ListView) manage.findViewById(R.id.ListView);
        list.performItemClick(null, 0, 0);
        Activity info2 = AppDriver.next(5000);
        assertEquals("Porch", text(info2, R.id.EtName));
        info2.findViewById(R.id.delete_device_btn).performClick();
        assertTrue(Cams.until(info2::isFinishing));
        assertNull(Cams.inAccount(USER, "CI-1"));
        Cams.backTo(main);
        assertTrue(Cams.until(() -> Cams.shown(main, "CI-1") == null));
    }

    @Test
    public void aCloudCameraOpensItsOwnInfoThatRenamesAndDeletes() throws Exception {
        EZOpenSDK.addSimDevice("YSI1", "ABCDEF").inAccount = true;
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("YSI1", "YS7IPC", "YSI1", "ABCDEF"));
        Activity info = Cams.longPress(main, "YSI1");
        assertEquals(YsIpcInfoActivity.class, info.getClass());
        type(info, R.id.EtName, "Garage");
        info.findViewById(R.id.Save).performClick();
        assertTrue(Cams.until(info::isFinishing));
        assertEquals("Garage", Cams.inAccount(USER, "YSI1").getName());

        Cams.backTo(main);
        Activity info2 = Cams.longPress(main, "YSI1");
        assertEquals("Garage", text(info2, R.id.EtName));
        info2.findViewById(R.id.delete_device_btn).performClick();
        assertTrue(Cams.until(info2::isFinishing));
        assertNull(Cams.inAccount(USER, "YSI1"));
        assertTrue(Cams.until(() -> !EZOpenSDK.getSimDevice("YSI1").inAccount));
    }

    @Test
    public void aFailedDeleteSaysSoAndKeepsTheCamera() throws Exception {
        SimCameras.add("CI-2", "admin", "pw");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("CI-2", "HI3518", "admin", "pw"));
        Activity info = Cams.longPress(main, "CI-2");
        CloudServer.get().reset(); // the session is gone
        info.findViewById(R.id.delete_device_btn).performClick();
        assertTrue(Cams.until(() -> info.getString(R.string.cam_op_failed).equals(Cams.toast())));
        assertFalse(info.isFinishing());
        assertNotNull(UserInfo.getInstance().GetIpCameraDev("CI-2"));
    }

    @Test
    public void changeTheCameraPasswordThenTheLiveViewLogsInWithIt() throws Exception {
        SimCameras.Cam sim = SimCameras.add("PW-1", "admin", "old1");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("PW-1", "HI3518", "admin", "old1"));
        Cams.longPress(main, "PW-1").findViewById(R.id.LayoutCameraPwd).performClick();
        Activity pw = AppDriver.next(5000);
        changePwd(pw, "old1", "new2", "new2");
        assertTrue(Cams.until(pw::isFinishing));
        assertEquals(pw.getString(R.string.tips_modify_security_code_ok), Cams.toast());
        assertEquals("new2", sim.pwd);
        assertTrue(Cams.until(() -> "new2".equals(Cams.inAccount(USER, "PW-1").getPwd())));

        Cams.backTo(main);
        Activity lv = Cams.tap(main, "PW-1");
        assertTrue("back on the grid", Cams.until(() -> LiveViewTest.frameWidth(lv) > 0));
        AppDriver.launch(); // the next start fetches the device list
        Activity lv2 = Cams.tap(AppDriver.next(10000), "PW-1");
        assertTrue("after the next start", Cams.until(() -> LiveViewTest.frameWidth(lv2) > 0));
    }

    @Test
    public void newPasswordChecksAndAWrongOldPassword() throws Exception {
        SimCameras.Cam sim = SimCameras.add("PW-2", "admin", "old1");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam("PW-2", "HI3518", "admin", "old1"));
        Activity pw = AppDriver.start(PasswordSettingActivity.BuildIntent(main, "PW-2"));
        for (String bad : new String[]{"a b", "a+b", "a=b", "a&b", "a~b", "a\\b", "a\"b"}) {
            changePwd(pw, "old1", bad, bad);
            assertEquals(bad, pw.getString(R.string.tips_password_wrong_contains), Cams.toast());
        }
        changePwd(pw, "old1", "new2", "New2");
        assertEquals(pw.getString(R.string.tips_new_passwords_do_not_match), Cams.toast());
        changePwd(pw, "old9", "new2", "new2");
        assertTrue(Cams.until(() -> "原密码错误".equals(Cams.toast())));
        AppDriver.idle(500);
        assertFalse(pw.isFinishing());
        assertEquals("old1", sim.pwd);
        assertEquals("old1", Cams.inAccount(USER, "PW-2").getPwd());
    }
}
