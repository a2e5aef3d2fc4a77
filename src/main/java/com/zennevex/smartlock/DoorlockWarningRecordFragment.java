/*
 * Lists lock warning records kept by the DoorLockRecord singleton rather than fetched for each
 * view. Each onResume re-reads the singleton's mListWarningRecord into the adapter and toggles the
 * no-data tip. Pulling the list down asks DoorLockApi for the records of all the user's locks, and
 * mHandler stores the reply in DoorLockRecord before re-reading it. A long press asks for
 * confirmation, deletes the pressed record from DoorLockRecord and saves the store. The fragment
 * expects to be created through NewInstance and hosted by DoorlockAllRecordActivity.
 */
package com.zennevex.smartlock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.DoorLock.DoorLockDevice;
import com.daltenix.DoorLock.DoorLockRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DoorlockWarningRecordFragment extends Fragment {

    public View                mRootView;
    public DoorlockAllRecordActivity mParentActivity;


    RefreshListView mListView;
    public ListViewAdapter mListViewAdapter;

    TextView mTvTipsNoData;

    /**
     * Points at whatever list the singleton held when last read; the adapter reads its size and
     * items from this field.
     */
    List<DoorLockRecord.Record>  mListWarningRecord=new ArrayList<>();
    List<String>                 mUidList;

    AlertDialog  mDlg;
    EditText     mEtPwd;

    LoadingDialog mLoadingDialog;

    /**
     * The UID list goes into the arguments Bundle, where GetArgument reads it back under the same
     * key.
     */
    public static DoorlockWarningRecordFragment NewInstance(ArrayList<String>  UidList)
    {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("UidList", UidList);
        DoorlockWarningRecordFragment doorlockWarningRecordFragment = new DoorlockWarningRecordFragment();
        doorlockWarningRecordFragment.setArguments(bundle);
        return doorlockWarningRecordFragment;
    }

    /**
     * getArguments is non-null only when arguments were set, as NewInstance does.
     */
    private void GetArgument() {

        mUidList=getArguments().getStringArrayList("UidList");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_doorlock_unlock_record, null);
        // The cast throws ClassCastException unless the host activity is a
        // DoorlockAllRecordActivity.
        mParentActivity=(DoorlockAllRecordActivity)getActivity();


        GetArgument();

        ViewInit();

        // Returning here skips creating the adapter and all of the list listeners.
        if(mUidList==null)
        {
            Log.d("TAG","错误，传入参数为NULL");
            return mRootView;
        }

        // Taken before the adapter is built, so its first getCount sees the stored records.
        mListWarningRecord = DoorLockRecord.getInstance().mListWarningRecord;

        mListViewAdapter=new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tag set in getView identifies the record; position plays no part in the
                // lookup.
                final DoorLockRecord.Record record = (DoorLockRecord.Record)view.getTag();
                new AlertDialog.Builder(mParentActivity).setTitle("提示").setMessage("您确定要删除此记录吗?")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes first, then persists the whole store with StoreRecord,
                                // then lets the adapter re-read its count from mListWarningRecord.
                                DoorLockRecord.getInstance().DelRecord(record);
                                DoorLockRecord.getInstance().StoreRecord();
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("否", null).show();
                return true;
            }
        });

        mListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override

            public void onRefresh() {

                RequestRecord();

            }

        });

        mLoadingDialog=new LoadingDialog(mParentActivity,"正在获取数据，请稍候...");

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, so records stored while it was hidden appear
        // without a network request.
        RefreshRecord();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    void ViewInit(){

        mTvTipsNoData=(TextView)mRootView.findViewById(R.id.TvTipsNoData);
        mListView=(RefreshListView)mRootView.findViewById(R.id.ListView);
    }


    /**
     * Reassigns the field before notifying, so the adapter follows the singleton even if the
     * singleton has replaced its list object. Example: with 3 stored records the tip is hidden;
     * with 0 it is shown.
     */
    void RefreshRecord()
    {
        mListWarningRecord = DoorLockRecord.getInstance().mListWarningRecord;
        mListViewAdapter.notifyDataSetChanged();
        if(mListWarningRecord.size()>0)
        {
            mTvTipsNoData.setVisibility(View.GONE);
        } else {
            mTvTipsNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests records for every lock in the user's device list, not only mUidList. It sends
     * nothing when the user has no locks, and then ends the refresh at once.
     */
    void RequestRecord()
    {
        // The device list is read on each call, so locks added after the fragment was created are
        // included.
        List<DeviceProto.DoorLockDev> mDoorLockDevList = UserInfo.getInstance().mDoorLockDevList;

        if(!(mDoorLockDevList.size()>0))
        {
            mListView.onRefreshComplete();
            return;
        }

        // UIDs keep the order of the user's device list.
        ArrayList<String> lockUids =new ArrayList<>();

        for(DeviceProto.DoorLockDev lockDev: mDoorLockDevList)
        {
            lockUids.add(lockDev.getUid());
        }
        //从上次读取记录的时间开始获取
        DoorLockApi.getInstance().GetRecord(lockUids, -1, DoorLockRecord.getInstance().GetLastRecordTime(),new DoorLockApi.GetRecordRsp() {

            @Override
            public void OnResult(int result, JSONObject rspJson) {
                // Every result, failures included, is forwarded so that the handler can stop the
                // refresh indicator in both cases.
                Message msg= new Message();
                msg.what=0;
                msg.arg1=result;
                msg.obj=rspJson;
                mHandler.sendMessage(msg);
            }

        });
    }



    /**
     * Handles message 0 from RequestRecord's callback on the Looper of the thread that constructed
     * the fragment.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0:
                    // On success the response is stored, the list is re-read and the
                    // pull-to-refresh indicator is stopped. A failure is logged and only
                    // stops the indicator.
                    if(msg.arg1==0) {
                        // Storing must come before RefreshRecord so the re-read list already holds
                        // the new records.
                        DoorLockRecord.getInstance().StoreRecord((JSONObject)msg.obj);
                        RefreshRecord();
                        mListView.onRefreshComplete();
                    } else{
                        Log.d("TAG","读取锁记录出错");
                        mListView.onRefreshComplete();
                    }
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
            this.mInflater= (LayoutInflater) mParentActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListWarningRecord.size();
        }

        @Override
        public Object getItem(int position) {
            return mListWarningRecord.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DoorLockRecord.Record record = mListWarningRecord.get(position);

            if( convertView == null){
                convertView = mInflater.inflate(R.layout.lvi_doorlock_warning_record, null);
            }

            // The row shows the lock's name from the locally loaded device and falls back to the
            // raw DevUid when the name is empty; LoadDevice is called for every row drawn.
            TextView textView = (TextView)convertView.findViewById(R.id.TvDevUid);
            DoorLockDevice lockDevice = DoorLockDevice.LoadDevice(record.DevUid);
            String devName = lockDevice.Dev.getName();
            if( devName != null && devName.length() > 0 ){
                textView.setText( devName);
            }else {
                textView.setText( record.DevUid);
            }

            textView = (TextView)convertView.findViewById(R.id.TvAction);
            String Action;
            // Same code-to-label mapping as DoorlockWarningRecordActivity, but Evt is already an
            // int here. Example: 17 picks the second label, and 0 takes the default.
            switch (record.Evt) {
                case 16://低电报警
                    Action = "低电报警";
                    break;
                case 17://连续开锁失败
                    Action = "连续开锁失败";
                    break;
                case 18://撬锁报警
                    Action = "撬锁报警";
                    break;
                case 19://布防报警
                    Action = "布防报警";
                    break;
                default:
                    Action = "未知报警";
                    break;

            }
            textView.setText(Action);

            textView = (TextView)convertView.findViewById(R.id.TvTime);
            textView.setText(record.Time);

            // Read back by the long-click listener to choose the record to delete.
            convertView.setTag(record);

            return convertView;
        }
    }
}
