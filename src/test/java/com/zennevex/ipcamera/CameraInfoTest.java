/*
 * Drives the camera info and camera password screens from the device grid. Each test logs into an
 * account that Cams.loginWith fills with one camera and opens a screen by long-pressing or tapping
 * that camera's cell. It then acts through view ids and checks both the cloud account, read with
 * Cams.inAccount, and the camera object the test holds, such as its password or its count of open
 * sessions. Rename and delete are covered for a P2P camera and for a cloud camera. A failed delete
 * or a refused password must leave the screen open and the data unchanged.
 */
package com.zennevex.ipcamera;

import android.app.Activity;
import android.widget.ListView;

import com.daltenix.Account.UserInfo;
import com.velrevia.control.SimCameras;
import com.videogo.openapi.EZOpenSDK;
import com.zennevex.smartlock.DevFragment;
import com.zennevex.smartlock.R;
import com.zennevex.ys7ipcamera.YsIpcInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {
    /**
     * Every test uses this account; loginWith resets the app and creates the account again in the
     * cloud, so tests do not see each other's cameras.
     */
    static final String USER = "13800000201", PWD = "secret2";

    /**
     * Fills the current, new and confirm fields in that order, then presses update. The outcome
     * shows only as a toast or as the screen finishing, so callers check one of those afterwards.
     */
    static void changePwd(Activity pw, String old, String pwd, String confirm) throws Exception {
        type(pw, R.id.edt_current_password, old);
        type(pw, R.id.edt_new_password, pwd);
        type(pw, R.id.edt_confirm_password, confirm);
        click(pw, R.id.update_password_btn);
    }

    @Test
    public void longPressShowsRenamesAndDeviceManagementDeletes() throws Exception {
        SimCameras.Cam sim = SimCameras.add("CI-1", "admin", "pw");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(sim));
        Activity info = longPressCell(main, "CI-1");
        assertEquals(IpCameraInfoActivity.class, info.getClass());
        // Cams.cam names the camera "Cam " plus its uid and gives every P2P camera the same model,
        // so these values come from the account, not from typing.
        assertEquals("Cam CI-1", text(info, R.id.EtName));
        assertEquals("CI-1", text(info, R.id.TvUid));
        assertEquals("HI3518", text(info, R.id.TvModel));
        type(info, R.id.EtName, "Porch");
        info.findViewById(R.id.Save).performClick();
        // until polls the condition, so the toast and account checks below run only once the save
        // has closed the screen.
        until("saved", info::isFinishing);
        assertEquals(info.getString(R.string.cam_op_ok), latestToast());
        assertEquals("Porch", Cams.inAccount(USER, "CI-1").getName());
        returnTo(main);
        // The cell's tag is a DevFragment.GridHolder carrying the name the grid shows; it is
        // polled because the grid changes only after returning to it.
        until("renamed in the grid", () -> "Porch".equals(((DevFragment.GridHolder) shownCell(main, "CI-1").getTag()).Name));

        // Device management is two taps deep, first LayoutDevManage and then its Edit button; row
        // 0 of its list is the account's only camera.
        Activity manage = open(open(main, R.id.LayoutDevManage), R.id.Edit);
        ListView list = (ListView) manage.findViewById(R.id.ListView);
        // performItemClick with a null view still runs the list's item listener for position 0,
        // which starts the info screen that next then returns.
        list.performItemClick(null, 0, 0);
        Activity info2 = next(5000);
        assertEquals("Porch", text(info2, R.id.EtName));
        info2.findViewById(R.id.delete_device_btn).performClick();
        until("deleted", info2::isFinishing);
        assertNull(Cams.inAccount(USER, "CI-1"));
        returnTo(main);
        until("gone from the grid", () -> shownCell(main, "CI-1") == null);
    }

    @Test
    public void aCloudCameraOpensItsOwnInfoThatRenamesAndDeletes() throws Exception {
        // The cloud side starts with the device in its account; the last check of this test waits
        // for the delete to clear that flag.
        EZOpenSDK.SimDevice sim = EZOpenSDK.addSimDevice("YSI1", "ABCDEF");
        sim.inAccount = true;
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(sim));
        Activity info = longPressCell(main, "YSI1");
        assertEquals(YsIpcInfoActivity.class, info.getClass());
        type(info, R.id.EtName, "Garage");
        info.findViewById(R.id.Save).performClick();
        until("saved", info::isFinishing);
        assertEquals("Garage", Cams.inAccount(USER, "YSI1").getName());

        returnTo(main);
        Activity info2 = longPressCell(main, "YSI1");
        assertEquals("Garage", text(info2, R.id.EtName));
        info2.findViewById(R.id.delete_device_btn).performClick();
        until("deleted", info2::isFinishing);
        assertNull(Cams.inAccount(USER, "YSI1"));
        until("deleted in the cloud", () -> !EZOpenSDK.getSimDevice("YSI1").inAccount);
    }

    @Test
    public void aFailedDeleteSaysSoAndKeepsTheCamera() throws Exception {
        SimCameras.Cam sim = SimCameras.add("CI-2", "admin", "pw");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(sim));
        Activity info = longPressCell(main, "CI-2");
        // The reset comes after the info screen has opened, so only the delete request meets the
        // missing session.
        CloudServer.get().reset(); // the session is gone
        info.findViewById(R.id.delete_device_btn).performClick();
        untilToast(info.getString(R.string.cam_op_failed), 10000);
        assertFalse(info.isFinishing());
        // The camera must survive in the app's local user data as well, not only on the server.
        assertNotNull(UserInfo.getInstance().GetIpCameraDev("CI-2"));
    }

    @Test
    public void changeTheCameraPasswordThenTheLiveViewLogsInWithIt() throws Exception {
        SimCameras.Cam sim = SimCameras.add("PW-1", "admin", "old1");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(sim));
        Activity pw = open(longPressCell(main, "PW-1"), R.id.LayoutCameraPwd);
        changePwd(pw, "old1", "new2", "new2");
        until("changed", pw::isFinishing);
        assertEquals(pw.getString(R.string.tips_modify_security_code_ok), latestToast());
        // The camera itself holds the new password at once, while the account copy is polled
        // rather than asserted.
        assertEquals("new2", sim.pwd);
        until("new password in the account", () -> "new2".equals(Cams.inAccount(USER, "PW-1").getPwd()));

        returnTo(main);
        Activity lv = tapCell(main, "PW-1");
        // The live view opened from the grid must log in with the new password; a frame of nonzero
        // width shows the stream came up.
        until("back on the grid", () -> LiveViewTest.frameWidth(lv) > 0);
        Activity lv2 = tapCell(launchToScreen(), "PW-1"); // the next start fetches the device list
        until("after the next start", () -> LiveViewTest.frameWidth(lv2) > 0);
    }

    @Test
    public void newPasswordChecksAndAWrongOldPassword() throws Exception {
        SimCameras.Cam sim = SimCameras.add("PW-2", "admin", "old1");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(sim));
        Activity pw = start(PasswordSettingActivity.BuildIntent(main, "PW-2"));
        // Each of these characters is refused with the same toast. The bad string is passed as the
        // assertion message, so a failure names the character.
        for (String bad : new String[]{"a b", "a+b", "a=b", "a&b", "a~b", "a\\b", "a\"b"}) {
            changePwd(pw, "old1", bad, bad);
            assertEquals(bad, pw.getString(R.string.tips_password_wrong_contains), latestToast());
        }
        // The confirmation differs from the new password only in case, which must still count as a
        // mismatch.
        changePwd(pw, "old1", "new2", "New2");
        assertEquals(pw.getString(R.string.tips_new_passwords_do_not_match), latestToast());
        // The wrong old password is only found out by asking the camera. After the error toast,
        // idle leaves time for a late finish before checking that the screen, the camera and the
        // account are unchanged.
        changePwd(pw, "old9", "new2", "new2");
        untilToast("原密码错误", 10000);
        idle(500);
        assertFalse(pw.isFinishing());
        assertEquals("old1", sim.pwd);
        assertEquals("old1", Cams.inAccount(USER, "PW-2").getPwd());
    }

    @Test
    public void eachPasswordAttemptsSessionEndsWithTheScreen() throws Exception {
        SimCameras.Cam sim = SimCameras.add("PW-3", "admin", "old1");
        Activity main = Cams.loginWith(USER, PWD, Cams.cam(sim));
        Activity pw = start(PasswordSettingActivity.BuildIntent(main, "PW-3"));
        // A failed attempt and then a good one on the same screen each open a session with the
        // camera.
        changePwd(pw, "old9", "new2", "new2");
        untilToast("原密码错误", 10000);
        changePwd(pw, "old1", "new2", "new2");
        until("changed", pw::isFinishing);
        assertEquals("new2", sim.pwd);
        // Cams.leave finishes and destroys the screen. After 1.5 s no session may remain open on
        // the camera, including the one from the failed attempt.
        Cams.leave(pw);
        idle(1500);
        assertEquals(0, sim.sessions);
    }
}
