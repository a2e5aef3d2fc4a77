/*
 * Lets the signed-in user share some of their door locks with another account. onCreate fills
 * mListLockShare with every lock in UserInfo's list whose stored AddBy equals the current user,
 * each starting unshared. The adapter shows these locks with a toggle that flips each entry's
 * ShareFlg. OK checks the account field and the selection, then calls UserApi.CheckUser, and on a
 * -1 result calls AddOrUpdateMember with the uids of the toggled-on locks. Both callbacks post
 * their error codes to mHandler, which shows toasts and closes the screen after a successful
 * share.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

public class AddMemberActivity extends Activity {
    RefreshListView mListView;
    EditText mEtUser;
    ListViewAdapter mListViewAdapter;
    List<LockShare> mListLockShare = new ArrayList<LockShare>();
    private LoadingDialog mLoadingDialog;

    /**
     * msg.what picks the step and arg1 carries its error code. Message 0 closes the loading dialog
     * and finishes on code 0, message 1 shows a toast and finishes only on code 0, and message 2
     * shows a toast only for codes 0 and -3.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what)
            {
                case 0:
                    mLoadingDialog.close();
                    if(0 == msg.arg1)
                    {
                        Toast.makeText(AddMemberActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else
                    {
                        Toast.makeText(AddMemberActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    if(0 == msg.arg1)
                    {
                        Toast.makeText(AddMemberActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                case 2:
                    switch(msg.arg1)
                    {
                        case 0: //-1为用户已存在，0为用户不存在
                            Toast.makeText(AddMemberActivity.this, "你输入的用户名不存在", Toast.LENGTH_SHORT).show();
                            break;
                        case -3:
                            Toast.makeText(AddMemberActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    break;
            }
            return false;
        }
    });

    public static Intent BuildIntent(Context context)
    {
        Intent intent = new Intent(context, AddMemberActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);

        // ViewInit must run before the adapter is attached below, because it assigns mListView.
        GetIntentData();
        ViewInit();

        mLoadingDialog = new LoadingDialog(AddMemberActivity.this, "正在处理，请稍候...");

        // Only locks whose AddBy matches the signed-in user are listed. For example, with three
        // locks of which one was added by another account, the list holds two rows, both with
        // ShareFlg false.
        for (DeviceProto.DoorLockDev tmpDev : UserInfo.getInstance().mDoorLockDevList)
        {
            String addBy = DoorLockDevice.LoadDevice(tmpDev.getUid()).AddBy;
            if(UserInfo.getInstance().mUser.equals(addBy))
            {
                LockShare ls = new LockShare();
                ls.Name = tmpDev.getName();
                ls.LockUid = tmpDev.getUid();
                ls.ShareFlg = false;
                mListLockShare.add(ls);
            }
        }

        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the rows from mListLockShare on each resume. The adapter already exists here
        // because onCreate runs before onResume.
        RefreshView();
    }

    void GetIntentData()
    {

    }

    private void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEtUser = (EditText)findViewById(R.id.EtUser);
        mListView = (RefreshListView)findViewById(R.id.ListView);

        findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input shorter than 11 characters is rejected as not a phone number, so a
                // 10-digit entry stops here.
                if(mEtUser.getText().toString().length() < 11)
                {
                    Toast.makeText(AddMemberActivity.this, "请输入正确的用户(手机号码)", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(mEtUser.getText().toString().equals(UserInfo.getInstance().mUser))
                {
                    Toast.makeText(AddMemberActivity.this, "您输入的是自己的账号", Toast.LENGTH_SHORT).show();
                    return;
                }

                List<String> DoorLockUidList = new ArrayList<String>();
                // Collects the uids of every toggled-on lock at click time. If none is selected,
                // the request is refused before any network call.
                for (LockShare tmpLs:mListLockShare)
                {
                    if(tmpLs.ShareFlg)
                    {
                        DoorLockUidList.add(tmpLs.LockUid);
                    }
                }
                if(DoorLockUidList.size() <= 0)
                {
                    Toast.makeText(AddMemberActivity.this, "最少要分享一把锁", Toast.LENGTH_SHORT).show();
                    return ;
                }

                UserApi.getInstance().CheckUser(mEtUser.getText().toString(), new UserApi.CheckUserRsp() {
                    @Override
                    public void OnResult(int iErrCode) {
                        // Every CheckUser result is posted as message 2, so mHandler can show a
                        // toast on the activity's thread when the user is missing or the network
                        // is down.
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = iErrCode;
                        mHandler.sendMessage(msg);
                        // A result of -1 means the account exists, and only then is sharing
                        // attempted. Its result comes back as message 1.
                        if(-1 == iErrCode)
                        {
                            UserApi.getInstance().AddOrUpdateMember(mEtUser.getText().toString(),DoorLockUidList,
                                    new UserApi.AddOrUpdateMemberRsp() {
                                @Override
                                public void OnResult(int iErrCode) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.arg1 = iErrCode;
                                    mHandler.sendMessage(msg);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void RefreshView()
    {
        mListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Row model holding the lock's uid and name from UserInfo, plus ShareFlg, which the row toggle
     * changes and the OK handler reads.
     */
    class LockShare
    {
        String LockUid;
        String Name;
        boolean ShareFlg;
    }

    class ListViewAdapter extends BaseAdapter
    {
        LayoutInflater mInflater;

        public ListViewAdapter()
        {
            // Gets the inflater through the application context. Rows are later inflated with no
            // parent.
            mInflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListLockShare.size();
        }

        @Override
        public Object getItem(int i) {
            return mListLockShare.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Each row's id is its position.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may be recycled, so every call resets the name, icon and click listener from
            // this position's LockShare. The share state lives in ShareFlg, not in the view.
            final LockShare lockShare =  mListLockShare.get(position);

            if(convertView == null)
            {
                convertView = mInflater.inflate(R.layout.lvi_member_dev,null);
            }

            TextView TvDevName = (TextView)convertView.findViewById(R.id.TvName);
            TvDevName.setText(lockShare.Name);

            final ImageView IvDevShare = (ImageView)convertView.findViewById(R.id.IvDevShare);
            if(lockShare.ShareFlg)
            {
                IvDevShare.setImageResource(R.drawable.shebei_list_turnon);
            }
            else
            {
                IvDevShare.setImageResource(R.drawable.shebei_list_turnoff);
            }
            IvDevShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the model flag and updates the icon at once, so the change shows
                    // without calling notifyDataSetChanged.
                    lockShare.ShareFlg = !lockShare.ShareFlg;
                    if(lockShare.ShareFlg)
                    {
                        IvDevShare.setImageResource(R.drawable.shebei_list_turnon);
                    }
                    else
                    {
                        IvDevShare.setImageResource(R.drawable.shebei_list_turnoff);
                    }
                }
            });

            // Tags the row with its LockShare so the item can be reached from the view.
            convertView.setTag(lockShare);
            return convertView;
        }
    }
}
