/*
 * Menu screen for adding a gateway, a door lock or a camera, and for opening device management. A
 * door lock needs a gateway: with none, a toast asks the user to add one first; with exactly one,
 * its uid goes straight to the add-lock screen; with several, the user picks one from a dialog.
 * The screen stays subscribed to the default EventBus for its lifetime and closes itself when an
 * add-device event reports success.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zennevex.smartlock.AddDoorlockActivity1;
import com.zennevex.smartlock.AddGwToNetActivity1;
import com.zennevex.smartlock.EventAddDev;
import com.zennevex.smartlock.R;
import com.zennevex.ys7ipcamera.AddYs7IpCameraActivity;
import com.daltenix.Account.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddNewDeviceActivity extends Activity {

    View mBack;
    Button mBtnAddDoorlock;
    Button mBtnAddGw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device);
        // The isRegistered guard stops register from being called twice for the same subscriber,
        // which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        ViewInit();
    }


    @Override
    protected void onDestroy() {
        // Unregistering here stops EventBus from keeping a reference to this activity and
        // delivering events to a destroyed screen.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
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

    void ViewInit(){
        mBack = findViewById(R.id.Back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Edit opens device management rather than an add flow.
        findViewById(R.id.Edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddNewDeviceActivity.this,DevManageActivity.class);
                startActivity(intent);
            }
        });

        mBtnAddGw = (Button)findViewById(R.id.BtnAddGw);
        mBtnAddGw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = AddGwToNetActivity1.BuildIntent(AddNewDeviceActivity.this);
                startActivity(intent);
            }
        });

        mBtnAddDoorlock = (Button)findViewById(R.id.BtnAddDoorlock);
        mBtnAddDoorlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gateway list is read from the shared UserInfo instance at click time, so it
                // includes gateways added since this screen opened.
                if (UserInfo.getInstance().mGwDlDevList.size() == 0){
                    Toast.makeText(AddNewDeviceActivity.this, "请先添加网关", Toast.LENGTH_SHORT).show();
                }else {
                    if (1 == UserInfo.getInstance().mGwDlDevList.size()){
                        Intent intent = AddDoorlockActivity1.BuildIntent(AddNewDeviceActivity.this, UserInfo.getInstance().mGwDlDevList.get(0).getUid());
                        startActivity(intent);
                    }else {
                        ShowSelGwDlg();
                    }
                }
            }
        });

        findViewById(R.id.BtnAddYs7IpCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AddYs7IpCameraActivity.BuildIntent(AddNewDeviceActivity.this);
                startActivity(intent);
            }
        });
    }

    void ShowSelGwDlg(){
        // The dialog items are the gateway uids in list order, so the index which from the click
        // maps straight back to mGwDlDevList.
        String gws[] = new String[UserInfo.getInstance().mGwDlDevList.size()];
        for (int i = 0;i<UserInfo.getInstance().mGwDlDevList.size();i++){
            gws[i] = UserInfo.getInstance().mGwDlDevList.get(i).getUid();
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("请选择您要添加的锁所在的网关");
        builder.setItems(gws, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = AddDoorlockActivity1.BuildIntent(AddNewDeviceActivity.this, UserInfo.getInstance().mGwDlDevList.get(which).getUid());
                startActivity(intent);
            }
        });
        builder.show();
    }


    /**
     * Runs on the main thread. A Result of 0 finishes this menu as well, so it is gone once an add
     * flow succeeds; any other result keeps it open.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void OnEventAddDev(EventAddDev eventAddDev){
        if (eventAddDev.Result == 0){
            finish();
        }
    }
}
