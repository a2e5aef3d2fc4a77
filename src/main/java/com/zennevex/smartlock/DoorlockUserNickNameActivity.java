/*
 * Shows unlock records for one door lock, passed in as a serialized DeviceProto.DoorLockDev.
 * onCreate parses the lock, finishes if that fails, wires the list and asks DoorLockApi for
 * records; the Refresh button repeats the request. Successful replies reach mHandler, which
 * rebuilds mUnLockRecordEntryList from the reply's "Data" array, keeping each entry's user and
 * time, and redraws the list.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.utils.RefreshListView;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoorlockUserNickNameActivity extends Activity {
    /**
     * Filled only by mHandler and read by the adapter; entries hold strings copied out of the
     * reply JSON.
     */
    List<UnLockRecordEntry> mUnLockRecordEntryList = new ArrayList();

    //UI
    RefreshListView mListView;
    EditText        mEtPwd;
    ListViewAdapter mListViewAdapter;

    //Params
    DeviceProto.DoorLockDev mDoorLockDev = null;

    /**
     * Serializes the whole lock message into the extra, which GetIntent parses back, so the screen
     * does not need to look the lock up.
     */
    public static Intent BuildIntent(Context context, DeviceProto.DoorLockDev doorLockDev){
        Intent intent = new Intent(context, DoorlockUserNickNameActivity.class);
        byte[] arr = doorLockDev.toByteArray();
        intent.putExtra("DoorLockByteArray", arr);
        return intent;
    }

    private void GetIntent(){
        Intent intent = getIntent();
        byte[] arr = intent.getByteArrayExtra("DoorLockByteArray");
        // A missing extra or bytes that do not parse leave mDoorLockDev null, and onCreate then
        // finishes.
        if (null != arr){
            try {
                mDoorLockDev = DeviceProto.DoorLockDev.parseFrom(arr);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorlock_user_nickname);
        GetIntent();
        ViewInit();
        // Returns before the adapter and the first request are set up, since both need the lock.
        if (mDoorLockDev == null){
            finish();
            return;
        }
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        Refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    void ViewInit(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs the same request as onCreate.
        findViewById(R.id.Refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Refresh();
            }
        });

        mListView = (RefreshListView) findViewById(R.id.ListView);
    }

    void Refresh(){
        // Requests with fixed arguments 0, 0 and 100 for this lock's UID. A nonzero err is dropped
        // here, so the list keeps its earlier contents.
        DoorLockApi.getInstance().GetRecord(mDoorLockDev.getUid(), 0, 0, 100,  new DoorLockApi.GetRecordRsp() {
            @Override
            public void OnResult(int err, JSONObject jsonObject) {
                if (err == 0){
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = err;
                    msg.obj = jsonObject;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0){
                // With no reply object the list is left as it was.
                if (msg.obj == null){
                    Log.i("TAG", "GetUnlockRecord obj=null");
                }else{
                    // Each result replaces the whole list, so an empty or missing "Data" array
                    // leaves it empty.
                    mUnLockRecordEntryList.clear();
                    JSONArray array = ((JSONObject)msg.obj).optJSONArray("Data");
                    if (null == array || 0 == array.length()){
                        mListViewAdapter.notifyDataSetChanged();
                        return false;
                    }
                    for (int i = 0; i  < array.length(); i++){
                        UnLockRecordEntry entry = new UnLockRecordEntry();
                        // optString gives an empty string when the "DlUser" or "Time" field is
                        // missing.
                        entry.DlUser = array.optJSONObject(i).optString("DlUser");
                        entry.Time   = array.optJSONObject(i).optString("Time");
                        mUnLockRecordEntryList.add(entry);
                    }
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
            return false;
        }
    });

    class ListViewAdapter extends BaseAdapter{
        LayoutInflater mInflater;
        public ListViewAdapter() {
            mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mUnLockRecordEntryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUnLockRecordEntryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnLockRecordEntry unLockRecordEntry = mUnLockRecordEntryList.get(position);
            if (null == convertView){
                convertView = mInflater.inflate(R.layout.lvi_doorlock_record, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.TvUser);
            // The user number is shown as received, with no padding or nickname, and every row
            // gets the same unlock label.
            textView.setText("用户: " + unLockRecordEntry.DlUser);
            ((TextView) (convertView.findViewById(R.id.TvAction))).setText("开锁");
            ((TextView) (convertView.findViewById(R.id.TvTime))).setText(unLockRecordEntry.Time);
            convertView.setTag(unLockRecordEntry);
            return convertView;
        }
    }

    /**
     * Holds the user and time read from one element of the reply's "Data" array.
     */
    class UnLockRecordEntry{
        String DlUser;
        String Time;
        String Action;
    }
}
