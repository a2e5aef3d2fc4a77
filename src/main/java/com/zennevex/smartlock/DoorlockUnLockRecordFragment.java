/*
 * Lists door-lock unlock records held by the shared DoorLockRecord store, showing for each the
 * lock's name, the user's nickname or number, the unlock type and the time. onResume re-reads the
 * store's list into the adapter. A pull-to-refresh asks DoorLockApi for records for every lock in
 * the account, stores the reply and re-reads the list through mHandler. Tapping a row opens
 * MsgDetailActivity for its record, and a long press offers to edit the user's nickname, kept per
 * lock and user number, or to delete the record from the store. The host activity must be a
 * DoorlockAllRecordActivity.
 */
package com.zennevex.smartlock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.activity.SmartLockApp;
import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.DoorLock.DoorLockDevice;
import com.daltenix.DoorLock.DoorLockRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DoorlockUnLockRecordFragment extends Fragment {
    /**
     * After RefreshRecord this points at the store's own list, not a copy, so the adapter draws
     * whatever that list currently holds.
     */
    List<DoorLockRecord.Record> mListUnLockRecord = new ArrayList();
    /**
     * Only checked for null in onCreateView; record requests use the account's full lock list
     * instead.
     */
    List<String>          mUidList;

    //UI
    public DoorlockAllRecordActivity mParentActivity;
    public View               mRootView;
    RefreshListView           mListView;
    TextView                  mTvTipsNoData;
    EditText                  mEtPwd;
    AlertDialog               mDlg;
    LoadingDialog             mLoadingDialog;
    DoorLockRecord.DoorLockRecordNickName mDoorLockRecordNicName;

    /**
     * Passing the UIDs as arguments lets onCreateView read them back, also after the system
     * recreates the fragment.
     */
    public static DoorlockUnLockRecordFragment NewInstance(ArrayList<String> uidList){
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("UidList", uidList);
        DoorlockUnLockRecordFragment fragment = new DoorlockUnLockRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void GetArgument(){
        Bundle bundle = getArguments();
        mUidList = bundle.getStringArrayList("UidList");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_doorlock_unlock_record, null);
        // The cast fails under any other host; the parent is the context for dialogs, the loading
        // dialog and the adapter's inflater.
        mParentActivity = (DoorlockAllRecordActivity) getActivity();
        GetArgument();
        ViewInit();
        // With no argument list the view is returned bare, and no adapter, listeners, nickname
        // store or loading dialog are set up.
        if (null == mUidList){
            Log.d("TAG", "错误，传入参数为NULL");
            return mRootView;
        }
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row carries its record as the tag set in getView, so the handler reads the
                // record from the tapped view rather than by position.
                DoorLockRecord.Record Record = (DoorLockRecord.Record) view.getTag();
                Intent intent = MsgDetailActivity.BuildIntent(mParentActivity, Record);
                startActivity(intent);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final DoorLockRecord.Record Record = (DoorLockRecord.Record) view.getTag();
                // The order of these labels fixes the which value below: 0 edits the name and 1
                // asks to delete.
                final String [] items= {"1.编辑用户名称", "2.删除本记录"};
                AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
                dlg.setTitle("请选择您的操作");
                dlg.setIcon(R.drawable.ic_launcher);
                dlg.setItems(items,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which){
                            case 0:
                                ShowModifyNameDialog(Record);
                                break;
                            case 1:
                                new AlertDialog.Builder(mParentActivity).setTitle("提示").setMessage("您确定要删除此记录吗?").setPositiveButton("是",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletion runs only after the confirmation, is written
                                        // back with StoreRecord, and then the list redraws.
                                        DoorLockRecord.getInstance().DelRecord(Record);
                                        DoorLockRecord.getInstance().StoreRecord();
                                        mListViewAdapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton("否", null).show();
                                break;
                        }
                    }
                });
                dlg.create().show();
                return true;
            }
        });
        // Pulling the list down starts RequestRecord; the indicator is ended by mHandler, or at
        // once when there are no locks.
        mListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RequestRecord();
            }
        });
        // Nicknames are read and written through this store, built on the application context.
        mDoorLockRecordNicName = new DoorLockRecord.DoorLockRecordNickName(SmartLockApp.mContext);
        mLoadingDialog = new LoadingDialog(mParentActivity, "正在获取数据，请稍候...");
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, so changes made elsewhere to the shared record
        // list show up.
        RefreshRecord();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    void ViewInit(){
        mTvTipsNoData  = (TextView) mRootView.findViewById(R.id.TvTipsNoData);
        mListView = (RefreshListView) mRootView.findViewById(R.id.ListView);
    }

    void RefreshRecord(){
        // Takes the store's current list, then sets the empty-data tip by its size: zero records
        // shows the tip and any record hides it.
        mListUnLockRecord = DoorLockRecord.getInstance().mListUnLockRecord;
        mListViewAdapter.notifyDataSetChanged();
        if (mListUnLockRecord.size() > 0){
            mTvTipsNoData.setVisibility(View.GONE);
        }else{
            mTvTipsNoData.setVisibility(View.VISIBLE);
        }
    }

    public ListViewAdapter mListViewAdapter;
    class ListViewAdapter extends BaseAdapter{
        LayoutInflater mInflater;
        public ListViewAdapter() {
            // The inflater comes from the host's application context and is reused for every row.
            mInflater = (LayoutInflater)mParentActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListUnLockRecord.size();
        }

        @Override
        public Object getItem(int position) {
            return mListUnLockRecord.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DoorLockRecord.Record Record = mListUnLockRecord.get(position);
            // Recycled row views are reused, and every field below is set again each time, so no
            // earlier record's values remain.
            if (null == convertView){
                convertView = mInflater.inflate(R.layout.lvi_doorlock_record, null);
            }
            TextView devUid = (TextView) convertView.findViewById(R.id.TvDevUid);
            // The row title is the lock's stored name, or its UID when that name is null or empty.
            String name = DoorLockDevice.LoadDevice(Record.DevUid).Dev.getName();
            if (null != name && name.length() > 0){
                devUid.setText(name);
            }else{
                devUid.setText(Record.DevUid);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.TvUser);
            // Nicknames are keyed by lock UID and user number together, so the same number on two
            // locks can carry different names.
            String nickName = mDoorLockRecordNicName.getString(Record.DevUid, Record.DlUser);
            // Without a nickname, the user number is zero-padded to three digits: "7" shows as
            // "用户:007"; a DlUser that is not a decimal number shows as it is.
            if (nickName.length() > 0){
                textView.setText(nickName);
            }else{
                try {
                    textView.setText("用户:" + String.format("%03d", Integer.valueOf(Record.DlUser)));
                } catch (NumberFormatException e) {
                    textView.setText("用户:" + Record.DlUser);
                }
            }
            String action = "未知开锁类型";
            // Event codes 1 to 6 map to the unlock types below; any other code keeps the
            // unknown-type label.
            switch (Record.Evt){
                case 1:
                    action = "密码开锁";
                    break;
                case 2:
                    action = "卡片开锁";
                    break;
                case 3:
                    action = "指纹开锁";
                    break;
                case 4:
                    action = "远程开锁";
                    break;
                case 5:
                    action = "人脸识别开锁";
                    break;
                case 6:
                    action = "临时密码开锁";
                    break;
            }
            ((TextView) (convertView.findViewById(R.id.TvAction))).setText(action);
            ((TextView) (convertView.findViewById(R.id.TvTime))).setText(Record.Time);
            // The click and long-click handlers read this tag to find the row's record.
            convertView.setTag(Record);
            return convertView;
        }
    }

    /**
     * Shows an edit box filled with the current nickname. OK rejects empty text and otherwise
     * saves the name and redraws the list; Cancel just closes. The dialog is kept in mDlg so both
     * button handlers can dismiss it.
     */
    void ShowModifyNameDialog(final DoorLockRecord.Record Record){
        String name = mDoorLockRecordNicName.getString(Record.DevUid, Record.DlUser);
        AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        LayoutInflater inflater = LayoutInflater.from(mParentActivity);
        View dlgView = inflater.inflate(R.layout.dlg_edit_dluser_name, null);
        TextView tvTitle = (TextView) dlgView.findViewById(R.id.TvTitle);
        TextView tvUser = (TextView) dlgView.findViewById(R.id.TvDlUser);
        final EditText editText = (EditText) dlgView.findViewById(R.id.EtName);
        try {
            // Same three-digit padding as the list rows, with the raw value for a user that is not
            // a number.
            tvUser.setText("用户:" + String.format("%03d", Integer.valueOf(Record.DlUser)));
        } catch (NumberFormatException e) {
            tvUser.setText("用户:" + Record.DlUser);
        }
        editText.setText(name);
        tvTitle.setText("编辑用户名称");
        dlg.setView(dlgView);
        dlgView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                if (TextUtils.isEmpty(name)){
                    Toast.makeText(mParentActivity, "请输入名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is saved under the same lock and user keys that getView reads, so it
                // appears on every matching row after the redraw.
                mDoorLockRecordNicName.putString(Record.DevUid, Record.DlUser, name);
                mListViewAdapter.notifyDataSetChanged();
                mDlg.dismiss();
            }
        });
        dlgView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDlg.dismiss();
            }
        });
        // Window attributes are set after show(), once the dialog's window exists, so the
        // wrap-content size takes effect.
        mDlg = dlg.show();
        WindowManager.LayoutParams params = mDlg.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;;
        mDlg.getWindow().setAttributes(params);
    }

    void RequestRecord(){
        // Requests records for every door lock in the account, not only the UIDs passed in.
        // Nothing is sent when the account has no locks, and the refresh ends at once.
        List<DeviceProto.DoorLockDev> doorLockDevList =  UserInfo.getInstance().mDoorLockDevList;
        if (doorLockDevList.size() > 0){
            ArrayList<String> uidList = new ArrayList<>();
            for (DeviceProto.DoorLockDev dev : doorLockDevList){
                uidList.add(dev.getUid());
            }
            // Sends the store's last record time along with the UIDs. The callback only packs err
            // and the JSON into a message, so storing and redrawing run through mHandler.
            DoorLockApi.getInstance().GetRecord(uidList,  -1, DoorLockRecord.getInstance().GetLastRecordTime(),  new DoorLockApi.GetRecordRsp() {
                @Override
                public void OnResult(int err, JSONObject jsonObject) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = err;
                    msg.obj = jsonObject;
                    mHandler.sendMessage(msg);
                }
            });
        }else{
            // With no locks nothing is requested, so the refresh indicator has to be ended here.
            mListView.onRefreshComplete();
        }
    }

    /**
     * Fetch results are handled on the thread that created the fragment. On an error code, the
     * stored records and the list are left unchanged and only the refresh ends.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0){
                if (msg.arg1 != 0){
                    Log.d("TAG", "读取锁记录出错");
                    mListView.onRefreshComplete();
                    return false;
                }
                // The reply is stored before RefreshRecord re-reads the list, so the new records
                // are on screen before the indicator stops.
                DoorLockRecord.getInstance().StoreRecord((JSONObject) msg.obj);
                RefreshRecord();

                mListView.onRefreshComplete();
            }
            return false;
        }
    });
}
