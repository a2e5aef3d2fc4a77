/*
 * Lets the user pick a date and time and sends it to one door lock through DoorLockApi, for a lock
 * whose UID arrives in the intent made by BuildIntent. onCreate reads the UID, wires the views,
 * then looks the lock up in UserInfo, because the send needs the lock's gateway UID. Pressing OK
 * shows a loading dialog and calls CanboSyncTime. The callback passes the error code as a message
 * to mHandler, which closes the dialog, shows a toast and finishes on success.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;

public class DoorlockSetParamActivity extends Activity implements View.OnClickListener{
    LoadingDialog mLoadingDialog;

    DeviceProto.DoorLockDev    mDoorLockDev;

    TextView     mTvDate;
    TextView     mTvTime;

    DatePicker   mDatePicker;
    TimePicker   mTimePickdr;

    View         mBack;

    EditText     mEtPwd;

    String       mDoorLockUid;
    boolean      mShow;

    /**
     * Callers start the screen through this, so the extra's key matches the one GetIntent reads.
     */
    public static Intent BuildIntent(Context context, String doorLockUid) {
        Intent intent = new Intent(context, DoorlockSetParamActivity.class);
        intent.putExtra("DoorLockUid", doorLockUid);
        return intent;
    }

    private void GetIntent() {
        Intent intent = getIntent();
        mDoorLockUid = intent.getStringExtra("DoorLockUid");
    }

    /**
     * Result messages use what 0 with the device error code in arg1. Code 0 shows a success toast
     * and closes the screen, 1 shows a wrong-password toast, and any other code shows a
     * communication-failure toast while leaving the screen open to try again.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0){
                mLoadingDialog.close();
                if (msg.arg1 == 0){
                    Toast.makeText(DoorlockSetParamActivity.this, "设置成功", Toast.LENGTH_LONG).show();
                    finish();
                }else if (1 == msg.arg1){
                    Toast.makeText(DoorlockSetParamActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(DoorlockSetParamActivity.this, "通信失败", Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorlock_setparam);
        GetIntent();
        ViewInit();
        // The lookup needs the UID that GetIntent set, so it must run after it; the lock record
        // supplies the gateway UID used when sending the time.
        mDoorLockDev = UserInfo.getInstance().GetDoorLockDev(mDoorLockUid);
        if (null == mDoorLockDev){
            Toast.makeText(this, "找不到门锁", Toast.LENGTH_SHORT).show();
            finish();
        }
        mLoadingDialog = new LoadingDialog(this, "正在处理中，请稍候...");
        // Nothing later sets another result, so the caller sees RESULT_CANCELED even after a
        // successful send.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDoorLockDev != null) {
            // mShow is true between onStart and onStop, and only for a lock that was found.
            mShow = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        mShow = false;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int Id = v.getId();
        switch (Id){
        }
    }

    void ViewInit() {
        mBack = findViewById(R.id.Back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTvDate = (TextView) findViewById(R.id.TvDate);
        mTvTime = (TextView) findViewById(R.id.TvTime);
        mDatePicker = (DatePicker) findViewById(R.id.DatePicker);
        mTimePickdr = (TimePicker) findViewById(R.id.TimePicker);
        // Shows hours as 0 to 23, the same range as the hour value packed into the time bytes.
        mTimePickdr.setIs24HourView(true);

        mEtPwd = (EditText) findViewById(R.id.EtPwd);
        
        CheckBox mCb = (CheckBox) findViewById(R.id.CbShowPwd);
        mCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password in plain text; unchecked masks it again.
                if (b){
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        
        View button = findViewById(R.id.BtnOk);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until mHandler receives the callback's result and closes it.
                mLoadingDialog.show();;
                // The year is sent in one byte as an offset from 2000, so 2024 becomes 24.
                int Year = mDatePicker.getYear() - 2000;;
                // DatePicker months count from 0, hence the +1 when the array is built.
                int Month = mDatePicker.getMonth();
                int Day = mDatePicker.getDayOfMonth();
                int Hour = mTimePickdr.getCurrentHour();
                int Minute = mTimePickdr.getCurrentMinute();
                // For 5 March 2024 at 14:07 the array is {24, 3, 5, 14, 7, 0}; the sixth byte is
                // always 0.
                byte[] time = {(byte) (Year), (byte) (Month + 1),(byte) Day,(byte) Hour, (byte) Minute, 0};
                // The callback only forwards the error code through mHandler, so the dialog and
                // toasts are handled on the activity's thread.
                DoorLockApi.getInstance().CanboSyncTime(mDoorLockDev.getGwUid(), mDoorLockUid, time,  new DoorLockApi.CanboSyncTimeRsp() {
                    @Override
                    public void OnResult(int err) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = err;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        });
    }
}
