/*
 * Lists every gateway, lock and camera of the current account and opens each one's detail page on
 * tap. onResume rebuilds the rows from UserInfo each time. mIntents is kept in step with the rows,
 * so a tapped position indexes straight into it.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zennevex.ipcamera.IpCameraInfoActivity;
import com.zennevex.smartlock.DoorLockInfoActivity;
import com.zennevex.smartlock.GwDlInfoActivity;
import com.zennevex.smartlock.R;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto.DoorLockDev;
import com.daltenix.DeviceProto.GwDlDev;
import com.daltenix.DeviceProto.IpCameraDev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备管理：列出账号下的网关、门锁和摄像机，点击进入各自的设置页。
 */
public class DevManageActivity extends Activity {
    private ListView mListView;
    /**
     * Index i holds the intent for row i; AddRow appends to both lists together to keep them
     * aligned.
     */
    private final List<Intent> mIntents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_manage);

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (ListView) findViewById(R.id.ListView);
        mListView.setEmptyView(findViewById(R.id.TvTipsNoData));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(mIntents.get(position));
            }
        });
    }

    // 详情页会修改设备列表，每次回到本页都重新读取
    @Override
    protected void onResume() {
        super.onResume();
        List<Map<String, String>> rows = new ArrayList<>();
        // Cleared before rebuilding, otherwise old intents would stay at the front and positions
        // would open the wrong device.
        mIntents.clear();
        UserInfo info = UserInfo.getInstance();
        // The order is gateways, then locks, then cameras; row positions and mIntents follow this
        // order.
        for (GwDlDev dev : info.mGwDlDevList) {
            AddRow(rows, "[网关] " + dev.getName(), dev.getUid(), GwDlInfoActivity.BuildIntent(this, dev.getUid()));
        }
        for (DoorLockDev dev : info.mDoorLockDevList) {
            AddRow(rows, "[门锁] " + dev.getName(), dev.getUid(), DoorLockInfoActivity.BuildIntent(this, dev.getUid()));
        }
        for (IpCameraDev dev : info.mIpCameraDevList) {
            AddRow(rows, "[摄像机] " + dev.getName(), dev.getUid(), IpCameraInfoActivity.BuildIntent(this, dev.getUid()));
        }
        // SimpleAdapter puts "Name" into text1 and "Uid" into text2 of the two-line platform
        // layout.
        mListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"Name", "Uid"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void AddRow(List<Map<String, String>> rows, String name, String uid, Intent intent) {
        Map<String, String> row = new HashMap<>();
        row.put("Name", name);
        row.put("Uid", uid);
        rows.add(row);
        mIntents.add(intent);
    }
}
