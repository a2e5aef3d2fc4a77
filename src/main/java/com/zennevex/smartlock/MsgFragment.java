/*
 * Shows a summary tab with the first unlock record and the first warning record from the shared
 * DoorLockRecord instance. Tapping either row opens the full record list for that kind. ShowRecord
 * reads those lists and the device and nickname stores. It runs on resume, when the tab becomes
 * visible, and after mHandler stores a fresh batch of records. The host must be MainActivity,
 * because the back button asks it to toggle its menu.
 */
package com.zennevex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.activity.MainActivity;
import com.zennevex.activity.SmartLockApp;
import com.daltenix.DoorLock.DoorLockDevice;
import com.daltenix.DoorLock.DoorLockRecord;

import org.json.JSONObject;

public class MsgFragment extends Fragment {

    public MainActivity mParentActivity;
    LoadingDialog       mLoadingDialog;
    public View         mRootView;
    TextView            mTvUnlockTime;
    TextView            mTvWarningTime;
    TextView mTvUnlockDesc;
    TextView            mTvWarningDesc;
    DoorLockRecord.DoorLockRecordNickName mDoorLockRecordNicName;
    /**
     * Runs on the main thread, so ShowRecord may update views from here. On what 0, a zero arg1
     * means obj holds the reply JSON, which is stored before the labels are redrawn; a non-zero
     * arg1 only logs.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch ( msg.what ){
                case 0: {   // 读取锁记录请求回复
                    if ( msg.arg1 != 0 ){
                        Log.d("TAG", "读取锁记录出错" );
                    }else {
                        DoorLockRecord.getInstance().StoreRecord( (JSONObject)msg.obj );
                        ShowRecord();
                    }
                    break;

                }
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Attaches an empty argument bundle, and GetArgument reads nothing from it.
     */
    public static MsgFragment NewInstance( ) {
        Bundle args = new Bundle();

        MsgFragment fragment = new MsgFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_msg, null);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        mParentActivity = (MainActivity)getActivity();
        GetArgument();
        ViewInit();
        // Must exist before onResume, because ShowRecord looks up nicknames through it.
        mDoorLockRecordNicName = new DoorLockRecord.DoorLockRecordNickName( SmartLockApp.mContext );
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ShowRecord();

    }

    // The pager keeps this tab resumed from the start, before the grid's start sync has stored
    // the new records: show the newest ones whenever the tab is selected.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            ShowRecord();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void GetArgument() {}


    void ViewInit(){
        mRootView.findViewById( R.id.Back ).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mParentActivity.ToggleMenu();
            }
        });
        mTvUnlockTime = (TextView)mRootView.findViewById(R.id.TvUnlockTime);
        mTvWarningTime = (TextView)mRootView.findViewById(R.id.TvWarningTime);
        mTvUnlockDesc = (TextView) mRootView.findViewById(R.id.TvUnlockDesc );
        mTvWarningDesc = (TextView)mRootView.findViewById(R.id.TvWarningDesc);

        mRootView.findViewById(R.id.LayoutUnlockMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unlock row passes true as the second argument and the warning row below
                // passes false.
                Intent intent = DoorlockAllRecordActivity.BuildIntent( getActivity(), true, null );
                startActivity( intent );
            }
        });
        mRootView.findViewById(R.id.LayoutWarningMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorlockAllRecordActivity.BuildIntent( getActivity(), false, null );
                startActivity( intent );
            }
        });
    }


    /**
     * Each section shows entry 0 of its list. An empty list clears the time and shows a
     * placeholder message instead.
     */
    void ShowRecord(){
        if ( DoorLockRecord.getInstance().mListUnLockRecord.size() > 0 ){
            DoorLockRecord.Record lockRecord = DoorLockRecord.getInstance().mListUnLockRecord.get(0);
            mTvUnlockTime.setText( lockRecord.Time );
            // The device name falls back to the raw DevUid when it is null or empty, as it does on
            // the detail screen.
            String DevName = DoorLockDevice.LoadDevice(lockRecord.DevUid).Dev.getName();
            if ( DevName == null || DevName.length() <= 0 ){
                DevName = lockRecord.DevUid;
            }
            String UserName = mDoorLockRecordNicName.getString(lockRecord.DevUid, lockRecord.DlUser );
            // Without a nickname, the user id is zero-padded to three digits, so "5" becomes
            // "005". If the id isn't numeric, the exception is logged and UserName stays as
            // getString returned it, which the length check above shows is non-null.
            if ( UserName.length() <= 0 ){
                try {
                    UserName = String.format("%03d", Integer.valueOf(lockRecord.DlUser));
                }catch ( NumberFormatException e) {
                    Log.d("TAG", "异常:E=" + e.toString() );
                }

            }

            mTvUnlockDesc.setText(DevName + ": 用户:" + UserName + " 开锁了");

        }else {
            mTvUnlockTime.setText("");
            mTvUnlockDesc.setText( "暂无开锁消息");
        }

        if ( DoorLockRecord.getInstance().mListWarningRecord.size() > 0 ) {
            DoorLockRecord.Record lockRecord = DoorLockRecord.getInstance().mListWarningRecord.get(0);
            mTvWarningTime.setText( lockRecord.Time );
            String warningDesc = "";
            // Warning codes 0x10 to 0x13 each have a label; any other code is shown as an unknown
            // alarm.
            switch ( lockRecord.Evt  ) {
                case 0x10:
                    warningDesc = "低电报警";
                    break;
                case 0x11:
                    warningDesc = "连续开锁失败";
                    break;
                case 0x12:
                    warningDesc = "撬锁报警";
                    break;
                case 0x13:
                    warningDesc = "布防报警";
                    break;
                default:
                    warningDesc = "未知报警";
                    break;
            }
            String DevName = DoorLockDevice.LoadDevice(lockRecord.DevUid).Dev.getName();
            if ( DevName == null || DevName.length() <= 0 ){
                DevName = lockRecord.DevUid;
            }
            mTvWarningDesc.setText( DevName + ":" + warningDesc);
        }else {
            mTvWarningTime.setText( "" );
            mTvWarningDesc.setText("暂无报警消息");
        }

    }


}
