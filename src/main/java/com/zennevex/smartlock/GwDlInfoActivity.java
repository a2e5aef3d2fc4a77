/*
 * Shows one lock gateway's stored details, lets the user rename or delete it, and lists the lock
 * uids the gateway reports as associated, with a long-press option to unbind one. onResume reads
 * the gateway from the UserInfo cache by the intent uid and logs into the gateway. A successful
 * login starts a timer that fetches the associated uid list every five seconds. Every network
 * callback posts a Message to mHandler, which applies the result by message code. mShow gates
 * login and timer creation while the screen is hidden.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GwDlInfoActivity extends Activity {

    private String mUid;
    RefreshListView mListView;
    ListViewAdapter mListViewAdapter;
    List<String> mAssocDevList = new ArrayList<String>();
    TextView mTvGwUid;
    private EditText mEtName;
    private Button mBtnDel;
    private LoadingDialog loadingDialog;
    DeviceProto.GwDlDev mGwDlDev;

    TextView mTvType;
    TextView mTvUid;
    TextView mTvVendor;
    TextView mTvModel;
    boolean mShow;

    /**
     * The "Uid" extra key must match the one GetIntentData reads, or mUid ends up null.
     */
    public static Intent BuildIntent(Context ctx, String DevUid) {
        Intent Intent = new Intent(ctx, GwDlInfoActivity.class);
        Intent.putExtra("Uid", DevUid);
        return Intent;
    }

    void GetIntentData() {
        mUid = this.getIntent().getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gw_dl_info);


        // mUid must be set before the click handlers, RefreshView and GwLogin use it.
        GetIntentData();
        ViewInit();

        // The adapter reads mAssocDevList directly, which starts empty, so no rows show until the
        // first code 0 message arrives.
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the lock uid set in getView, so the action targets the row's uid
                // rather than its position.
                final String DoorLockUid = (String) view.getTag();
                String[] ss = {"解除锁和网关的绑定关系", "取消"};
                AlertDialog.Builder AlertDlgBuilder = new AlertDialog.Builder(GwDlInfoActivity.this);
                AlertDialog AlertDlg = AlertDlgBuilder
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("请选择您要执行的动作")
                        .setItems(ss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Index 0 unbinds and index 1 only closes the dialog. The unbind
                                // result comes back as code 2, which also refetches the list.
                                if (which == 0) {
                                    DoorLockApi.getInstance().DelAssocDev(mUid, DoorLockUid, new DoorLockApi.DelAssocDevRsp() {
                                        @Override
                                        public void OnResult(String GwUid, int ErrorCode) {
                                            Message msg = new Message();
                                            msg.what = 2;
                                            msg.arg1 = ErrorCode;
                                            mHandler.sendMessage(msg);
                                        }
                                    });
                                }
                            }
                        })
                        .create();
                AlertDlg.show();
                // Returning false leaves the long press unconsumed, so the item click listener may
                // fire too.
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String Uid = (String) view.getTag();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before GwLogin, which returns early while mShow is false.
        mShow = true;
        GwLogin();
        // Reads the cached gateway synchronously, without waiting for the login result.
        RefreshView();
    }

    @Override
    protected void onPause() {
        // After this, GwLogin does nothing and a late login reply starts no timer, but a timer
        // already running keeps polling until onDestroy.
        mShow = false;
        super.onPause();
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存设备名称到服务器
                DeviceProto.GwDlDev.Builder builder = mGwDlDev.toBuilder();
                builder.setName(mEtName.getText().toString());
                final DeviceProto.GwDlDev Dev = builder.build();

                // The account server receives the type number, uid and serialized proto bytes as
                // the payload.
                UserApi.DevItem DevItem = new UserApi.DevItem();
                DevItem.Type = Dev.getDevType().getNumber();
                DevItem.Uid = Dev.getUid();
                DevItem.Data = Dev.toByteArray();

                UserApi.getInstance().AddOrUpdateDev(DevItem, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int ErrorCode, JSONObject DevUidList) {
                        // Code 3 is shared with delete, and on success the handler finishes the
                        // activity.
                        Message msg = mHandler.obtainMessage();
                        msg.what = 3;
                        msg.arg1 = ErrorCode;
                        mHandler.sendMessage(msg);

                        // The cached list is updated in this callback, not in the handler.
                        // Matching is by uid, so each entry with that uid is replaced, and
                        // StoreUser then persists the list.
                        if (ErrorCode == 0) {
                            for (int I = 0; I < UserInfo.getInstance().mGwDlDevList.size(); I++) {
                                if (UserInfo.getInstance().mGwDlDevList.get(I).getUid().equals(mGwDlDev.getUid())) {
                                    UserInfo.getInstance().mGwDlDevList.set(I, Dev);
                                }
                            }
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });
        loadingDialog = new LoadingDialog(this, "正在删除...");
        mEtName = (EditText) findViewById(R.id.EtName);
        mTvType = (TextView) findViewById(R.id.type_txt);
        mTvUid = (TextView) findViewById(R.id.uid_txt);
        mTvVendor = (TextView) findViewById(R.id.changshan_txt);
        mTvModel = (TextView) findViewById(R.id.xinghao_txt);
        mEtName = (EditText) findViewById(R.id.EtName);
        //删除设备
        mBtnDel = (Button) findViewById(R.id.delete_device_btn);
        mBtnDel.setOnClickListener(new OnClickDelectListener());
        mTvGwUid = (TextView) findViewById(R.id.TvGwUid);
        mListView = (RefreshListView) findViewById(R.id.ListView);
    }

    //删除设备按钮监听事件
    private class OnClickDelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //删除原数据缓存
            UserApi.getInstance().DelDev(mUid, DeviceProto.DEV_TYPE.GW_DL.getNumber(), new UserApi.DelDevRsp() {
                @Override
                public void OnResult(int ErrorCode) {
                    Message MainMsg = mHandler.obtainMessage();
                    MainMsg.what = 3;
                    MainMsg.arg1 = ErrorCode;
                    mHandler.sendMessage(MainMsg);

                    if (ErrorCode == 0) {
                        for (DeviceProto.GwDlDev Dev : UserInfo.getInstance().mGwDlDevList) {
                            if (Dev.getUid().equals(mUid)) {
                                UserInfo.getInstance().mGwDlDevList.remove(Dev);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    void RefreshView() {
        // The lines below call getters on the returned object directly, so the uid has to be
        // present in UserInfo's cache.
        mGwDlDev = UserInfo.getInstance().GetGwDlDev(mUid);
        mEtName.setText(mGwDlDev.getName());
        // The type label is fixed text, not read from the device.
        mTvType.setText("智能锁网关");
        mTvUid.setText(mGwDlDev.getUid());
        mTvVendor.setText(mGwDlDev.getVendor());
        mTvModel.setText(mGwDlDev.getModel());
    }

    @Override
    protected void onDestroy() {
        // Cancelling both the task and the timer ends the polling thread, so no further fetches
        // post to mHandler.
        if (mTimer != null) {
            if (mTimerTask != null)
                mTimerTask.cancel();
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Created on the thread that constructs the activity, so the cases below run on the UI thread.
     * Codes: 0 new lock list in obj, 1 login result, 2 unbind result, 3 save or delete result.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Unchecked cast: obj carries the List<String> that GetASSOCDevList posts.
                    mAssocDevList = (List<String>) msg.obj;
                    mListViewAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    if (msg.arg1 == 0) {
                        // Only one polling timer at a time, so onDestroy can stop it; none once
                        // the screen is hidden (onResume logs in again)
                        if (mShow && mTimer == null) {
                            mTimer = new Timer();
                            mTimerTask = new TimerTask5S();
                            // A delay of 0 fetches at once, then repeats every 5000 ms on the
                            // Timer's own thread.
                            mTimer.schedule(mTimerTask, 0, 5000);
                        }
                    } else {
                        Toast.makeText(GwDlInfoActivity.this, "无法连接到网关，请确认你的设备工作正常。", Toast.LENGTH_SHORT).show();
                        // Retries immediately and keeps retrying on each failure until mShow turns
                        // false.
                        GwLogin();
                    }
                    break;
                case 2://删除关联设备
                    if (msg.arg1 == 0) {
                        Toast.makeText(GwDlInfoActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GwDlInfoActivity.this, "删除失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                    // Refetches after either outcome, so the list matches what the gateway now
                    // reports.
                    GetASSOCDevList();
                    break;
                case 3:
                    if (msg.arg1 == 0) {
                        Toast.makeText(GwDlInfoActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(GwDlInfoActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.close();
                    break;
            }
            // With false, the Handler falls through to its default handleMessage, which does
            // nothing.
            return false;
        }
    });

    void GwLogin() {
        if (!mShow)
            return;

        DoorLockApi.MsgLoginCmd LoginCmd = new DoorLockApi.MsgLoginCmd();
        // Fixed user and password fields are sent on every login, and only ErrorCode is forwarded,
        // as code 1.
        LoginCmd.User = "admin";
        LoginCmd.Pwd = "12345678";
        DoorLockApi.getInstance().Login(mUid, LoginCmd, new DoorLockApi.LoginRsp() {
            @Override
            public void OnResult(String GwUid, int ErrorCode) {
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = ErrorCode;
                mHandler.sendMessage(msg);
            }
        });
    }

    Timer mTimer;
    TimerTask mTimerTask;

    void GetASSOCDevList() {
        DoorLockApi.MsgGetParamCmd GetParamCmd = new DoorLockApi.MsgGetParamCmd();
        // Both fields are requested, but only AssocDevUidList is used from the reply.
        GetParamCmd.AssocTime = true;
        GetParamCmd.AssocDevUidList = true;
        DoorLockApi.getInstance().GetParam(mUid, GetParamCmd, new DoorLockApi.GetParamRsp() {
            @Override
            public void OnResult(String GwUid, int ErrorCode, DoorLockApi.MsgGetParamRsp MsgGetParamRsp) {
                // Errors and replies with a null list are dropped, so the previous list stays on
                // screen until the next tick.
                if (ErrorCode == 0 && MsgGetParamRsp.AssocDevUidList != null) {
                    // The whole list reference is replaced, not merged, on the UI thread by code
                    // 0, so the adapter never sees a list that changed without a notification.
                    mHandler.sendMessage(mHandler.obtainMessage(0, MsgGetParamRsp.AssocDevUidList));
                }
            }
        });
    }

    class TimerTask5S extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread. GetASSOCDevList only sends the request, and the result
            // reaches the screen through code 0.
            GetASSOCDevList();
        }
    }

    class ListViewAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ListViewAdapter() {
            mInflater = (LayoutInflater) GwDlInfoActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mAssocDevList.size();
        }

        @Override
        public Object getItem(int i) {
            return mAssocDevList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, so the text, status and tag are rewritten on every call.
            String Uid = mAssocDevList.get(i);
            if (view == null) {
                view = mInflater.inflate(R.layout.lvi_dl_assoc, null);
            }
            TextView TvName = (TextView) view.findViewById(R.id.TvName);
            TvName.setText(Uid);

            TextView TvStatus = (TextView) view.findViewById(R.id.TvStatus);
            // Shows whether this associated uid is also in the user's saved lock list in UserInfo,
            // not anything reported by the lock itself.
            if (UserInfo.getInstance().GetDoorLockDev(Uid) != null) {
                TvStatus.setText("已添加");
            } else {
                TvStatus.setText("未添加");
            }

            // Both item listeners read the uid back from this tag.
            view.setTag(Uid);

            return view;
        }
    }

}
