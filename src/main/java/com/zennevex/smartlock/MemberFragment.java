/*
 * Lists the account's members and lets the user open, add or delete them. Refresh asks UserApi for
 * the member list, and its reply is turned into a new list of Member objects and sent as message
 * 0. That message swaps mMemberList, redraws, and shows either the list or the no-member layout.
 * Refresh runs on each onResume, so returning from the edit or add screen reloads the list. A
 * confirmed long press calls AddOrUpdateMember with a null second argument, and its result
 * (message 1) reloads on 0 or shows a toast otherwise. The host activity must be a MainActivity,
 * because onCreateView casts it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.activity.MainActivity;
import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberFragment extends Fragment {
    public View mRootView;
    /**
     * Set in onCreateView by a cast, so a host of another type throws ClassCastException. The
     * adapter and the back button depend on it.
     */
    public MainActivity mParentActivity;

    RefreshListView mListView;
    ListViewAdapter mListViewAdapter;
    View mLayoutNoMember;

    /**
     * Starts empty and is replaced as a whole by message 0.
     */
    List<Member> mMemberList = new ArrayList<>();

    LoadingDialog mLoadingDialog;

    /**
     * The arguments are an empty bundle; GetArgument reads nothing from them.
     */
    public static MemberFragment NewInstance() {
        final Bundle bundle = new Bundle();
        final MemberFragment fragment = new MemberFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_member, null);
        // Must be set before the adapter is built, because the adapter's constructor uses it to
        // get the inflater.
        mParentActivity = (MainActivity)getActivity();

        GetArgument();

        ViewInit();

        // Built after ViewInit, which finds mListView.
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Member that getView stored on the row view; its User value identifies whom
                // to edit.
                Member member = (Member) view.getTag();

                Intent intent = EditMemberActivity.BuildIntent(mParentActivity, member.User);
                startActivity(intent);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                new AlertDialog.Builder(mParentActivity)
                        .setTitle("提示")
                        .setMessage("您确定要删除此成员吗?")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Member member = (Member) view.getTag();
                                // Passes null as the second argument for the member the user
                                // confirmed. The result comes back as message 1.
                                UserApi.getInstance().AddOrUpdateMember(member.User, null, new UserApi.AddOrUpdateMemberRsp() {
                                    @Override
                                    public void OnResult(int ret) {
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.arg1 = ret;
                                        mHandler.sendMessage(msg);
                                    }
                                });
                            }
                        }).setNegativeButton("否", null).show();
                // Returning true consumes the long press, so the item click does not also open the
                // edit screen.
                return true;
            }
        });
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the first show and each return from the edit or add
        // screen.
        Refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    void ViewInit()
    {
        mRootView.findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back control opens or closes the host's menu rather than leaving the screen.
                mParentActivity.ToggleMenu();
            }
        });
        mRootView.findViewById(R.id.Add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AddMemberActivity.BuildIntent(getActivity());
                startActivity(intent);
            }
        });
        mListView = (RefreshListView) mRootView.findViewById(R.id.ListView);
        mLayoutNoMember = mRootView.findViewById(R.id.LayoutNoMember);
    }

    /**
     * what 0 follows a successful reload and carries the new member list in obj; what 1 carries the
     * delete result in arg1.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    mMemberList = (List<Member>) msg.obj;
                    mListViewAdapter.notifyDataSetChanged();
                    // The list shows when at least one member exists, the no-member layout
                    // otherwise.
                    if(mMemberList.size() > 0)
                    {
                        mListView.setVisibility(View.VISIBLE);
                        mLayoutNoMember.setVisibility(View.GONE);
                    }
                    else
                    {
                        mListView.setVisibility(View.GONE);
                        mLayoutNoMember.setVisibility(View.VISIBLE);
                    }
                }break;
                case 1:{
                    // A value of 0 means the delete call succeeded.
                    int ret = msg.arg1;
                    if(ret == 0)
                    {
                        // Reloads, so the deleted member disappears only once the server's new
                        // list arrives.
                        Refresh();
                    }
                    else {
                        Toast.makeText(mParentActivity, "通信失败", Toast.LENGTH_SHORT).show();
                    }
                }break;
            }

            return false;
        }
    });

    void Refresh()
    {
        UserApi.getInstance().GetMember(new UserApi.GetMemberRsp(){
            public void OnResult(int result, JSONObject rsp)
            {
                if (result == 0) {
                    // A new list is built here and replaces the field in message 0, on the thread
                    // where the adapter reads mMemberList.
                    List<Member> memberList = new ArrayList<Member>();
                    // Each element's "NickName" and "User" are read with optString, which gives an
                    // empty string for a missing key.
                    JSONArray list = rsp.optJSONArray("Data");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jObj = list.optJSONObject(i);
                        Member member = new Member();
                        member.NickName = jObj.optString("NickName");
                        member.User = jObj.optString("User");

                       memberList.add(member);
                    }

                    Message msg = new Message();
                    msg.what = 0;
                    // arg1 is always 0 here, because message 0 is sent only on success, and the
                    // handler ignores it.
                    msg.arg1 = result;
                    msg.obj = memberList;
                    mHandler.sendMessage(msg);
                }
            }});
    }

    /**
     * Holds one member row: the nickname that is shown and the User value that the edit and delete
     * actions use.
     */
    class Member
    {
        String NickName;
        String User;
    }
    class ListViewAdapter extends BaseAdapter {
        LayoutInflater mInflater = null;
        public ListViewAdapter() {
            super();

            // The inflater comes from the host's application context and is used for every row.
            mInflater = (LayoutInflater) mParentActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mMemberList.size();
        }

        @Override
        public Object getItem(int i) {
            return mMemberList.get(i);
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Member msg = mMemberList.get(position);

            View v = convertView;
            // Reuses a recycled row view when the list passes one.
            if (v == null) {
                v = mInflater.inflate(R.layout.lvi_member, null);
            }

            TextView nickName = (TextView) v.findViewById(R.id.TvNickName);
            nickName.setText(msg.NickName);

            TextView user = (TextView) v.findViewById(R.id.TvUser);
            user.setText(msg.User);
            // The tag lets the click and long-press listeners get the Member back.
            v.setTag(msg);
            return v;
        }
    }

    /**
     * Left empty; NewInstance stores no arguments to read.
     */
    private void GetArgument() {

    }
}
