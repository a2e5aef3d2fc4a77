// Stand-in for the cloud camera SDK (com.videogo.openapi.EZOpenSDK): one simulated cloud account and
// no network. A camera exists once a test or try adds it with addSimDevice(serial, verifyCode). The
// login page logs in at once and announces it with the broadcast ACTION_LOGIN, sent to this app.
package com.videogo.openapi;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EZOpenSDK {
    public static final String ACTION_LOGIN = "com.videogo.action.LOGIN_SUCCESS";

    public static class SimDevice {
        public final String serial, verifyCode;
        // on a network the cloud reaches; set false for a camera still to be put on Wi-Fi
        public volatile boolean online = true;
        public volatile boolean inAccount, flipped;
        public volatile String ssid, wifiPassword;
        // how long the cloud takes to answer a device lookup, 0 by default
        public volatile long lookupMs;
        final int color;

        SimDevice(String serial, String verifyCode) {
            this.serial = serial;
            this.verifyCode = verifyCode;
            color = 0xFF000000 | (serial.hashCode() & 0x7F7F7F);
        }
    }

    private static final Map<String, SimDevice> sDevices = new ConcurrentHashMap<>();
    private static final EZOpenSDK sInstance = new EZOpenSDK();

    private volatile EZAccessToken mToken;

    public static SimDevice addSimDevice(String serial, String verifyCode) {
        SimDevice d = new SimDevice(serial, verifyCode);
        sDevices.put(serial, d);
        return d;
    }

    public static SimDevice getSimDevice(String serial) {
        return serial == null ? null : sDevices.get(serial);
    }

    public static EZOpenSDK getInstance() {
        return sInstance;
    }

    public EZAccessToken getEZAccessToken() {
        return mToken;
    }

    public void setAccessToken(String token) {
        mToken = token == null ? null : new EZAccessToken(token);
    }

    public void openLoginPage() {
        mToken = new EZAccessToken(UUID.randomUUID().toString());
        Application app = ActivityThread.currentApplication();
        app.sendBroadcast(new Intent(ACTION_LOGIN).setPackage(app.getPackageName()));
    }

    private SimDevice accountDevice(String serial) throws BaseException {
        if (mToken == null) throw new BaseException("not logged in", BaseException.NOT_LOGGED_IN);
        SimDevice d = getSimDevice(serial);
        if (d == null || !d.inAccount) throw new BaseException("not in the account: " + serial, BaseException.NOT_IN_ACCOUNT);
        return d;
    }

    public EZDeviceInfo getDeviceInfo(String serial) throws BaseException {
        SimDevice d = accountDevice(serial);
        try {
            Thread.sleep(d.lookupMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!d.online) throw new BaseException("offline: " + serial, BaseException.DEVICE_NOT_FOUND);
        return new EZDeviceInfo(d.serial);
    }

    public EZPlayer createPlayer(String serial, int cameraNo) {
        return new EZPlayer(serial);
    }

    public boolean controlVideoFlip(String serial, int cameraNo, EZConstants.EZPTZDisplayCommand cmd) throws BaseException {
        SimDevice d = accountDevice(serial);
        d.flipped = !d.flipped;
        return true;
    }

    public boolean deleteDevice(String serial) throws BaseException {
        accountDevice(serial).inAccount = false;
        return true;
    }

    // adds a camera the cloud reaches to the account; its verify code must match
    public boolean addDevice(String serial, String verifyCode) throws BaseException {
        if (mToken == null) throw new BaseException("not logged in", BaseException.NOT_LOGGED_IN);
        SimDevice d = getSimDevice(serial);
        if (d == null || !d.online) throw new BaseException("not found: " + serial, BaseException.DEVICE_NOT_FOUND);
        if (!d.verifyCode.equals(verifyCode)) throw new BaseException("wrong verify code", BaseException.VERIFY_CODE_WRONG);
        d.inAccount = true;
        return true;
    }

    // Wi-Fi setup of the camera beside the phone; true once it has joined the network
    public boolean startConfigWifi(String serial, String ssid, String password) {
        SimDevice d = getSimDevice(serial);
        if (d == null) return false;
        d.ssid = ssid;
        d.wifiPassword = password;
        d.online = true;
        return true;
    }
}
