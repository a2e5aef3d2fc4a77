/*
 * Edits which of the current user's locks are shared with the member named in the Intent. onCreate
 * lists every lock in UserInfo whose stored AddBy equals the current user, all starting unshared.
 * It then asks UserApi for the member's devices and marks the matching locks as shared. Row icons
 * flip each lock's ShareFlg in memory; BtnOk sends the flagged UIDs through AddOrUpdateMember,
 * while Del sends a null list for the same member after confirmation. Replies reach mHandler as
 * message 0 (delete), 1 (shares loaded) or 2 (save), and a successful save or delete finishes the
 * activity.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditMemberActivity extends Activity {

    @SuppressWarnings("deprecation")
    RefreshListView mListView;

    private LoadingDialog mLoadingDialog;

    ListViewAdapter mListViewAdapter;

    /**
     * One entry per lock the current user added; the rows and BtnOk both read the ShareFlg values
     * held here.
     */
    List<LockShare> mListLockShare =new ArrayList<>();

    /**
     * Member identifier from the Intent; it is shown in TvUser and passed to every UserApi call in
     * this class.
     */
    String       mUser;

    static public Intent BuildIntent(Context a, String User)
    {
        Intent mIntent= new Intent(a,EditMemberActivity.class);
        mIntent.putExtra("User", User);
        return mIntent;
    }

    void GetIntentData(){
        Intent mIntent=getIntent();
        mUser = mIntent.getStringExtra("User");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_member);


        GetIntentData();

        // Must run before the adapter is attached, since it is what looks up mListView.
        ViewInit();

        mLoadingDialog= new LoadingDialog(this,"正在处理，请稍候...");

        // Only locks whose locally loaded device records the current user as AddBy are offered.
        // Example: of three locks where two were added by this user, the list holds those two,
        // each with ShareFlg false until the member query marks it.
        for(DeviceProto.DoorLockDev mDev: UserInfo.getInstance().mDoorLockDevList){
            if (UserInfo.getInstance().mUser.equals(DoorLockDevice.LoadDevice(mDev.getUid()).AddBy)) {
                LockShare lockShare =new LockShare();
                lockShare.Name=mDev.getName();
                lockShare.LockUid=mDev.getUid();
                lockShare.ShareFlg=false;
                mListLockShare.add(lockShare);
            }
        }

        mListViewAdapter=new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        // The reply is matched against the list built above, so this call must follow that loop. A
        // nonzero result returns early and leaves every lock unshared.
        UserApi.getInstance().GetMemberDev(mUser, new UserApi.GetMemberDevRsp() {
            @Override
            public void OnResult(int result,JSONObject rspJson) {
                if(result!=0)return;
                JSONArray mArray=rspJson.optJSONArray("Data");
                // Each Data element's DevUid sets ShareFlg on the first lock with the same UID,
                // and UIDs not in the list are ignored. Example: Data holding DevUid A and C
                // against a list of A and B marks only A.
                for(int i=0;i<mArray.length();i++)
                {
                    JSONObject mObj=mArray.optJSONObject(i);
                    for (LockShare lockShare : mListLockShare) {
                        if(lockShare.LockUid.equals(mObj.optString("DevUid")))
                        {
                            lockShare.ShareFlg=true;
                            break;
                        }
                    }
                }

                // The flags were changed in place, so message 1 only needs to redraw the list.
                mHandler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate, so the adapter exists here; it redraws the rows with the flags as
        // they currently stand.
        RefreshView();
    }

    private void ViewInit(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.Del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditMemberActivity.this).setTitle("提示").setMessage("您确定要删除此成员吗?")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing null instead of a UID list, for the same member, is this
                        // button's request; its reply arrives as message 0.
                        UserApi.getInstance().AddOrUpdateMember(mUser,null,new UserApi.AddOrUpdateMemberRsp() {
                            @Override
                            public void OnResult(int result) {
                                Message msg= new Message();
                                msg.what=0;
                                msg.arg1=result;
                                mHandler.sendMessage(msg);
                            }
                        });
                    }
                }).setNegativeButton("否",null).show();
            }
        });
        ((TextView)findViewById(R.id.TvUser)).setText(mUser);
        mListView=(RefreshListView)findViewById(R.id.ListView);

        findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the UIDs in list order, one for each lock whose flag is on.
                List<String> mUidList= new ArrayList<>();
                for (LockShare lockShare : mListLockShare) {
                    if(lockShare.ShareFlg)mUidList.add(lockShare.LockUid);
                }
                // An empty selection is refused locally with a toast, and no request is sent.
                if(!(mUidList.size()>0))
                {
                    Toast.makeText(EditMemberActivity.this, "最少要分享一把锁", Toast.LENGTH_SHORT).show();
                    return;
                }
                UserApi.getInstance().AddOrUpdateMember(mUser,mUidList,new UserApi.AddOrUpdateMemberRsp() {
                    @Override
                    public void OnResult(int result) {
                        Message msg= new Message();
                        msg.what=2;
                        msg.arg1=result;
                        mHandler.sendMessage(msg);
                    }
                });
                // The activity stays open until the what 2 reply: it finishes on success and keeps
                // the user's changes for a retry on failure.
            }
        });
    }

    void RefreshView()
    {
        mListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Bound to the Looper of the thread that constructs the activity, so the finish and adapter
     * calls below run on that thread.
     */
    Handler mHandler = new Handler(new Handler.Callback(){ //当其他线程有数据传过来时，由handler线程来处理

        @SuppressWarnings("deprecation")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){

                case 0:
                    mLoadingDialog.close();
                    // Only result 0 finishes the activity; any other result keeps it open and
                    // shows a failure toast.
                    if(msg.arg1==0) {
                        Toast.makeText(EditMemberActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else  Toast.makeText(EditMemberActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    break;
                // Sent once the member's shares have been applied to the flags.
                case 1:
                    mListViewAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    if(msg.arg1 == 0){
                        finish();
                    }
                    else{
                        Toast.makeText(EditMemberActivity.this, "设置失败，请重试。", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class ListViewAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public ListViewAdapter() {
            this.mInflater= (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListLockShare.size();
        }

        @Override
        public Object getItem(int position) {
            return mListLockShare.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so that the icon's click listener below captures this row's entry.
            final LockShare lockShare = mListLockShare.get(position);

            if( convertView == null){
                convertView = mInflater.inflate(R.layout.lvi_member_dev, null);
            }

            // The row is recycled as is, but the name and the icon are both overwritten, so no
            // earlier lock's state shows.
            TextView textView = (TextView)convertView.findViewById(R.id.TvName);
            textView.setText(lockShare.Name);

            final ImageView IvDevShare=(ImageView)convertView.findViewById(R.id.IvDevShare);
            if(lockShare.ShareFlg)IvDevShare.setImageResource(R.drawable.shebei_list_turnon);
            else IvDevShare.setImageResource(R.drawable.shebei_list_turnoff);
            // The click flips the flag on this row's LockShare and swaps the icon directly. The
            // flag is only read when BtnOk is pressed.
            // The listener is set on every getView call, so a recycled row always toggles the
            // entry it currently shows.
            IvDevShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lockShare.ShareFlg = !lockShare.ShareFlg;
                    if(lockShare.ShareFlg) {
                        IvDevShare.setImageResource(R.drawable.shebei_list_turnon);
                    }
                    else {
                        IvDevShare.setImageResource(R.drawable.shebei_list_turnoff);
                    }
                }
            });

            convertView.setTag(lockShare);

            return convertView;
        }
    }

    /**
     * Per-lock share state: LockUid is compared with DevUid from the member reply, Name is shown
     * in the row, and ShareFlg is the switch that BtnOk reads.
     */
    class LockShare{
        String LockUid;
        String Name;
        boolean ShareFlg;
    }
}
