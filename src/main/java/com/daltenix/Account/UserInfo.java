/*
 * Keeps one process-wide user profile with its device lists, and saves it in shared preferences as
 * a JSON string keyed by the user name. LoadUser replaces the singleton with a fresh object filled
 * by FromJsonStr from the stored string. The StoreUser overloads copy server results onto the
 * singleton and write it back through ToJsonStr. Each device is held as a protobuf message and
 * saved as a Base64 NO_WRAP string in a per-type JSON array. Init must run on the singleton before
 * any load or store, because those calls read the Context it sets.
 */
package com.daltenix.Account;

import android.content.Context;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.ipcamera.IpCameraDevice;
import com.daltenix.DeviceProto.DEV_TYPE;
import com.daltenix.DeviceProto.DoorLockDev;
import com.daltenix.DeviceProto.GwDlDev;
import com.daltenix.DeviceProto.IFishTankDev;
import com.daltenix.DeviceProto.IpCameraDev;
import com.daltenix.DeviceProto.VirtualDev;
import com.daltenix.DoorLock.DoorLockDevice;
import com.daltenix.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public String mUser;
    public String  mPwd;
    public String  mTel;
    public String  mNickName;
    public String  mHeadPic;
    /**
     * These lists are public and are replaced wholesale by StoreUser(List) and FromJsonStr, so a
     * caller holding an old list reference will not see later updates.
     */
    public List<VirtualDev> mVirtualDevList		    	= new ArrayList<VirtualDev>();
    public List<IFishTankDev> mIFishTankDevList	   		= new ArrayList<IFishTankDev>();
    public List<IpCameraDev> mIpCameraDevList  			= new ArrayList<IpCameraDev>();
    public List<DoorLockDev> mDoorLockDevList  			= new ArrayList<DoorLockDev>();
    public List<GwDlDev> mGwDlDevList  					= new ArrayList<GwDlDev>();
    /**
     * Used for every shared-preferences read and write, and carried over to each new instance by
     * LoadUser.
     */
    Context mContext;

    /**
     * Created eagerly, but LoadUser swaps it for a new object, so callers should fetch getInstance
     * again rather than keep an old reference.
     */
    private static UserInfo instance = new UserInfo();
    private UserInfo() { }
    public static UserInfo getInstance() {return instance;}

    public void Init(Context context)
    {
        mContext = context;
    }
    /**
     * Builds a new object so that fields from a previously loaded user cannot leak into this one.
     * The Context is copied over because the new object has none. If nothing is stored under the
     * key, FromJsonStr leaves the profile fields null and the lists empty.
     */
    public UserInfo LoadUser(String user)
    {
        UserInfo info = new UserInfo();
        info.mContext = instance.mContext;
        // The swap happens before parsing, so getInstance already returns the new object while it
        // is being filled.
        instance = info;
        instance.FromJsonStr(SharedPreferencesUtil.getString(mContext, user));
        return instance;
    }
    /**
     * Writes the singleton under its own mUser key, using the receiver's Context.
     */
    public boolean StoreUser(){
        String data = instance.ToJsonStr();
        return SharedPreferencesUtil.putString(mContext, instance.mUser, data);
    }

    /**
     * Writes any given object under an explicit key and leaves the singleton untouched.
     */
    public boolean StoreUser(String user, UserInfo user_info){
        String data = user_info.ToJsonStr();
        return SharedPreferencesUtil.putString(mContext, user, data);
    }

    /**
     * Only the name, nickname and phone are copied from the server record, so the password, head
     * picture and device lists keep their previous values before the save.
     */
    public boolean StoreUser(UserApi.User user){
        instance.mUser = user.User;
        instance.mNickName  = user.NickName;
        instance.mTel  = user.Tel;
        return StoreUser();
    }
    /**
     * Rebuilds all five lists from scratch, so devices missing from dev_list drop out. No case
     * adds to the fish tank list, so it is always empty after this call.
     */
    public boolean StoreUser(List<UserApi.DevItem> dev_list){
        instance.mVirtualDevList = new ArrayList<VirtualDev>();
        instance.mIFishTankDevList = new ArrayList<IFishTankDev>();
        instance.mIpCameraDevList = new ArrayList<IpCameraDev>();
        instance.mDoorLockDevList = new ArrayList<DoorLockDev>();
        instance.mGwDlDevList = new ArrayList<GwDlDev>();
        for(UserApi.DevItem dev_item : dev_list) {
            // Item types other than the four cases are skipped without any message.
            switch(dev_item.Type)
            {
                case DEV_TYPE.VIRTUAL_VALUE: // virtual device
                    try {
                        VirtualDev virtualDev = VirtualDev.parseFrom(dev_item.Data);
                        // A virtual device is parsed, but it is kept only when its sub type equals
                        // 2. Others are discarded.
                        if(2 == virtualDev.getSubType())
                        {
                            instance.mVirtualDevList.add(virtualDev);
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A malformed item is logged and skipped, and the loop goes on with the
                        // remaining items.
                        e.printStackTrace();
                    }
                    break;
                case DEV_TYPE.IPCAMERA_VALUE: // ip camera
                    try {
                        IpCameraDev ipCameraDev = IpCameraDev.parseFrom(dev_item.Data);
                        instance.mIpCameraDevList.add(ipCameraDev);
                        // Besides the list, each camera is saved on its own through
                        // IpCameraDevice, keyed by its uid.
                        IpCameraDevice.StoreDevice(this.mContext, ipCameraDev.getUid(), ipCameraDev);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    break;
                case DEV_TYPE.DOORLOCK_VALUE: // door lock
                    try {
                        DoorLockDev doorLockDev = DoorLockDev.parseFrom(dev_item.Data);
                        instance.mDoorLockDevList.add(doorLockDev);
                        // Wraps the protobuf together with per-account fields that come from the
                        // server item rather than the message. ExtData is stored as YsIpcSerialNo.
                        DoorLockDevice dev = new DoorLockDevice();
                        dev.Dev = doorLockDev;
                        dev.BattCap = dev_item.BattCap;
                        dev.NotifyFlg = dev_item.NotifyFlg;
                        dev.AddBy = dev_item.AddBy;
                        dev.AccountType = dev_item.AccountType;
                        dev.YsIpcSerialNo = dev_item.ExtData;
                        DoorLockDevice.StoreDevice(doorLockDev.getUid(), dev);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    break;
                case DEV_TYPE.GW_DL_VALUE: // door lock gateway
                    try {
                        // Gateways are kept only in the list and get no separate per-device store.
                        GwDlDev gwDlDev = GwDlDev.parseFrom(dev_item.Data);
                        instance.mGwDlDevList.add(gwDlDev);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // Persists the rebuilt lists together with the current profile fields.
        return StoreUser();
    }

    /**
     * Each device is turned into protobuf bytes and then Base64 with NO_WRAP, so no line breaks
     * end up inside the JSON string. Null or empty lists are left out entirely. For example, a
     * user with one door lock gets the five profile keys plus a DoorLockDevList array holding one
     * string.
     */
    public String ToJsonStr(){
        JSONObject joUser = new JSONObject();
        String result;
        try {
            // Android's JSONObject.put removes the key when the value is null, so a null field is
            // simply absent. FromJsonStr then reads it back as an empty string.
            joUser.put("User", mUser);
            joUser.put("Pwd", mPwd);
            joUser.put("Tel", mTel);
            joUser.put("NickName", mNickName);
            joUser.put("HeadPic", mHeadPic);
            if(mVirtualDevList != null && mVirtualDevList.size() != 0) {
                JSONArray jaVirtualDevList = new JSONArray();
                for (VirtualDev tmpDev : mVirtualDevList) {
                    jaVirtualDevList.put(android.util.Base64.encodeToString(tmpDev.toByteArray(), android.util.Base64.NO_WRAP));
                }
                joUser.put("VirtualDevList", jaVirtualDevList);
            }
            if(mIFishTankDevList != null && mIFishTankDevList.size() != 0) {
                JSONArray jaIFishTankDevList = new JSONArray();
                for (IFishTankDev tmpDev : mIFishTankDevList) {
                    jaIFishTankDevList.put(android.util.Base64.encodeToString(tmpDev.toByteArray(), android.util.Base64.NO_WRAP));
                }
                joUser.put("IFishTankDevList", jaIFishTankDevList);
            }
            if(mIpCameraDevList != null && mIpCameraDevList.size() != 0) {
                JSONArray jaIpCameraDevList = new JSONArray();
                for (IpCameraDev tmpDev : mIpCameraDevList) {
                    jaIpCameraDevList.put(android.util.Base64.encodeToString(tmpDev.toByteArray(), android.util.Base64.NO_WRAP));
                }
                joUser.put("IpCameraDevList", jaIpCameraDevList);
            }
            if(mDoorLockDevList != null && mDoorLockDevList.size() != 0) {
                JSONArray jaDoorLockDevList = new JSONArray();
                for (DoorLockDev tmpDev : mDoorLockDevList) {
                    jaDoorLockDevList.put(android.util.Base64.encodeToString(tmpDev.toByteArray(), android.util.Base64.NO_WRAP));
                }
                joUser.put("DoorLockDevList", jaDoorLockDevList);
            }
            if(mGwDlDevList != null && mGwDlDevList.size() != 0) {
                JSONArray jaGwDlDevList = new JSONArray();
                for (GwDlDev tmpDev : mGwDlDevList) {
                    jaGwDlDevList.put(android.util.Base64.encodeToString(tmpDev.toByteArray(), android.util.Base64.NO_WRAP));
                }
                joUser.put("GwDlDevList", jaGwDlDevList);
            }
        } catch (JSONException e) {
            // On a JSON error the partly built object is still serialized and returned.
            e.printStackTrace();
        }
        result = joUser.toString();
        return result;
    }
    /**
     * Null or empty input returns this unchanged. Otherwise the fields are overwritten in place,
     * and optString yields an empty string for any missing key.
     */
    public  UserInfo FromJsonStr(String jsonUser){
        if(jsonUser != null && jsonUser.length() > 0) {
            try {
                JSONObject joUser = new JSONObject(jsonUser);
                this.mUser = joUser.optString("User");
                this.mPwd = joUser.optString("Pwd");
                this.mTel = joUser.optString("Tel");
                this.mNickName = joUser.optString("NickName");
                this.mHeadPic = joUser.optString("HeadPic");

                JSONArray jaVirtualDevList = joUser.optJSONArray("VirtualDevList");
                // A list is replaced only when its array is present and non-empty. A missing or
                // empty array keeps whatever list the object already had.
                if (jaVirtualDevList != null && jaVirtualDevList.length() > 0) {
                    this.mVirtualDevList = new ArrayList<VirtualDev>();
                    for (int i = 0; i < jaVirtualDevList.length(); i++) {
                        String stringJsVirtualDev = jaVirtualDevList.optString(i);
                        // The local shares its type's name, so VirtualDev.parseFrom on the next
                        // lines goes through the null variable. That still works because parseFrom
                        // is static. The same pattern repeats for the other four types.
                        VirtualDev VirtualDev = null;
                        try {
                            VirtualDev  = VirtualDev.parseFrom(Base64.decode(stringJsVirtualDev, Base64.NO_WRAP));
                            this.mVirtualDevList.add(VirtualDev);
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                        }
                    }
                }

                JSONArray RetIFishTankDevList = joUser.optJSONArray("IFishTankDevList");
                if (RetIFishTankDevList != null && RetIFishTankDevList.length() > 0) {
                    this.mIFishTankDevList = new ArrayList<IFishTankDev>();
                    for (int i = 0; i < RetIFishTankDevList.length(); i++) {
                        String stringJsIFishTankDev = RetIFishTankDevList.optString(i);
                        IFishTankDev IFishTankDev = null;
                        try {
                            IFishTankDev  = IFishTankDev.parseFrom(Base64.decode(stringJsIFishTankDev, Base64.NO_WRAP));
                            this.mIFishTankDevList.add(IFishTankDev );
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                        }
                    }
                }

                JSONArray jaIpCameraDevList = joUser.optJSONArray("IpCameraDevList");
                if (jaIpCameraDevList != null && jaIpCameraDevList.length() > 0) {
                    this.mIpCameraDevList = new ArrayList<IpCameraDev>();
                    for (int i = 0; i < jaIpCameraDevList.length(); i++) {
                        String stringIpCameraDev = jaIpCameraDevList.optString(i);
                        IpCameraDev IpCameraDev = null;
                        try {
                            IpCameraDev  = IpCameraDev.parseFrom(Base64.decode(stringIpCameraDev, Base64.NO_WRAP));
                            this.mIpCameraDevList.add(IpCameraDev);
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                        }
                    }
                }

                JSONArray jaDoorLockDevList = joUser.optJSONArray("DoorLockDevList");
                if (jaDoorLockDevList != null && jaDoorLockDevList.length() > 0) {
                    this.mDoorLockDevList = new ArrayList<DoorLockDev>();
                    for (int i = 0; i < jaDoorLockDevList.length(); i++) {
                        String stringDoorLockDev = jaDoorLockDevList.optString(i);
                        DoorLockDev DoorLockDev = null;
                        try {
                            DoorLockDev = DoorLockDev.parseFrom(Base64.decode(stringDoorLockDev, Base64.NO_WRAP));
                            this.mDoorLockDevList.add(DoorLockDev);
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                        }
                    }
                }

                JSONArray jaGwDlDevList = joUser.optJSONArray("GwDlDevList");
                if (jaGwDlDevList != null && jaGwDlDevList.length() > 0) {
                    this.mGwDlDevList = new ArrayList<GwDlDev>();
                    for (int i = 0; i < jaGwDlDevList.length(); i++) {
                        String stringGwDlDev = jaGwDlDevList.optString(i);
                        GwDlDev GwDlDev = null;
                        try {
                            GwDlDev = GwDlDev.parseFrom(Base64.decode(stringGwDlDev, Base64.NO_WRAP));
                            this.mGwDlDevList.add(GwDlDev);
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (JSONException e) {
                // A malformed JSON string keeps any fields already assigned before the error.
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Returns the first door lock whose uid equals the argument, found by a linear search, or null
     * if there is none. A null uid matches nothing, because equals is called on the device's uid.
     */
    public DoorLockDev GetDoorLockDev(String uid)
    {
        for(DoorLockDev dev : mDoorLockDevList) {
            if(dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }
    /**
     * Same first-match linear search over the gateways, returning null when no uid matches.
     */
    public GwDlDev GetGwDlDev(String uid)
    {
        for(GwDlDev dev : mGwDlDevList) {
            if(dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }
    /**
     * Same first-match linear search over the cameras, returning null when no uid matches.
     */
    public IpCameraDev GetIpCameraDev(String uid)
    {
        for(IpCameraDev dev : mIpCameraDevList) {
            if(dev.getUid().equals(uid)) {
                return dev;
            }
        }
        return null;
    }
}
