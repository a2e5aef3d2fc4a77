/*
 * Single shared cache of lock event records, read from shared preferences under one key when the
 * class is initialised and rewritten whole after each change. mListRecord is the master list; the
 * unlock and warning lists are views rebuilt from it by Evt range (1–15 unlock, 16–31 warning) on
 * every load and every store, so edits made only to a view are lost on the next rebuild. Server
 * batches are prepended and push mLatestRecordTime forward by string comparison. On save only
 * records whose DevUid belongs to one of the current user's locks are written, so the rest
 * disappear at the next load. The constructor reads preferences through SmartLockApp.mContext as
 * soon as the class is initialised.
 */
package com.daltenix.DoorLock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zennevex.activity.SmartLockApp;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorLockRecord {
    /**
     * Preference key that holds the entire JSON document: times plus the "Data" array.
     */
    private final String DbName = "DoorLockRecord";
    private static DoorLockRecord instance = new DoorLockRecord();
    public List<Record> mListRecord = new ArrayList<Record>();
    public List<Record> mListUnLockRecord = new ArrayList<Record>();
    public List<Record> mListWarningRecord = new ArrayList<Record>();
    /**
     * Compared as plain strings; "yyyy-MM-dd HH:mm:ss" sorts in time order, e.g. "2018-03-01
     * 08:00:00" > "2018-01-01 00:00:00".
     */
    public String mLatestRecordTime = "2018-01-01 00:00:00";
    public String mLastUnLockRecordTime;
    public String mLastWarningRecordTime;

    /**
     * Keeps per-user nicknames in a separate preferences file, keyed "Uid-DlUser", so uid "A1" and
     * user "7" use key "A1-7".
     */
    public static class DoorLockRecordNickName {
        Context mContext;
        private String mDatabase = "DoorLockRecordNickName";
        private SharedPreferences sharedPreferences;
        private SharedPreferences.Editor editor;

        public DoorLockRecordNickName(Context context) {
            mContext = context;
        }

        public boolean putString(String Uid, String DlUser, String NickName) {
            sharedPreferences = mContext.getSharedPreferences(mDatabase, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putString(Uid + "-" + DlUser, NickName);
            // commit writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }

        /**
         * Gives "" when no nickname is stored for this pair.
         */
        public String getString(String Uid, String DlUser) {
            sharedPreferences = mContext.getSharedPreferences(mDatabase, Context.MODE_PRIVATE);
            String str = sharedPreferences.getString(Uid + "-" + DlUser, "");
            return str;
        }

        public String getString(String Uid, String DlUser, String defValue) {
            sharedPreferences = mContext.getSharedPreferences(mDatabase, Context.MODE_PRIVATE);
            String str = sharedPreferences.getString(Uid + "-" + DlUser, defValue);
            return str;
        }
    }

    public static class Record {
        public int Id;
        public String DevUid;
        public String DlUser;
        public int Type;
        public int Evt;
        public String Time = "2018-02-02 00:00:00";
    }

    private DoorLockRecord() {
        String JsonStr = SharedPreferencesUtil.getString(SmartLockApp.mContext, DbName);
        FromJsonStr(JsonStr);
    }

    public static DoorLockRecord getInstance() {
        return instance;
    }

    public List<Record> GetUnLockRecordList() {
        return mListUnLockRecord;
    }

    public List<Record> GetWarningRecordList() {
        return mListWarningRecord;
    }

    /**
     * Record does not override equals, so only the very object held in the list is removed.
     */
    public void DelRecord(Record record) {
        mListRecord.remove(record);
        StoreRecord();
    }

    public void DelRecord(int RecordId) {
        for (Record record : mListRecord) {
            if (record.Id == RecordId) {
                // Only the first record with this Id goes; the break also stops the for-each
                // before it can hit the changed list, which would throw
                // ConcurrentModificationException.
                mListRecord.remove(record);
                StoreRecord();
                break;
            }
        }
    }

    public String GetLastRecordTime() {
        return mLatestRecordTime;
    }

    /**
     * Rebuilds both views from the master list and then saves; records with Evt 0 or above 31 stay
     * in the master list but in neither view.
     */
    public boolean StoreRecord() {
        mListWarningRecord.clear();
        mListUnLockRecord.clear();
        for (Record record : mListRecord) {
            // E.g. Evt 5 goes to unlock, Evt 20 to warning, Evt 0 to neither.
            if (record.Evt >= 1 && record.Evt <= 15) {
                mListUnLockRecord.add(record);
            } else if (record.Evt >= 16 && record.Evt <= 31) {
                mListWarningRecord.add(record);
            }
        }
        String JsonStr = ToJsonStr();
        return SharedPreferencesUtil.putString(SmartLockApp.mContext, DbName, JsonStr);
    }

    /**
     * A missing or empty "Data" array returns true and changes nothing in memory or on disk.
     */
    public boolean StoreRecord(JSONObject MsgRsp) {
        List<Record> listRecord = new ArrayList<Record>();
        JSONArray data = MsgRsp.optJSONArray("Data");
        if (data == null) {
            return true;
        }
        if (data.length() <= 0) {
            return true;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            Record record = new Record();
            record.Id = item.optInt("Id");
            record.DevUid = item.optString("DevUid");
            // A short DevUid is only logged; the record is still kept.
            if (record.DevUid == null || record.DevUid.length() <= 1) {
                Log.d("TAG", "记录错误:" + MsgRsp.toString());
            }
            record.DlUser = item.optString("DlUser");
            record.Type = item.optInt("Type");
            record.Evt = item.optInt("Evt");
            record.Time = item.optString("Time");
            listRecord.add(record);
            // Tracks the newest Time across the batch so the next fetch can ask from that point.
            if (record.Time.compareTo(mLatestRecordTime) > 0) {
                mLatestRecordTime = record.Time;
            }
        }
        // The batch goes in front of older records, in the order the server sent it.
        mListRecord.addAll(0, listRecord);
        StoreRecord();
        return true;
    }

    /**
     * Records failing IsMyLock stay in memory but are left out of the saved text; with an empty
     * device list "Data" is written as an empty array.
     */
    public String ToJsonStr() {
        JSONObject JsonMain = new JSONObject();
        try {
            JsonMain.put("LatestRecordTime", mLatestRecordTime);
            JsonMain.put("LastUnLockRecordTime", mLastUnLockRecordTime);
            JsonMain.put("LastWarningRecordTime", mLastWarningRecordTime);
            JSONArray data = new JSONArray();
            for (Record record : mListRecord) {
                if (IsMyLock(record.DevUid) == false) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("Id", record.Id);
                item.put("DevUid", record.DevUid);
                item.put("DlUser", record.DlUser);
                item.put("Type", record.Type);
                item.put("Evt", record.Evt);
                item.put("Time", record.Time);
                data.put(item);
            }
            JsonMain.put("Data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonMain.toString();
    }

    /**
     * The lists are replaced before parsing, so an unreadable string leaves them empty while the
     * times keep their earlier values.
     */
    public void FromJsonStr(String JsonStr) {
        try {
            mListRecord = new ArrayList<>();
            mListUnLockRecord = new ArrayList<>();
            mListWarningRecord = new ArrayList<>();
            JSONObject JsonMain = new JSONObject(JsonStr);
            // optString gives "" for an absent key, which falls back to the start default.
            mLatestRecordTime = JsonMain.optString("LatestRecordTime");
            if (mLatestRecordTime == null || mLatestRecordTime.length() <= 0) {
                mLatestRecordTime = "2018-01-01 00:00:00";
            }
            mLastUnLockRecordTime = JsonMain.optString("LastUnLockRecordTime");
            if (mLastUnLockRecordTime == null || mLastUnLockRecordTime.length() <= 0) {
                mLastUnLockRecordTime = "2018-01-01 00:00:00";
            }
            mLastWarningRecordTime = JsonMain.optString("LastWarningRecordTime");
            if (mLastWarningRecordTime == null || mLastWarningRecordTime.length() <= 0) {
                mLastWarningRecordTime = "2018-01-01 00:00:00";
            }
            JSONArray data = JsonMain.optJSONArray("Data");
            // No "Data" array means the lists stay empty but the times read above are kept.
            if (data == null) {
                return;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                Record record = new Record();
                record.Id = item.optInt("Id");
                record.DevUid = item.optString("DevUid");
                record.DlUser = item.optString("DlUser");
                record.Type = item.optInt("Type");
                record.Evt = item.optInt("Evt");
                record.Time = item.optString("Time");
                mListRecord.add(record);
                // Same Evt ranges as StoreRecord, so a reload yields the same views that were
                // saved.
                if (record.Evt >= 1 && record.Evt <= 15) {
                    mListUnLockRecord.add(record);
                } else if (record.Evt >= 16 && record.Evt <= 31) {
                    mListWarningRecord.add(record);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of the signed-in user's lock list; a null uid never matches.
     */
    boolean IsMyLock(String Uid) {
        if (Uid == null) {
            return false;
        }
        UserInfo userInfo = UserInfo.getInstance();
        for (DeviceProto.DoorLockDev dev : userInfo.mDoorLockDevList) {
            if (Uid.equals(dev.getUid())) {
                return true;
            }
        }
        return false;
    }
}
