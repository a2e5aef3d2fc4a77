/*
 * Persists one lock's state as a JSON string in shared preferences, keyed by its uid. The protobuf
 * device message is stored Base64-encoded under "Dev", beside plain battery, notify, added-by,
 * account-type and camera-serial fields. LoadDevice builds a default object and fills it through
 * FromJsonStr. The StoreDevice overloads that take a uid and new data first load the stored
 * record, change part of it, then write the whole object back, so fields they do not touch keep
 * their saved values.
 */
package com.daltenix.DoorLock;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.SmartLockApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory form of one stored lock; every field is written to and read from JSON by ToJsonStr and
 * FromJsonStr.
 */
public class DoorLockDevice {
    public DeviceProto.DoorLockDev Dev;
    public int BattCap = 0;
    public int NotifyFlg;
    public String AddBy;
    public int AccountType;
    public String YsIpcSerialNo;

    public DoorLockDevice() {
        Dev = DeviceProto.DoorLockDev.newBuilder().build();
        BattCap = 0;
    }

    public static DoorLockDevice LoadDevice(String Uid) {
        DoorLockDevice Device = new DoorLockDevice();
        String JsonStr = SharedPreferencesUtil.getString(SmartLockApp.mContext, Uid);
        Device.FromJsonStr(JsonStr);
        return Device;
    }

    public static boolean StoreDevice(String Uid, DoorLockDevice Device) {
        String JsonStr = Device.ToJsonStr();
        return SharedPreferencesUtil.putString(SmartLockApp.mContext, Uid, JsonStr);
    }

    /**
     * Loads first so battery, notify flag and the other plain fields already saved under this uid
     * survive, and only the protobuf part is swapped.
     */
    public static boolean StoreDevice(String Uid, DeviceProto.DoorLockDev Dev) {
        DoorLockDevice Device = DoorLockDevice.LoadDevice(Uid);
        Device.Dev = Dev;
        return DoorLockDevice.StoreDevice(Uid, Device);
    }

    public static boolean StoreDevice(String Uid, DoorLockApi.MsgGetParamRsp MsgGetParamRsp) {
        DoorLockDevice Device = DoorLockDevice.LoadDevice(Uid);
        Device = DoorLockDevice.ParseMsgGetParamRep2Device(Device, MsgGetParamRsp);
        return DoorLockDevice.StoreDevice(Uid, Device);
    }


    /**
     * Returns the device it is given, or a fresh default one when that is null.
     */
    public static DoorLockDevice ParseMsgGetParamRep2Device(DoorLockDevice Device, DoorLockApi.MsgGetParamRsp MsgGetParamRsp) {
        if (Device == null) {
            Device = new DoorLockDevice();
        }
        return Device;
    }

    public String ToJsonStr() {
        JSONObject JsonMain = new JSONObject();
        try {
            // With no device message the result is just "{}", so a later load leaves every field
            // at its default.
            if (Dev == null) {
                return JsonMain.toString();
            }
            JsonMain.put("Dev", android.util.Base64.encodeToString(Dev.toByteArray(), android.util.Base64.NO_WRAP));
            JsonMain.put("BattCap", BattCap);
            JsonMain.put("NotifyFlg", NotifyFlg);
            // Android's JSONObject drops the key when the value is null, so a null AddBy comes
            // back as "" after a reload.
            JsonMain.put("AddBy", AddBy);
            JsonMain.put("AccountType", AccountType);
            JsonMain.put("YsIpcSerialNo", YsIpcSerialNo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonMain.toString();
    }

    /**
     * Parsing fails on an unreadable string before any field is set, and the JSONException is
     * caught, so the object keeps its current values; absent keys read as 0 or "".
     */
    public DoorLockDevice FromJsonStr(String JsonStr) {
        try {
            JSONObject JsonMain = new JSONObject(JsonStr);
            BattCap = JsonMain.optInt("BattCap");
            NotifyFlg = JsonMain.optInt("NotifyFlg");
            AddBy = JsonMain.optString("AddBy");
            AccountType = JsonMain.optInt("AccountType");
            YsIpcSerialNo = JsonMain.optString("YsIpcSerialNo");
            String DevStr = JsonMain.optString("Dev");
            // An empty "Dev" keeps the default empty message built by the constructor.
            if (DevStr == null || DevStr.length() <= 0) {
                return this;
            }
            byte[] DevBytes = android.util.Base64.decode(DevStr, android.util.Base64.NO_WRAP);
            try {
                Dev = DeviceProto.DoorLockDev.parseFrom(DevBytes);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
