// Stand-in for the P2P camera SDK sample's camera bean (com.thecamhi.bean.MyCamera): a HiCamera
// session that remembers its video quality per uid (0 HD, 1 smooth) for the life of the process.
package com.thecamhi.bean;

import android.content.Context;
import android.graphics.Bitmap;

import com.velrevia.control.HiCamera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyCamera extends HiCamera {
    private static final Map<String, Integer> sQuality = new ConcurrentHashMap<>();

    public Bitmap snapshot;
    private int mVideoQuality;

    public MyCamera(String nickName, String uid, String username, String password) {
        super(uid, username, password);
        Integer q = uid == null ? null : sQuality.get(uid);
        mVideoQuality = q == null ? 1 : q;
    }

    public int getVideoQuality() {
        return mVideoQuality;
    }

    public void setVideoQuality(int quality) {
        mVideoQuality = quality;
    }

    public void updateInDatabase(Context context) {
        sQuality.put(getUid(), mVideoQuality);
    }
}
