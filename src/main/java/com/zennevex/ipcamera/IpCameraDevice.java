package com.zennevex.ipcamera;

import android.content.Context;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import java.util.List;

/**
 * Per-camera record kept in shared preferences under "IpCamera_" + uid, Dev as Base64 protobuf.
 */
public class IpCameraDevice {
    private static final String KEY = "IpCamera_";

    public DeviceProto.IpCameraDev Dev = DeviceProto.IpCameraDev.getDefaultInstance();

    /**
     * Never null. Without a stored record the account's copy of the camera is used.
     */
    public static IpCameraDevice LoadDevice(Context context, String uid) {
        IpCameraDevice device = new IpCameraDevice();
        String str = SharedPreferencesUtil.getString(context, KEY + uid);
        try {
            if (str.length() > 0) {
                device.Dev = DeviceProto.IpCameraDev.parseFrom(Base64.decode(str, Base64.NO_WRAP));
            } else if (UserInfo.getInstance().GetIpCameraDev(uid) != null) {
                device.Dev = UserInfo.getInstance().GetIpCameraDev(uid);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Also replaces the account's in-memory copy, so the device grid starts the camera with this
     * data (e.g. a changed password).
     */
    public static boolean StoreDevice(Context context, String uid, DeviceProto.IpCameraDev dev) {
        List<DeviceProto.IpCameraDev> list = UserInfo.getInstance().mIpCameraDevList;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUid().equals(uid)) {
                list.set(i, dev);
            }
        }
        return SharedPreferencesUtil.putString(context, KEY + uid, Base64.encodeToString(dev.toByteArray(), Base64.NO_WRAP));
    }
}
