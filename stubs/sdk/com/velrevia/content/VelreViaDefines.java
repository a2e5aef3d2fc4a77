// Stand-in for the P2P camera SDK's structure definitions (com.velrevia.content.VelreViaDefines):
// IO-command payloads as little-endian int32 fields and zero-padded 64-byte strings.
package com.velrevia.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class VelreViaDefines {

    static ByteBuffer buf(int len) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(b, 64);
    }

    static String str(ByteBuffer b) {
        byte[] s = new byte[64];
        b.get(s);
        int n = 0;
        while (n < 64 && s[n] != 0) n++;
        return new String(s, 0, n, StandardCharsets.UTF_8);
    }

    public static class HI_P2P_S_PTZ_CTRL {
        public static byte[] parseContent(int channel, int ctrl, int mode, short speed, short time) {
            return buf(16).putInt(channel).putInt(ctrl).putInt(mode).putShort(speed).putShort(time).array();
        }
    }

    public static class HI_P2P_S_PTZ_PRESET {
        public static byte[] parseContent(int channel, int action, int number) {
            return buf(12).putInt(channel).putInt(action).putInt(number).array();
        }
    }

    public static class HI_P2P_S_DISPLAY {
        public int u32Channel;
        public int u32Mirror;
        public int u32Flip;

        public HI_P2P_S_DISPLAY(byte[] data) {
            ByteBuffer b = wrap(data);
            u32Channel = b.getInt();
            u32Mirror = b.getInt();
            u32Flip = b.getInt();
        }

        public byte[] parseContent() {
            return buf(12).putInt(u32Channel).putInt(u32Mirror).putInt(u32Flip).array();
        }
    }

    public static class HI_P2P_S_MD_AREA {
        public int u32Area, u32Enable, u32X, u32Y, u32Width, u32Height, u32Sensi;

        public HI_P2P_S_MD_AREA(int area, int enable, int x, int y, int width, int height, int sensi) {
            u32Area = area;
            u32Enable = enable;
            u32X = x;
            u32Y = y;
            u32Width = width;
            u32Height = height;
            u32Sensi = sensi;
        }
    }

    public static class HI_P2P_S_MD_PARAM {
        public int u32Channel;
        public HI_P2P_S_MD_AREA struArea;

        public HI_P2P_S_MD_PARAM(int channel, HI_P2P_S_MD_AREA area) {
            u32Channel = channel;
            struArea = area;
        }

        public HI_P2P_S_MD_PARAM(byte[] data) {
            ByteBuffer b = wrap(data);
            u32Channel = b.getInt();
            struArea = new HI_P2P_S_MD_AREA(b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt());
        }

        public byte[] parseContent() {
            HI_P2P_S_MD_AREA a = struArea;
            return buf(32).putInt(u32Channel).putInt(a.u32Area).putInt(a.u32Enable).putInt(a.u32X).putInt(a.u32Y)
                    .putInt(a.u32Width).putInt(a.u32Height).putInt(a.u32Sensi).array();
        }
    }

    public static class HI_P2P_S_AUTH {
        public String strUsername, strPassword;

        HI_P2P_S_AUTH(ByteBuffer b) {
            b.getInt(); // type
            strUsername = str(b);
            strPassword = str(b);
        }

        public static byte[] parseContent(int type, String user, String pwd) {
            return buf(132).putInt(type).put(str(user)).put(str(pwd)).array();
        }
    }

    public static class HI_P2P_SET_AUTH {
        public HI_P2P_S_AUTH struNew, struOld;

        public HI_P2P_SET_AUTH(byte[] data) {
            ByteBuffer b = wrap(data);
            struNew = new HI_P2P_S_AUTH(b);
            struOld = new HI_P2P_S_AUTH(b);
        }

        public static byte[] parseContent(byte[] newAuth, byte[] oldAuth) {
            return buf(newAuth.length + oldAuth.length).put(newAuth).put(oldAuth).array();
        }
    }

    public static class HI_P2P_S_VIDEO_PARAM {
        public int u32Channel, u32Stream, u32Cbr, u32FrameRate, u32BitRate, u32MinIFrame, u32MaxIFrame;

        public HI_P2P_S_VIDEO_PARAM(int channel, int stream, int cbr, int frameRate, int bitRate, int minIFrame, int maxIFrame) {
            u32Channel = channel;
            u32Stream = stream;
            u32Cbr = cbr;
            u32FrameRate = frameRate;
            u32BitRate = bitRate;
            u32MinIFrame = minIFrame;
            u32MaxIFrame = maxIFrame;
        }
    }
}
