/*
 * Drives the account features of the app through its real screens, using AppDriver's launch, type,
 * click and open helpers against CloudServer. The features are login, registration, password
 * reset, logout, version checks, the user centre, back-press handling, the device list and
 * cookies. Most tests begin from a cleared cloud through reset, loginAs or loginScreen, so each
 * one sets up its own users. Replies come back on background threads, so results are read only
 * after waiting. The toastAfter, until, settle and code helpers poll the toast count, a condition
 * or the threads' stacks while the main looper runs between checks.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.HttpManager;
import com.zennevex.smartlock.R;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.cloud.CloudServer;

import static com.zennevex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does with the account, run from the app's start through its screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * U is the phone number most tests register, NEW is one they leave unregistered until a test
     * registers it, and P is U's password.
     */
    static final String U = "13800000001", P = "secret1", NEW = "13900000002";
    /**
     * Used to look up the expected string resources and to reach the application's shadow.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchWithSavedUserLogsInAndDrawerShowsServerNickName() throws Exception {
        // The first login saves U and P, so the launch below goes straight to MainActivity without
        // the login screen.
        loginAs(U, P);
        // The nickname is set only after the first login, so the drawer can show it only by asking
        // the server again on relaunch.
        CloudServer.get().setNickName(U, "Alice");
        Activity main = launchToScreen();
        assertEquals(MainActivity.class, main.getClass());
        untilText(main, R.id.TvNickName, "Alice", 10000);
        assertEquals(U, text(main, R.id.TvUser));
    }

    @Test
    public void launchWithWrongSavedPasswordLandsOnLoginWithToast() throws Exception {
        loginAs(U, P);
        // The test relies on this giving U a different password on the server, so the saved
        // password fails when the app launches.
        CloudServer.get().addUser(U, "changedElsewhere");
        Activity login = launchToScreen();
        assertEquals(LoginRegisterActivity.class, login.getClass());
        assertEquals(app.getString(R.string.login_failure), latestToast());
        assertEquals(U, text(login, R.id.EtUser));
    }

    /**
     * The first click has the user name but no password. The second has a wrong password.
     */
    @Test
    public void loginRefusesEmptyFieldAndWrongPasswordAndStays() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.EtUser, U);
        assertEquals(app.getString(R.string.please_enter_the_correct_username_and_password),
                toastAfter(() -> click(login, R.id.BtnLogin)));
        type(login, R.id.EtPwd, "wrong");
        assertEquals(app.getString(R.string.login_failure), toastAfter(() -> click(login, R.id.BtnLogin)));
        // waitFor returns null when no activity is started within 500 ms, which shows a failed
        // login leaves the screen in place.
        assertNull(waitFor(500));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerOnLoginScreenFillsLoginTabThenLogsIn() throws Exception {
        // Clears all users, so NEW is free to register.
        reset();
        Activity login = launchToScreen();
        click(login, R.id.SelRegister);
        assertEquals(View.VISIBLE, login.findViewById(R.id.LayoutRegister).getVisibility());
        type(login, R.id.EtRegUser, NEW);
        click(login, R.id.BtnVerifyCode);
        // code waits until the server holds NEW's code and the app's cloud calls have finished.
        type(login, R.id.EtRegVerifyCode, code(NEW));
        type(login, R.id.EtRegPwd, P);
        assertEquals(app.getString(R.string.register_succese), toastAfter(() -> click(login, R.id.BtnReginster)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.LayoutLogin).getVisibility());
        assertEquals(NEW, text(login, R.id.EtUser));
        assertEquals(P, text(login, R.id.EtPwd));
        assertEquals(MainActivity.class, open(login, R.id.BtnLogin).getClass());
    }

    @Test
    public void registerTabRefusesBadNumberTakenPhoneAndWrongCode() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.SelRegister);
        // Seven digits, while a registered number such as U has eleven.
        type(login, R.id.EtRegUser, "1380000");
        assertEquals(app.getString(R.string.input_right_phone_num), toastAfter(() -> click(login, R.id.BtnVerifyCode)));
        type(login, R.id.EtRegUser, U);
        assertEquals("用户名已注册", toastAfter(() -> click(login, R.id.BtnVerifyCode)));
        // A number already taken must not be sent a code.
        assertNull(CloudServer.get().verifyCode(U));
        type(login, R.id.EtRegUser, NEW);
        click(login, R.id.BtnVerifyCode);
        // other always gives a six-digit code different from the one sent.
        type(login, R.id.EtRegVerifyCode, other(code(NEW)));
        type(login, R.id.EtRegPwd, P);
        assertEquals("请输入正确的验证码", toastAfter(() -> click(login, R.id.BtnReginster)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.LayoutRegister).getVisibility());
    }

    @Test
    public void registerThroughLoginActivityAndConfirmPassword() throws Exception {
        reset();
        // Starts the separate LoginActivity with both extra arguments null, rather than the
        // launcher's LoginRegisterActivity.
        Activity login = start(LoginActivity.BuildIntent(app, null, null));
        Activity reg = open(login, R.id.login_register_txt);
        assertEquals(RegisterActivity.class, reg.getClass());
        String code = sendCode(reg, NEW);
        type(reg, R.id.register_verification_code, other(code));
        assertEquals(app.getString(R.string.input_right_code), toastAfter(() -> click(reg, R.id.register_next_step_btn)));
        type(reg, R.id.register_verification_code, code);
        Activity confirm = open(reg, R.id.register_next_step_btn);
        assertEquals(ConfirmPasswordActivity.class, confirm.getClass());
        assertEquals("密码不能为空", toastAfter(() -> click(confirm, R.id.BtnOk)));
        type(confirm, R.id.EtPwd, P);
        type(confirm, R.id.EtPwd1, P + "x");
        assertEquals("两次输入的密码不一致", toastAfter(() -> click(confirm, R.id.BtnOk)));
        type(confirm, R.id.EtPwd1, P);
        assertEquals(app.getString(R.string.register_succese), toastAfter(() -> click(confirm, R.id.BtnOk)));
        // After a successful registration the app starts the login screen again, and next picks up
        // that start.
        Activity back = next(10000);
        assertEquals(View.VISIBLE, back.findViewById(R.id.LayoutLogin).getVisibility());
        assertEquals(MainActivity.class, open(back, R.id.BtnLogin).getClass());
    }

    @Test
    public void forgottenPasswordResetsItAndOnlyTheNewOneLogsIn() throws Exception {
        Activity forget = forgetScreen();
        assertEquals(ForgetActivity.class, forget.getClass());
        type(forget, R.id.register_verification_code, sendCode(forget, U));
        Activity confirm = open(forget, R.id.register_next_step_btn);
        type(confirm, R.id.EtPwd, "newpwd");
        type(confirm, R.id.EtPwd1, "newpwd");
        assertEquals(app.getString(R.string.reset_psw_success), toastAfter(() -> click(confirm, R.id.BtnOk)));
        Activity back = next(10000);
        assertEquals(LoginRegisterActivity.class, back.getClass());
        assertEquals(View.VISIBLE, back.findViewById(R.id.LayoutLogin).getVisibility());
        assertEquals(U, text(back, R.id.EtUser));
        // The reset screen fills in both the user and the new password on the login tab.
        assertEquals("newpwd", text(back, R.id.EtPwd));
        // The old password must now be refused by the server.
        type(back, R.id.EtPwd, P);
        assertEquals(app.getString(R.string.login_failure), toastAfter(() -> click(back, R.id.BtnLogin)));
        type(back, R.id.EtPwd, "newpwd");
        assertEquals(MainActivity.class, open(back, R.id.BtnLogin).getClass());
    }

    @Test
    public void forgetRefusesUnknownPhoneAndWrongCode() throws Exception {
        Activity forget = forgetScreen();
        type(forget, R.id.register_phone_num, NEW);
        assertEquals("该手机号未注册", toastAfter(() -> click(forget, R.id.register_get_code_btn)));
        // An unregistered number must not be sent a code.
        assertNull(CloudServer.get().verifyCode(NEW));
        type(forget, R.id.register_verification_code, other(sendCode(forget, U)));
        assertEquals(app.getString(R.string.input_right_code),
                toastAfter(() -> click(forget, R.id.register_next_step_btn)));
        // A wrong code starts no next screen.
        assertNull(waitFor(500));
    }

    @Test
    public void logoutClearsSavedPasswordSoNextLaunchStopsAtLoginSilently() throws Exception {
        Activity main = loginAs(U, P);
        // Logout starts the login screen and finishes MainActivity.
        Activity login = open(main, R.id.LayoutLogout);
        assertEquals(LoginRegisterActivity.class, login.getClass());
        assertTrue(main.isFinishing());
        assertEquals("", text(login, R.id.EtPwd));
        // Counting toasts shows the next launch tries no automatic login, since a failed one would
        // show a toast.
        int toasts = ShadowToast.shownToastCount();
        Activity again = launchToScreen();
        assertEquals(LoginRegisterActivity.class, again.getClass());
        assertEquals(U, text(again, R.id.EtUser));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aboutShowsVersionAndOffersNewVersionOnlyWhenServerHasOne() throws Exception {
        Activity main = loginAs(U, P);
        Activity about = open(main, R.id.LayoutAbout);
        assertEquals("V1.0", text(about, R.id.TvVer));
        // With no new version on the server, the finished check must show no dialog.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(about, R.id.Back);
        // Once the server offers a URL, opening About again must show the dialog.
        CloudServer.get().setNewVersionUrl("http://127.0.0.1/app.apk");
        open(main, R.id.LayoutAbout);
        until("new version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本", shadowOf(dialog).getTitle().toString());
        // The positive button must start an ACTION_VIEW intent for exactly that URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = waitFor(1000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());
    }

    @Test
    public void newVersionReplyShowsNoDialogOnAScreenAlreadyLeft() throws Exception {
        Activity main = loginAs(U, P);
        settle();
        CloudServer.get().setNewVersionUrl("http://127.0.0.1/app.apk");
        synchronized (CloudServer.get()) { // holds the cloud's replies (it answers under this lock) until both are left
            // While the cloud's replies are held, About is opened and left with Back. Then a fresh
            // MainActivity is started and logged out, so every version reply arrives after its
            // screen is gone.
            click(open(main, R.id.LayoutAbout), R.id.Back);
            click(start(new Intent(app, MainActivity.class)), R.id.LayoutLogout);
        }
        // Releasing the lock lets the held replies through. settle then waits for them to reach
        // the screens before the check.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainChecksForNewVersionAtMostOnceIn15Days() throws Exception {
        loginAs(U, P);
        // The first launch's check finds no new version and must not stop the next launch from
        // checking.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        CloudServer.get().setNewVersionUrl("http://127.0.0.1/app.apk");
        launchToScreen();
        // The launch after the URL is set must show the dialog.
        until("new version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Clears the remembered dialog, so the null check below sees only dialogs from the third
        // launch.
        ShadowAlertDialog.reset();
        assertEquals(MainActivity.class, launchToScreen().getClass());
        settle();
        // The launch that just found a version was recent, so this launch must not check again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void manualAndTermsOpenTheirPages() throws Exception {
        Activity main = loginAs(U, P);
        Activity h5 = open(main, R.id.LayoutManual);
        assertEquals("使用说明", text(h5, R.id.TvTitle));
        // Both pages are opened in the WebView, so the last loaded URL shows which page each entry
        // opened.
        assertEquals("http://smartlock.example/app/instructions/Instructions.htm",
                shadowOf((WebView) h5.findViewById(R.id.WebView)).getLastLoadedUrl());
        Activity login = start(LoginActivity.BuildIntent(app, null, null));
        h5 = open(login, R.id.login_doc);
        assertEquals("使用条款和隐私政策", text(h5, R.id.TvTitle));
        assertEquals("http://agreement.example/app/user_agreement.htm",
                shadowOf((WebView) h5.findViewById(R.id.WebView)).getLastLoadedUrl());
    }

    @Test
    public void userCentreChangesNickNameAndHeadPicture() throws Exception {
        Activity main = loginAs(U, P);
        Activity uc = open(main, R.id.LayoutUserCenter);
        assertEquals(U, text(uc, R.id.TvUser));
        // Saving with an empty nickname must be refused before any call is made.
        assertEquals("昵称不能为空", toastAfter(() -> click(uc, R.id.BtnOk)));
        type(uc, R.id.EtNickName, "Alice");
        assertEquals("保存成功", toastAfter(() -> click(uc, R.id.BtnOk)));

        // The camera permission is granted first, so the test can expect the capture intent
        // straight after the camera choice.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        click(uc, R.id.LayoutHeadPic);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_make_btn).performClick();
        Intent camera = waitFor(1000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture result carries an 8×8 bitmap in the "data" extra. The app must write it to
        // the head-picture file, so the file is non-empty.
        shadowOf(uc).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(UserInfo.getInstance().mHeadPic).length() > 0);

        click(uc, R.id.LayoutHeadPic);
        Dialog pick = ShadowDialog.getLatestDialog();
        assertEquals(SelectHeadPicDialog.class, pick.getClass());
        pick.findViewById(R.id.select_pic_btn).performClick();
        // Choosing the album option must also close the choice dialog.
        assertFalse(pick.isShowing());
        Intent album = waitFor(1000);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        byte[] jpeg = jpeg();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver will return these JPEG bytes for this uri, so the app reads a real
        // image from the album result.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
        shadowOf(uc).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        // Equal lengths show the picked image's bytes were stored without being re-encoded.
        assertEquals(jpeg.length, new File(UserInfo.getInstance().mHeadPic).length());

        click(uc, R.id.Back);
        // returnTo takes MainActivity through pause, stop, restart and resume, so it must reload
        // the nickname and picture from the saved user.
        returnTo(main);
        assertEquals("Alice", text(main, R.id.TvNickName));
        ImageView icon = main.findViewById(R.id.IvUserIcon);
        // The new picture is shown once the drawable is no longer the platform's ic_menu_myplaces
        // resource.
        until("head picture", () -> icon.getDrawable() != null
                && shadowOf(icon.getDrawable()).getCreatedFromResId() != android.R.drawable.ic_menu_myplaces);
    }

    @Test
    public void changePasswordRefusesWrongOldAndNextLaunchUsesTheNewOne() throws Exception {
        Activity main = loginAs(U, P);
        Activity set = open(main, R.id.LayoutModifyPwd);
        assertEquals(SetUserPwdActivity.class, set.getClass());
        type(set, R.id.edt_current_password, "wrong");
        type(set, R.id.edt_new_password, "newpwd");
        type(set, R.id.edt_confirm_password, "newpwd1");
        // A mismatched confirmation is refused before the old password is sent.
        assertEquals("两次输入的密码不一致", toastAfter(() -> click(set, R.id.update_password_btn)));
        type(set, R.id.edt_confirm_password, "newpwd");
        // A wrong old password fails on the server, and the screen stays open so the user can
        // retry.
        assertEquals("密码修改失败", toastAfter(() -> click(set, R.id.update_password_btn)));
        assertFalse(set.isFinishing());
        type(set, R.id.edt_current_password, P);
        assertEquals("密码修改成功", toastAfter(() -> click(set, R.id.update_password_btn)));
        assertTrue(set.isFinishing());
        // The saved password must be the new one, or the relaunch would stop at the login screen.
        assertEquals(MainActivity.class, launchToScreen().getClass());
    }

    @Test
    public void backOnLoginAndMainAsksToPressAgainWithin2s() throws Exception {
        Activity login = loginScreen();
        String again = app.getString(R.string.press_again_finish);
        // The first back press only shows a toast and does not finish the screen.
        assertEquals(again, toastAfter(() -> back(login)));
        assertFalse(login.isFinishing());
        Activity main = loginAs(U, P);
        assertEquals(again, toastAfter(() -> back(main)));
        // After more than 2 s the earlier press no longer counts, so the next press asks again
        // instead of exiting.
        idle(2100);
        assertEquals(again, toastAfter(() -> back(main)));
        assertFalse(main.isFinishing());
    }

    @Test
    public void deviceListGivesEachDeviceItsUid() throws Exception {
        loginAs(U, P);
        // A gateway entry with empty device data is enough for the list to report its uid.
        CloudServer.get().addDevice(U, "GW0001", DeviceProto.DEV_TYPE.GW_DL_VALUE, new byte[0]);
        // The callback runs on another thread, so the list has to be readable from the test thread
        // while the callback adds to it.
        List<UserApi.DevItem> got = new CopyOnWriteArrayList<>();
        UserApi.getInstance().GetDevList((ret, list) -> got.addAll(list));
        until("device list", () -> !got.isEmpty());
        assertEquals("GW0001", got.get(0).Uid);
    }

    @Test
    public void everyCookieReachesTheCloudAndACallersCookieStoreIsUsed() throws Exception {
        loginAs(U, P);
        HttpManager http = HttpManager.getInstance();
        // Adds a cookie to the session's list, so the requests below send more than the login
        // cookies.
        List<Cookie> cookies = new ArrayList<>(http.GetCookieList());
        cookies.add(new BasicClientCookie("lang", "zh"));
        http.SetCookieList(cookies);
        String url = "http://smartlock.vendor.example/smartlock/index.php/Home/User/";
        assertEquals(0, new JSONObject(http.HttpRequest(url + "GetUser", null, null)).getInt("Ret"));
        CookieStore store = new BasicCookieStore();
        // Passes its own store instead of the manager's cookies, and the request still gets Ret 0.
        assertEquals(0, new JSONObject(http.HttpRequest(url + "GetUser", null, null, store)).getInt("Ret"));
        // The password goes as UserApi.Md5(P), the same form the app sends. The server's reply
        // cookie must land in the caller's store.
        http.HttpRequest(url + "Login", null, Arrays.asList(new BasicNameValuePair("User", U),
                new BasicNameValuePair("Pwd", UserApi.Md5(P))), store);
        assertEquals("SID", store.getCookies().get(0).getName());
    }

    // ---- helpers ----

    /** The login screen after a launch, with user U registered. */
    private static Activity loginScreen() throws Exception {
        reset();
        CloudServer.get().addUser(U, P);
        return launchToScreen();
    }

    /** The forgotten-password screen, from the login screen. */
    private static Activity forgetScreen() throws Exception {
        return open(loginScreen(), R.id.TvForgetPwd);
    }

    /**
     * Sends only the key-down event for back.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas can call click, which throws
     * InterruptedException.
     */
    interface Action {
        void run() throws Exception;
    }

    /** The text of the toast the action leads to, or null if none comes. */
    private static String toastAfter(Action action) throws Exception {
        // Counts toasts instead of comparing text, so a toast that repeats the previous text is
        // still seen.
        int n = ShadowToast.shownToastCount();
        action.run();
        // Waits up to 100 rounds of idle(100), about 12 s of real time counting idle's 20 ms
        // sleeps.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == n; i++) {
            idle(100);
        }
        return ShadowToast.shownToastCount() == n ? null : latestToast();
    }

    /** Lets the pending calls to the cloud finish and their replies reach the screens. */
    private static void settle() throws Exception {
        // Polls every 20 ms for up to 5 s while any thread is inside UserApi. Then idle(100) runs
        // the main looper so posted replies reach the screens.
        for (int i = 0; i < 250 && calling(); i++) {
            Thread.sleep(20);
        }
        idle(100);
    }

    private static boolean calling() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // Matching by prefix also counts UserApi's nested and anonymous classes on the
                // stack.
                if (e.getClassName().startsWith(UserApi.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Types the phone number and asks for a verify code: the code the cloud sent, once the screen has it too. */
    private static String sendCode(Activity a, String tel) throws Exception {
        type(a, R.id.register_phone_num, tel);
        click(a, R.id.register_get_code_btn);
        return code(tel);
    }

    /** The verify code the cloud sent to the phone, once the screen has it too. */
    private static String code(String tel) throws Exception {
        // Waits until the server has the code. settle then lets the screen's own request finish
        // before the code is typed.
        until("verify code", () -> CloudServer.get().verifyCode(tel) != null);
        settle();
        return CloudServer.get().verifyCode(tel);
    }

    private static String other(String code) {
        // Returns "111111" for "000000" and "000000" for anything else, so the result never equals
        // the code.
        return code.equals("000000") ? "111111" : "000000";
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black 32×32 RGB image written as JPEG gives real image bytes whose length the test can
        // compare.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
