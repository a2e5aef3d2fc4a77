// Part of the P2P camera SDK stand-in: the simulated cameras HiCamera sessions reach, one per uid.
// Tests and tries create them with add(uid, user, pwd) and read their state back with get(uid).
package com.velrevia.control;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimCameras {
    public static class Cam {
        public final String uid;
        public String user, pwd;
        // pan and tilt position, 0..100, moved 10 per PTZ step
        public int pan = 50, tilt = 50;
        public int mirror, flip;
        public boolean listening;
        // sessions opened with connect and not yet ended with disconnect
        public int sessions;
        final int[] presets = new int[8];
        final int color;

        Cam(String uid, String user, String pwd) {
            this.uid = uid;
            this.user = user;
            this.pwd = pwd;
            Arrays.fill(presets, -1);
            color = 0xFF000000 | (uid.hashCode() & 0x7F7F7F);
        }
    }

    private static final Map<String, Cam> sCams = new ConcurrentHashMap<>();

    public static Cam add(String uid, String user, String pwd) {
        Cam c = new Cam(uid, user, pwd);
        sCams.put(uid, c);
        return c;
    }

    public static Cam get(String uid) {
        return uid == null ? null : sCams.get(uid);
    }
}
