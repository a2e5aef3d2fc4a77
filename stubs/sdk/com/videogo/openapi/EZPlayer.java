// Stand-in for the cloud camera SDK's player (com.videogo.openapi.EZPlayer): plays the simulated
// camera of its serial on the main looper, 5 frames a second, into the SurfaceHolder once its surface
// exists. Frames are plain pictures: the camera's colour with a white mark, top left or, flipped,
// bottom right. Recordings are motion JPEG.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Unlike the real SDK player, which decodes the camera's video over the network, this one reads
 * the simulated camera directly: play succeeds only with a login token, the camera in the account
 * and online, and a matching verify code.
 */
public class EZPlayer {
    public static final int MSG_REALPLAY_PLAY_SUCCESS = 102, MSG_REALPLAY_PLAY_FAIL = 103;
    private static final int W = 1280, H = 720, FRAME_MS = 200;

    private final String mSerial;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile Handler mHandler;
    private volatile SurfaceHolder mHolder;
    private volatile String mVerifyCode;
    private boolean mPlaying;
    private Bitmap mFrame;
    private boolean mFrameFlipped;
    private OutputStream mRec;

    EZPlayer(String serial) {
        mSerial = serial;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        mHolder = holder;
    }

    public void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public boolean startRealPlay() {
        mMain.post(() -> {
            if (mPlaying) return;
            EZOpenSDK.SimDevice d = EZOpenSDK.getSimDevice(mSerial);
            boolean ok = EZOpenSDK.getInstance().getEZAccessToken() != null && d != null && d.inAccount
                    && d.online && d.verifyCode.equals(mVerifyCode);
            Handler h = mHandler;
            if (h != null) h.sendEmptyMessage(ok ? MSG_REALPLAY_PLAY_SUCCESS : MSG_REALPLAY_PLAY_FAIL);
            if (ok) {
                mPlaying = true;
                mMain.post(mTick);
            }
        });
        return true;
    }

    public boolean stopRealPlay() {
        mMain.post(() -> {
            mPlaying = false;
            mMain.removeCallbacks(mTick);
        });
        return true;
    }

    public void release() {
        stopRealPlay();
        mHandler = null;
    }

    // the current frame while playing
    public Bitmap capturePicture() {
        return mPlaying ? mFrame : null;
    }

    public boolean startLocalRecordWithFile(String path) {
        try {
            mRec = new BufferedOutputStream(new FileOutputStream(path));
            if (mFrame != null) mFrame.compress(Bitmap.CompressFormat.JPEG, 80, mRec);
            return true;
        } catch (IOException e) {
            Log.e("EZPlayer", "record " + e);
            mRec = null;
            return false;
        }
    }

    public boolean stopLocalRecord() {
        if (mRec == null) return false;
        try {
            mRec.close();
            return true;
        } catch (IOException e) {
            Log.e("EZPlayer", "record " + e);
            return false;
        } finally {
            mRec = null;
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) return;
            EZOpenSDK.SimDevice d = EZOpenSDK.getSimDevice(mSerial);
            if (mFrame == null || mFrameFlipped != d.flipped) {
                mFrameFlipped = d.flipped;
                int[] px = new int[W * H];
                Arrays.fill(px, d.color);
                int s = H / 8, x = mFrameFlipped ? W - 2 * s : s, y = mFrameFlipped ? H - 2 * s : s;
                for (int j = y; j < y + s; j++) Arrays.fill(px, j * W + x, j * W + x + s, Color.WHITE);
                mFrame = Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
            }
            SurfaceHolder holder = mHolder;
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                Canvas c = holder.lockCanvas();
                if (c != null) {
                    c.drawBitmap(mFrame, null, holder.getSurfaceFrame(), null);
                    holder.unlockCanvasAndPost(c);
                }
            }
            if (mRec != null) mFrame.compress(Bitmap.CompressFormat.JPEG, 80, mRec);
            mMain.postDelayed(this, FRAME_MS);
        }
    };
}
