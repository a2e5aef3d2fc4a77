/*
 * Shows the warning records of one door lock. A caller builds the Intent with BuildIntent, which
 * packs the lock's protobuf bytes. onCreate parses those bytes back and finishes at once if they
 * are missing or do not parse; otherwise it asks DoorLockApi for the lock's records. A successful
 * reply reaches mHandler as message 0, which rebuilds mWarningRecordEntryList from the reply's
 * Data array and notifies ListViewAdapter, whose rows read that same list. The Refresh button
 * repeats the request and replaces the list.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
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

public class DoorlockWarningRecordActivity extends Activity {

    AlertDialog  mDlg;
    EditText             mEtPwd;

    /**
     * Backing list for ListViewAdapter; it is changed only inside mHandler's handleMessage and
     * read by the adapter.
     */
    List<WarningRecordEntry> mWarningRecordEntryList=new ArrayList<>();

    @SuppressWarnings("deprecation")
    RefreshListView          mListView;


    ListViewAdapter mListViewAdapter;

    /**
     * The extra key must match the one GetIntent reads; the device travels as its serialized
     * protobuf bytes rather than as the object.
     */
    static public Intent BuildIntent(Context a,DeviceProto.DoorLockDev mDev)
    {
        Intent mIntent= new Intent(a,DoorlockWarningRecordActivity.class);
        mIntent.putExtra("DoorLockByteArray",mDev.toByteArray());
        return mIntent;
    }

    /**
     * Leaves mDoorLockDev null when the extra is missing or does not parse (the exception is only
     * printed), and onCreate then finishes the activity.
     */
    private void GetIntent() {
        Intent mIntent=getIntent();
        byte[] mDoorLockByteArray = mIntent.getByteArrayExtra("DoorLockByteArray"); //获取下发Dev信息的字节数组Dev
        if(mDoorLockByteArray!=null) {
            try {
                mDoorLockDev = DeviceProto.DoorLockDev.parseFrom(mDoorLockByteArray);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        } else{
            mDoorLockDev=null;
        }
    }

    /**
     * Declared after GetIntent but initialised at construction, so it is null before onCreate
     * runs.
     */
    DeviceProto.DoorLockDev  mDoorLockDev=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorlock_warning_record);

        // Must run before the null check below, and ViewInit must run before the adapter is
        // attached to mListView.
        GetIntent();



        ViewInit();

        // Finishing here, before the adapter exists and before Refresh, keeps Refresh from calling
        // getUid on a null device.
        if(mDoorLockDev==null)
        {
            finish();
            return;
        }

        mListViewAdapter=new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row views carry their WarningRecordEntry as the tag set in getView.
                WarningRecordEntry entry = (WarningRecordEntry)view.getTag();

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
        findViewById(R.id.Refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Refresh();
            }
        });
        mListView=(RefreshListView)findViewById(R.id.ListView);
    }


    /**
     * Results other than 0 are dropped, so a failed request leaves the current list as it is and
     * shows no message. The reply reaches the list only through mHandler, never directly from the
     * callback.
     */
    void Refresh()
    {
        DoorLockApi.getInstance().GetRecord(mDoorLockDev.getUid(), 1, 0,100,new DoorLockApi.GetRecordRsp() {

            @Override
            public void OnResult(int result, JSONObject rspJson) {
                if(result==0)
                {
                    Message msg= new Message();
                    msg.what=0;
                    msg.arg1=result;
                    msg.obj=rspJson;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * Built without an explicit Looper, the Handler binds to the thread that constructs the
     * activity, so handleMessage and the adapter updates it makes run on that thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0:
                    if(msg.obj==null)
                    {
                        Log.i("TAG","GetUnlockRecord obj=null");
                        break;
                    }
                    // Cleared before parsing, so each refresh replaces the list instead of
                    // appending to it; an empty or missing Data leaves it empty.
                    mWarningRecordEntryList.clear();
                    JSONObject rspJson=(JSONObject)msg.obj;
                    JSONArray mArray=rspJson.optJSONArray("Data");
                    if(mArray==null||mArray.length()==0)
                    {
                        mListViewAdapter.notifyDataSetChanged();
                        return false;
                    }
                    for(int i=0;i<mArray.length();i++)
                    {
                        WarningRecordEntry entry =new WarningRecordEntry();
                        entry.DlUser=mArray.optJSONObject(i).optString("DlUser");
                        // Evt arrives as a string and must hold a decimal integer; Integer.valueOf
                        // throws on anything else, including a missing key.
                        int EvtVal=Integer.valueOf(mArray.optJSONObject(i).optString("Evt"));
                        entry.Action=" ";
                        // Example: Evt "18" becomes 18 and gets the third label; "20", or any
                        // value outside 16 to 19, takes the default label.
                        switch(EvtVal)
                        {
                            case 16://低电报警
                                entry.Action ="低电报警";
                                break;
                            case 17://连续开锁失败
                                entry.Action ="连续开锁失败";
                                break;
                            case 18://撬锁报警
                                entry.Action ="撬锁报警";
                                break;
                            case 19://布防报警
                                entry.Action ="布防报警";
                                break;
                            default:
                                entry.Action ="未知报警";
                                break;

                        }

                        // Time is kept as the raw string from the reply and shown unformatted.
                        entry.Time=mArray.optJSONObject(i).optString("Time");
                        mWarningRecordEntryList.add(entry);
                    }

                    mListViewAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    break;
            }
            return false;
        }
    });


    class ListViewAdapter extends BaseAdapter{

        LayoutInflater mInflater;

        public ListViewAdapter() {
            this.mInflater= (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mWarningRecordEntryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWarningRecordEntryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WarningRecordEntry entry = mWarningRecordEntryList.get(position);

            // A recycled row is reused as is; every text view is overwritten below, so no earlier
            // entry's text remains.
            if( convertView == null){
                convertView = mInflater.inflate(R.layout.lvi_doorlock_warning_record, null);
            }

            TextView textView = (TextView)convertView.findViewById(R.id.TvUser);
            // A non-empty Name shows as Name(DlUser); otherwise the row shows the user-number
            // prefix followed by DlUser.
            if(entry.Name != null && entry.Name.length() > 0){
                textView.setText(entry.Name +"("+entry.DlUser+ ")");
            }
            else{
                textView.setText("用户编号: "+entry.DlUser);
            }

            textView = (TextView)convertView.findViewById(R.id.TvAction);
            textView.setText(entry.Action);

            textView = (TextView)convertView.findViewById(R.id.TvTime);
            textView.setText(entry.Time);

            // The tag lets the item click listener in onCreate recover the entry from the clicked
            // view.
            convertView.setTag(entry);

            return convertView;
        }
    }

    /**
     * One display row built from a reply element: DlUser and Time come straight from the JSON, and
     * Action is the label chosen from Evt.
     */
    class WarningRecordEntry{
        String  DlUser;
        String  Action;
        String  Name;
        String  Time;
    }
}
