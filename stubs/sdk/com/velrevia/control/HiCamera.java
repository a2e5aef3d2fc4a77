// Stand-in for the P2P camera SDK's camera session (com.velrevia.control.HiCamera): instead of P2P it
// reaches the simulated camera of its uid in SimCameras. Callbacks arrive on the main looper. Frames
// are plain pictures (the camera's colour, a white mark at its PTZ position) shown in the monitor.
package com.velrevia.control;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.velrevia.base.HiLog;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class HiCamera {
    private static final int LOGIN_MS = 300, FRAME_MS = 200;

    private final String mUid;
    private String mUser, mPwd;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Set<ICameraIOSessionCallback> mIoListeners = new LinkedHashSet<>();
    private final Set<ICameraPlayStateCallback> mPlayListeners = new LinkedHashSet<>();
    private int mState;
    private boolean mOpen;
    private boolean mWantShow, mShowing;
    private int mQuality;
    private ImageView mMonitor;
    private Bitmap mFrame;
    private long mFrameKey;
    private OutputStream mRec;

    public HiCamera(String uid, String user, String pwd) {
        mUid = uid;
        mUser = user;
        mPwd = pwd;
    }

    public String getUid() {
        return mUid;
    }

    public String getUsername() {
        return mUser;
    }

    public String getPassword() {
        return mPwd;
    }

    public void setPassword(String pwd) {
        mPwd = pwd;
    }

    public int getChipVersion() {
        return 0;
    }

    // the last frame, null before the first one
    public Bitmap getSnapshot() {
        return mFrame;
    }

    public void registerIOSessionListener(ICameraIOSessionCallback l) {
        mIoListeners.add(l);
    }

    public void unregisterIOSessionListener(ICameraIOSessionCallback l) {
        mIoListeners.remove(l);
    }

    public void registerPlayStateListener(ICameraPlayStateCallback l) {
        mPlayListeners.add(l);
    }

    public void unregisterPlayStateListener(ICameraPlayStateCallback l) {
        mPlayListeners.remove(l);
    }

    public void connect() {
        if (mState == 1 || mState == 4) return;
        SimCameras.Cam cam = SimCameras.get(mUid);
        if (!mOpen && cam != null) cam.sessions++;
        mOpen = true;
        setState(1);
        mMain.postDelayed(() -> {
            if (mState != 1) return;
            SimCameras.Cam c = SimCameras.get(mUid);
            if (c == null) {
                setState(0);
            } else if (!c.user.equals(mUser) || !c.pwd.equals(mPwd)) {
                setState(3);
            } else {
                setState(4);
                if (mWantShow) startShow();
            }
        }, LOGIN_MS);
    }

    public void disconnect() {
        stopLiveShow();
        stopListening();
        if (mRec != null) stopRecording();
        SimCameras.Cam cam = SimCameras.get(mUid);
        if (mOpen && cam != null) cam.sessions--;
        mOpen = false;
        setState(0);
    }

    public void setLiveShowMonitor(ImageView monitor) {
        mMonitor = monitor;
    }

    // before login the request is kept and the stream starts at login
    public void startLiveShow(int quality, ImageView monitor) {
        mMonitor = monitor;
        mWantShow = true;
        if (mShowing) return;
        mQuality = quality;
        if (mState == 4) startShow();
    }

    public void stopLiveShow() {
        mWantShow = false;
        mShowing = false;
        mMain.removeCallbacks(mTick);
    }

    public void startListening() {
        SimCameras.Cam c = SimCameras.get(mUid);
        if (c != null && mState == 4) c.listening = true;
    }

    public void stopListening() {
        SimCameras.Cam c = SimCameras.get(mUid);
        if (c != null) c.listening = false;
    }

    // the file gets the stream as consecutive JPEG frames (motion JPEG)
    public void startRecording(String path) {
        try {
            mRec = new BufferedOutputStream(new FileOutputStream(path));
            if (mFrame != null) mFrame.compress(Bitmap.CompressFormat.JPEG, 80, mRec);
            play(3);
        } catch (IOException e) {
            HiLog.e("startRecording " + e);
            mRec = null;
            play(4);
        }
    }

    public void stopRecording() {
        if (mRec != null) {
            try {
                mRec.close();
            } catch (IOException e) {
                HiLog.e("stopRecording " + e);
            }
            mRec = null;
        }
        play(4);
    }

    public void sendIOCtrl(int cmd, byte[] data) {
        SimCameras.Cam c = SimCameras.get(mUid);
        if (mState != 4 || c == null) return;
        ByteBuffer b = data == null ? null : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte[] reply = null;
        int status = 0;
        switch (cmd) {
            case 0x8101: { // PTZ: channel, direction 1 left, 2 right, 3 up, 4 down
                b.getInt();
                int dir = b.getInt();
                if (dir == 1 || dir == 2) c.pan = Math.max(0, Math.min(100, c.pan + (dir == 1 ? -10 : 10)));
                else if (dir == 3 || dir == 4) c.tilt = Math.max(0, Math.min(100, c.tilt + (dir == 3 ? -10 : 10)));
                else status = -1;
                break;
            }
            case 0x8103: { // preset: channel, action 0x18 set or 0x17 call, slot
                b.getInt();
                int act = b.getInt(), slot = b.getInt();
                if (slot < 0 || slot > 7) {
                    status = -1;
                } else if (act == 0x18) {
                    c.presets[slot] = c.pan * 1000 + c.tilt;
                } else if (act == 0x17 && c.presets[slot] >= 0) {
                    c.pan = c.presets[slot] / 1000;
                    c.tilt = c.presets[slot] % 1000;
                } else {
                    status = -1;
                }
                break;
            }
            case 0x3105: { // get mirror and flip
                VelreViaDefines.HI_P2P_S_DISPLAY d = new VelreViaDefines.HI_P2P_S_DISPLAY(new byte[12]);
                d.u32Mirror = c.mirror;
                d.u32Flip = c.flip;
                reply = d.parseContent();
                break;
            }
            case 0x3106: { // set mirror and flip
                VelreViaDefines.HI_P2P_S_DISPLAY d = new VelreViaDefines.HI_P2P_S_DISPLAY(data);
                c.mirror = d.u32Mirror;
                c.flip = d.u32Flip;
                break;
            }
            case 0x5101: { // get motion detection of an area: this camera has none set
                VelreViaDefines.HI_P2P_S_MD_PARAM p = new VelreViaDefines.HI_P2P_S_MD_PARAM(data);
                reply = new VelreViaDefines.HI_P2P_S_MD_PARAM(p.u32Channel,
                        new VelreViaDefines.HI_P2P_S_MD_AREA(p.struArea.u32Area, 0, 0, 0, 0, 0, 0)).parseContent();
                break;
            }
            case 0x7106: { // set user and password: the old ones must match
                VelreViaDefines.HI_P2P_SET_AUTH a = new VelreViaDefines.HI_P2P_SET_AUTH(data);
                if (c.user.equals(a.struOld.strUsername) && c.pwd.equals(a.struOld.strPassword)) {
                    c.user = a.struNew.strUsername;
                    c.pwd = a.struNew.strPassword;
                } else {
                    status = -1;
                }
                break;
            }
            default:
                status = -1;
        }
        final byte[] r = reply;
        final int st = status;
        mMain.post(() -> {
            for (ICameraIOSessionCallback l : new ArrayList<>(mIoListeners)) l.receiveIOCtrlData(this, cmd, r, st);
        });
    }

    private void setState(int state) {
        mState = state;
        mMain.post(() -> {
            for (ICameraIOSessionCallback l : new ArrayList<>(mIoListeners)) l.receiveSessionState(this, state);
        });
    }

    private void play(int cmd) {
        final int w = width();
        mMain.post(() -> {
            for (ICameraPlayStateCallback l : new ArrayList<>(mPlayListeners)) l.callbackState(this, cmd, w, w * 9 / 16);
        });
    }

    private int width() {
        return mQuality == 0 ? 1280 : 640;
    }

    private void startShow() {
        mShowing = true;
        play(0);
        mMain.post(mTick);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mShowing) return;
            Bitmap f = frame();
            if (mMonitor != null && f != null) mMonitor.setImageBitmap(f);
            if (mRec != null && f != null) f.compress(Bitmap.CompressFormat.JPEG, 80, mRec);
            mMain.postDelayed(this, FRAME_MS);
        }
    };

    private Bitmap frame() {
        SimCameras.Cam c = SimCameras.get(mUid);
        if (c == null) return mFrame;
        int w = width(), h = w * 9 / 16, s = h / 8;
        int x = (w - s) * (c.mirror == 1 ? 100 - c.pan : c.pan) / 100;
        int y = (h - s) * (c.flip == 1 ? 100 - c.tilt : c.tilt) / 100;
        long key = ((long) w << 40) | ((long) x << 20) | y;
        if (mFrame == null || key != mFrameKey) {
            int[] px = new int[w * h];
            Arrays.fill(px, c.color);
            for (int j = y; j < y + s; j++) Arrays.fill(px, j * w + x, j * w + x + s, Color.WHITE);
            mFrame = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
            mFrameKey = key;
        }
        return mFrame;
    }
}
