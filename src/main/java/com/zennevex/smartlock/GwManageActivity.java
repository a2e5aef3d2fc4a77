/*
 * Shows the door locks associated with one gateway and lets the user unbind them. onStart marks
 * the screen visible and logs in to the gateway whose Uid came with the intent. A successful login
 * (message 1) starts a Timer that asks the gateway for its associated lock Uids every 5000 ms, and
 * each answer arrives as message 0, which replaces mAssocDevList and redraws. A failed login shows
 * a toast and logs in again, which stops once onStop clears mShow. Long-pressing a row offers to
 * unbind that lock; the result arrives as message 2 and the list is fetched again. Only onDestroy
 * cancels the timer, or a later login replaces it.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserInfo;
import com.daltenix.DoorLock.DoorLockApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GwManageActivity extends Activity {

    /**
     * True from onStart to onStop. Both GwLogin and the timer start in message 1 check it.
     */
    boolean mShow;
    TextView mTvLeftTime;

    View mBack;
    RefreshListView mListView;
    ListViewAdapter mListViewAdapter;

    Timer mTimer;
    TimerTask mTimerTask;

    /**
     * Uid of the gateway that every DoorLockApi call on this screen addresses, set by GetIntent
     * from the "GwUid" extra.
     */
    String mGwUid;

    /**
     * Starts empty and is replaced as a whole by each message 0. The adapter reads it on every
     * count and row request.
     */
    List<String> mAssocDevList = new ArrayList<>();

    /**
     * Incremented on each timer tick and reset after it passes 12: ticks give 1, 2, ... 12, then
     * 13 becomes 0. It therefore cycles through 13 values, one every 5 s.
     */
    int mAssocTimeCnt = 0;

    /**
     * Puts the Uid under "GwUid", the key that GetIntent reads back.
     */
    public static Intent BuildIntent(Context context, String uid)
    {
        Intent intent = new Intent(context, GwManageActivity.class);
        intent.putExtra("GwUid", uid);
        return intent;
    }

    private void GetIntent() {
        Intent intent = getIntent();

        // Null when the activity was started without the extra.
        mGwUid = intent.getStringExtra("GwUid");
    }


    /**
     * what 0 carries the new lock list in obj and redraws the list, what 1 carries a login result
     * and what 2 a delete result, each in arg1.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // The list object from the reply is used directly, and the adapter then reads
                    // it on the UI thread.
                    mAssocDevList = (List<String>) msg.obj;
                    mListViewAdapter.notifyDataSetChanged();
                }break;

                case 1: {
                    if (msg.arg1 == 0 && mShow) {
                        // a new login replaces the polling timer of an earlier one; a login that
                        // ends while the screen is hidden starts none (onStart logs in again)
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        mTimer = new Timer();
                        mTimerTask = new TimerTask5S();
                        // A delay of 0 fetches the list at once, then again every 5000 ms on the
                        // Timer's own thread.
                        mTimer.schedule(mTimerTask, 0, 5000);
                    }
                    else if (msg.arg1 != 0) {
                        Toast.makeText(GwManageActivity.this, "无法连接到网关，请确认你的设备工作正常。", Toast.LENGTH_SHORT).show();
                        // Retries at once. GwLogin returns without a call when mShow is false, so
                        // the retries end when the screen is hidden.
                        GwLogin();
                    }
                }break;
                case 2: {
                    if (msg.arg1 == 0) {
                        Toast.makeText(GwManageActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(GwManageActivity.this, "删除失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                    // Fetches the list again after success or failure, so the rows match the
                    // gateway's state.
                    GetASSOCDevList();
                }break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gw_manage);

        GetIntent();

        ViewInit();

        // Created after ViewInit, which finds mListView.
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The lock Uid that getView stored on the row view.
                final String DoorLockUid = (String) view.getTag();

                String[] items = {"解除锁和网关的绑定关系", "取消"};
                Dialog dist = new AlertDialog.Builder(GwManageActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("请选择您要执行的动作").setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the unbind entry; the cancel entry only closes the
                                // dialog.
                                if (which == 0) {
                                    DoorLockApi.getInstance().DelAssocDev(mGwUid, DoorLockUid,  new DoorLockApi.DelAssocDevRsp(){
                                        public void OnResult(String Uid, int ret){
                                            Message msg = new Message();

                                            msg.what = 2;
                                            msg.arg1 = ret;
                                            mHandler.sendMessage(msg);

                                        }
                                    });
                                }
                            }
                        }).create();
                dist.show();
                // Returning false leaves the long press unconsumed, so the item click listener may
                // also be called.
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String doorLockUid = (String) view.getTag();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the task and the timer's thread, then drops the reference, since a cancelled
        // Timer cannot schedule again.
        if (mTimer != null) {
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set before GwLogin, which does nothing while mShow is false.
        mShow = true;

        GwLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop. A later login answer then starts no timer, and GwLogin
        // makes no retry.
        mShow = false;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    void ViewInit()
    {
        mBack = findViewById(R.id.Back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        mTvLeftTime = (TextView)findViewById(R.id.TvLeftTime);

        mListView = (RefreshListView) findViewById(R.id.ListView);
    }

    void GetASSOCDevList()
    {
        DoorLockApi.MsgGetParamCmd cmd = new DoorLockApi.MsgGetParamCmd();
        // Asks for both the association time and the Uid list, but only the list is used below.
        cmd.AssocTime = true;
        cmd.AssocDevUidList = true;
        DoorLockApi.getInstance().GetParam(mGwUid, cmd, new DoorLockApi.GetParamRsp() {
            public void OnResult(String Uid, int ret, DoorLockApi.MsgGetParamRsp rsp) {
                if (ret == 0) {
                    // A reply without a list leaves the current rows as they are, and a non-zero
                    // ret does the same.
                    if (rsp.AssocDevUidList == null) {
                        return;
                    }
                    // Replaced on the UI thread by message 0, together with the adapter's
                    // notification.
                    mHandler.sendMessage(mHandler.obtainMessage(0, rsp.AssocDevUidList));
                }
            }
        });
    }

    void GwLogin()
    {
        // Called from onStart and from each failed login; this check stops both when the screen is
        // hidden.
        if(!mShow)
            return;
        DoorLockApi.MsgLoginCmd cmd = new DoorLockApi.MsgLoginCmd();
        cmd.User = "admin";
        cmd.Pwd = "12345678";
        DoorLockApi.getInstance().Login(mGwUid, cmd, new DoorLockApi.LoginRsp(){
            public void OnResult(String Uid, int ret){
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = ret;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Runs on the Timer's thread. GetASSOCDevList only sends the request, and the reply reaches
     * the list through mHandler.
     */
    class TimerTask5S extends TimerTask {
        @Override
        public void run() {
            GetASSOCDevList();

            mAssocTimeCnt++;
            if (mAssocTimeCnt > 12) {
                mAssocTimeCnt = 0;
            }
        }
    }

    class ListViewAdapter extends BaseAdapter {
        LayoutInflater mInflater = null;
        public ListViewAdapter() {
            super();

            // The inflater comes from the application context and is used for every row.
            mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

            // The row position serves as the id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String DoorLockUid = mAssocDevList.get(position);

            View v = convertView;
            // Reuses the recycled row view when the ListView passes one.
            if (v == null) {
                v = mInflater.inflate(R.layout.lvi_dl_assoc, null);
            }

            TextView tvName = (TextView) v.findViewById(R.id.TvName);
            tvName.setText(DoorLockUid);
            TextView tvStatus = (TextView) v.findViewById(R.id.TvStatus);
            // The label depends on whether UserInfo holds a door lock with this Uid, not on the
            // gateway's reply.
            if(UserInfo.getInstance().GetDoorLockDev(DoorLockUid) != null)
            {
                tvStatus.setText("已添加");
            }
            else {
                tvStatus.setText("未添加");
            }

            // Both click listeners read this tag as the lock Uid.
            v.setTag(DoorLockUid);
            return v;
        }
    }
}
