/*
 * Finds smart-lock gateways on the local network and registers a chosen one with the user's
 * account. A TimingRunable posted on mHandler starts a DoorLockApi scan every 3000 ms. Each reply
 * comes back as message 1, and a reply whose model is GW433DL and whose Uid is new is appended to
 * mGwDlDevList, the same list object the RecyclerView adapter draws. Tapping a row hands that
 * entry to AddGwDl, which sends the full record to the server and reports the result as message 0,
 * closing the screen on success. ViewInit must run before the first scan is posted, because the
 * handler uses the dialog, list and adapter it creates.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.LSIotApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GwListInLanActivity extends Activity {
    /**
     * Shown by ViewInit and closed by the first scan reply of any model, so it covers the wait for
     * the first scan result.
     */
    private LoadingDialog mLoadingDialog;
    private RecyclerView mDeviceListView;
    private DeviceListAdapter adapter;
    /**
     * Shared with the adapter as one object, so an append followed by notifyDataSetChanged is
     * enough to redraw. Entries are only ever appended, which keeps the positions stored in row
     * tags valid.
     */
    private ArrayList<DeviceProto.GwDlDev> mGwDlDevList;

    /**
     * The screen reads no extras, so the intent carries none.
     */
    public static Intent BuildIntent(Context context)
    {
        Intent intent = new Intent(context, GwListInLanActivity.class);
        return intent;
    }

    /**
     * Message what 0 carries the server result of AddGwDl in arg1, and what 1 carries a scan reply
     * in obj.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (msg.arg1 == 0) {
                        Toast.makeText(GwListInLanActivity.this, "添加成功", Toast.LENGTH_SHORT).show();

                        // A result of 0 means the gateway was registered, so the screen closes
                        // after the toast.
                        finish();
                    }
                    else
                    {
                        Toast.makeText(GwListInLanActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    // Closed before the model check, so a reply from any device ends the loading
                    // state.
                    mLoadingDialog.close();

                    LSIotApi.MsgScanDevRsp scanDevRsp = (LSIotApi.MsgScanDevRsp) msg.obj;
                    // Replies from other models are dropped without touching the list.
                    if(!scanDevRsp.Model.equals("GW433DL"))
                    {
                        break;
                    }
                    //如果已经搜索到就直接返回
                    for(DeviceProto.GwDlDev item:mGwDlDevList)
                    {
                        if(item.getUid().equals(scanDevRsp.Uid))
                        {
                            // A Uid that is already listed ends the message here, so each gateway
                            // appears once however many scans report it.
                            return false;
                        }
                    }

                    DeviceProto.GwDlDev.Builder builderGwDlDev = DeviceProto.GwDlDev.newBuilder();
                    builderGwDlDev.setUid(scanDevRsp.Uid);
                    builderGwDlDev.setModel(scanDevRsp.Model);
                    // The name set here is only a list label; AddGwDl replaces it with one built
                    // from the Uid.
                    builderGwDlDev.setSubType(1);
                    builderGwDlDev.setDevType(DeviceProto.DEV_TYPE.GW_DL);
                    builderGwDlDev.setName("智能锁网关");
                    mGwDlDevList.add(builderGwDlDev.build());
                    adapter.notifyDataSetChanged();

                    break;
            }
            return false;
        }
    });

    /**
     * One instance is kept so that onStop can remove exactly the posted callback with
     * removeCallbacks.
     */
    private TimingRunable runable = new TimingRunable();

    private class TimingRunable implements Runnable {
        @Override
        public void run() {
            // run() is delivered through mHandler, so it already runs on the UI thread, and
            // runOnUiThread executes the scan call at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    DoorLockApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        public void OnResult(LSIotApi.MsgScanDevRsp rsp) {
                            // The reply is handed to mHandler as message 1, so the list and
                            // adapter are changed only on the handler's thread.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = rsp;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            });
            // Reposts itself, giving one scan every 3000 ms until onStop removes it by identity;
            // onRestart posts it again.
            mHandler.postDelayed(this, 3000);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gw_list_in_lan_activity);

        GetIntent();

        ViewInit();

        // The first scan starts 3000 ms after creation rather than at once; the dialog shown in
        // ViewInit covers that wait.
        mHandler.postDelayed(runable, 3000);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops future scans only. A scan that has already started can still deliver a message 1
        // while the screen is hidden.
        mHandler.removeCallbacks(runable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        mHandler.postDelayed(runable, 3000);
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
        mLoadingDialog.show();

        mDeviceListView = (RecyclerView) this.findViewById(R.id.search_device_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mDeviceListView.setLayoutManager(layoutManager);
        // Created here, before onCreate posts the first scan, since handler message 1 appends to
        // it.
        mGwDlDevList = new ArrayList<>();
        // The adapter receives this same list, plus the click listener that reads positions back
        // from row tags.
        adapter = new DeviceListAdapter(this, mGwDlDevList, new OnClickDeviceItemListener());
        mDeviceListView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refuses a gateway that is already in UserInfo's local list. Otherwise it builds the full
     * record and sends it to the server, and the local list and storage change only when the
     * server answers 0.
     */
    void AddGwDl(DeviceProto.GwDlDev newGwDlDev)
    {
        if(UserInfo.getInstance().GetGwDlDev(newGwDlDev.getUid()) != null)
        {
            Toast.makeText(this, "您已经添加过这个网关了", Toast.LENGTH_SHORT).show();
            return;
        }

        DeviceProto.GwDlDev.Builder builder = newGwDlDev.toBuilder();

        String uidStr = newGwDlDev.getUid();

        // The name ends with the last six characters of the Uid, so a Uid of "GW0000A1B2C3" gives
        // the suffix "A1B2C3". The substring call needs a Uid of at least six characters.
        builder.setName("智能锁网关" + uidStr.substring(uidStr.length()-6, uidStr.length()));
        builder.setDevType(DeviceProto.DEV_TYPE.GW_DL);
        builder.setSubType(1);
        builder.setUid(newGwDlDev.getUid());
        builder.setModel(newGwDlDev.getModel());
        builder.setVendor("示例厂商");
        // The record stores the same user name and password that GwManageActivity.GwLogin sends to
        // the gateway.
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.GwDlDev gwDlDev = builder.build();
        UserApi.DevItem devItem = new UserApi.DevItem();
        devItem.Uid = newGwDlDev.getUid();
        devItem.Type = DeviceProto.DEV_TYPE.GW_DL.getNumber();
        // The server item carries the whole record serialized as protobuf bytes, with the Uid and
        // the numeric type alongside.
        devItem.Data = gwDlDev.toByteArray();
        //将设备添加到服务器
        UserApi.getInstance().AddOrUpdateDev(devItem, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int ret, JSONObject rsp) {
                // The result is queued for mHandler, which shows the toast. The local list is
                // updated in this callback only when the result is 0.
                Message msg1 = mHandler.obtainMessage();
                msg1.what = 0;
                msg1.arg1 = ret;
                mHandler.sendMessage(msg1);
                if (ret == 0) {
                    //如果添加成功，则添加到内存列表中

                    UserInfo.getInstance().mGwDlDevList.add(gwDlDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    /**
     * Left empty: this screen takes no intent extras.
     */
    private void GetIntent() {

    }

    /**
     * Draws each found gateway as its Uid plus a label that tells whether UserInfo already holds a
     * gateway with that Uid.
     */
    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>{

        private Context context;
        private List<DeviceProto.GwDlDev> mGwDlDevList;
        private View.OnClickListener onClickListener;

        public DeviceListAdapter(Context context, List<DeviceProto.GwDlDev> mGwDlDevList, View.OnClickListener onClickListener) {
            this.context = context;
            this.mGwDlDevList = mGwDlDevList;
            this.onClickListener = onClickListener;
        }
        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.lvi_gw_scan, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, int position) {
            DeviceProto.GwDlDev gwDlDev = mGwDlDevList.get(position);
            // Shows the Uid, not the name set on the entry.
            holder.mTvName.setText(gwDlDev.getUid());

            // The label is decided at bind time from UserInfo, so it changes only when the list is
            // redrawn, for example after a later scan appends an entry.
            if(UserInfo.getInstance().GetGwDlDev(gwDlDev.getUid()) != null)
            {
                holder.mTvAction.setText("已添加");
            }
            else {
                holder.mTvAction.setText("添加");
            }
            // OnClickDeviceItemListener reads the position stored here to pick the entry from
            // mGwDlDevList.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return mGwDlDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            TextView mTvAction;
            View mLayout;

            public DeviceHolder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.TvName);
                mTvAction = (TextView) itemView.findViewById(R.id.TvAction);
                mLayout = itemView.findViewById(R.id.device_name_layout);
            }
        }

    }

    private class OnClickDeviceItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position set in onBindViewHolder. Because the adapter and
            // this activity share one list, it indexes the right entry.
            int position = (Integer) v.getTag();
            DeviceProto.GwDlDev gwDlDev = mGwDlDevList.get(position);
            AddGwDl(gwDlDev);

        }
    }
}
