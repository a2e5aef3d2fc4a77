/*
 * Shows a lock's unlock and warning records on two tabs over a ViewPager, and can wipe all stored
 * records. The lock set is either the single lock in the intent or, when none is given, the user's
 * whole lock list from UserInfo. onCreate must run GetIntent, ViewInit, ContentInit and then
 * TabInit. TabInit needs the views found and the adapter installed before it can reach the two
 * tabs, and the intent flag then picks which tab opens first.
 */
package com.zennevex.smartlock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockRecord;

import java.util.ArrayList;
import java.util.List;

public class DoorlockAllRecordActivity extends FragmentActivity {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private List<String> mTabIndicatorsList;
    private List<Fragment> mTabFragmentList;
    private ContentPagerAdapter mContentPagerAdapter;

    List<DeviceProto.DoorLockDev> mDoorLockDevList = new ArrayList<DeviceProto.DoorLockDev>();
    boolean mDefaultUnLockRecord = true;

    /**
     * A null lock leaves out the extra, and the activity then shows records for every lock the
     * user has. defaultType true opens the unlock tab, false the warning tab.
     */
    public static Intent BuildIntent(Context context, boolean defaultType, DeviceProto.DoorLockDev doorLockDev) {
        Intent intent = new Intent(context, DoorlockAllRecordActivity.class);
        if(null != doorLockDev) {
            intent.putExtra("DoorLockByteArray", doorLockDev.toByteArray());
        }
        intent.putExtra("DefaultUnLockRecord", defaultType);
        return intent;
    }

    private void GetIntent() {
        byte[] doorLockBytes = this.getIntent().getByteArrayExtra("DoorLockByteArray");
        if(doorLockBytes != null) {
            try {
                DeviceProto.DoorLockDev DoorLockDev = DeviceProto.DoorLockDev.parseFrom(doorLockBytes);
                // A parse failure leaves the list empty, so the fragments get no UIDs.
                mDoorLockDevList.add(DoorLockDev);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        } else {
            // Assigns UserInfo's list object itself, so this activity reads the same list that
            // UserInfo holds.
            mDoorLockDevList = UserInfo.getInstance().mDoorLockDevList;
        }

        mDefaultUnLockRecord = this.getIntent().getBooleanExtra("DefaultUnLockRecord", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_doorlock_all_record);
        GetIntent();
        ViewInit();
        ContentInit();
        TabInit();
        if(mDefaultUnLockRecord) {
            // The tab indicator height is 0, so the selected state is shown by marking the custom
            // view selected as well as selecting the tab.
            mTabLayout.getTabAt(0).getCustomView().setSelected(true);
            mTabLayout.getTabAt(0).select();
        } else {
            mTabLayout.getTabAt(1).getCustomView().setSelected(true);
            mTabLayout.getTabAt(1).select();
        }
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

    void ViewInit() {
        this.findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        this.findViewById(R.id.DelAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DoorlockAllRecordActivity.this);
                builder.setTitle("提醒");
                builder.setMessage("您确认要清空全部的记录吗?");
                builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        mTabLayout.getSelectedTabPosition();
                        // Clears the whole shared record list, for every lock and not only the
                        // ones shown, then stores it and refreshes both tabs' list adapters.
                        DoorLockRecord.getInstance().mListRecord.clear();
                        DoorLockRecord.getInstance().StoreRecord();
                        ((DoorlockUnLockRecordFragment)mTabFragmentList.get(0)).mListViewAdapter.notifyDataSetChanged();
                        ((DoorlockWarningRecordFragment)mTabFragmentList.get(1)).mListViewAdapter.notifyDataSetChanged();
                    }
                });
                builder.show();
            }
        });
        mTabLayout = (TabLayout)this.findViewById(R.id.TabLayout);
        mViewPager = (ViewPager)this.findViewById(R.id.ViewPager);
    }

    private void TabInit() {
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setSelectedTabIndicatorHeight(0);

        ViewCompat.setElevation(mTabLayout, 10);

        // Builds the tabs from the adapter's pages, so two tabs exist only after ContentInit has
        // set the adapter. Their default titles are then replaced by custom views.
        mTabLayout.setupWithViewPager(mViewPager);

        TabLayout.Tab tab0 = mTabLayout.getTabAt(0);
        tab0.setCustomView(R.layout.tli_record_l);
        TextView tabTitle0 = (TextView) tab0.getCustomView().findViewById(R.id.TvTitle);
        tabTitle0.setText("开锁记录");
        View bg0 = tab0.getCustomView().findViewById(R.id.LayoutBg);
        bg0.setBackgroundResource(R.drawable.unlock_record);

        TabLayout.Tab tab1 = mTabLayout.getTabAt(1);
        tab1.setCustomView(R.layout.tli_record_r);
        TextView tabTitle1 = (TextView) tab1.getCustomView().findViewById(R.id.TvTitle);
        tabTitle1.setText("报警记录");
        View bg1 = tab1.getCustomView().findViewById(R.id.LayoutBg);
        bg1.setBackgroundResource(R.drawable.warning_record);
    }

    private void ContentInit() {
        mTabIndicatorsList = new ArrayList<>();
        mTabIndicatorsList.add("开锁记录");
        mTabIndicatorsList.add("报警记录");

        mTabFragmentList = new ArrayList<>();
        // Both fragments receive the same list of device UIDs (empty when the user has no lock:
        // TabInit needs both tabs).
        ArrayList<String> llst = new ArrayList<String>();
        for(DeviceProto.DoorLockDev dev : mDoorLockDevList) {
            llst.add(dev.getUid());
        }
        mTabFragmentList.add(DoorlockUnLockRecordFragment.NewInstance(llst));
        mTabFragmentList.add(DoorlockWarningRecordFragment.NewInstance(llst));

        mContentPagerAdapter = new ContentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mContentPagerAdapter);
    }

    /**
     * Returns the two fragments built in ContentInit, in list order. Position 0 is the unlock tab
     * and position 1 the warning tab, which the casts in the delete handler rely on.
     */
    class ContentPagerAdapter extends FragmentPagerAdapter {
        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mTabFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mTabFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabIndicatorsList.get(position);
        }
    }
}
