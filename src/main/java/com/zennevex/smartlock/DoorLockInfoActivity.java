/*
 * Shows and edits one door lock's settings: name, two notification switches and a bound camera
 * serial, plus delete and links to record, parameter and temporary-password screens. onCreate
 * loads the cached DoorLockDevice and splits its NotifyFlg into two booleans, and RefreshView
 * writes them into the views on each resume. Save and delete go through UserApi; each callback
 * posts a cache update to mHandler, then sends message 0, which closes the dialog and on success
 * returns to MainActivity. The camera-binding screen returns a serial through onActivityResult,
 * shown by message 2 and sent with the next save.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.activity.MainActivity;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockDevice;

import org.json.JSONObject;

public class DoorLockInfoActivity extends Activity {

    private String mUid ;
    EditText mEtName ;
    TextView mTvType ;
    TextView mTvModel ;
    TextView mTvVendor ;
    TextView mTvUid ;
    TextView mTvGwUid ;
    TextView mTvYsIpcSerialNo ;
    Button mBtnDel ;

    ImageView mIvUnLockRecordNotify ;
    ImageView mIvWarningRecordNotify ;

    /**
     * Local copies of the NotifyFlg bits, toggled by taps and packed back on save; the initial
     * values are replaced in onCreate.
     */
    boolean mUnLockNotify = false ;
    boolean mWarningNotify = true ;

    DoorLockDevice mDoorLockDevice ;

    private LoadingDialog mLoadingDialog ;

    /**
     * Serial returned by the camera-binding screen; it only feeds the text view, and Save reads
     * the serial back from that view.
     */
    String mYsSerialNo ;

    /**
     * Stores the uid under the "Uid" key that GetIntentData reads.
     */
    public static Intent BuildIntent(Context _Context, String _Uid)
    {
        Intent intent = new Intent(_Context, DoorLockInfoActivity.class);

        intent.putExtra("Uid", _Uid);

        return  intent ;
    }

    void GetIntentData()
    {
        mUid = getIntent().getStringExtra("Uid") ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorlock_info);

        GetIntentData();

        ViewInit() ;

        mLoadingDialog = new LoadingDialog(DoorLockInfoActivity.this, "正在处理，请稍候...") ;

        // Loaded after ViewInit; the listeners that read mDoorLockDevice can only run once
        // onCreate has returned.
        mDoorLockDevice = DoorLockDevice.LoadDevice(mUid) ;

        // Bit 1: unlock notification, bit 0: warning notification
        mUnLockNotify = (mDoorLockDevice.NotifyFlg & 0x02) != 0 ;
        mWarningNotify = (mDoorLockDevice.NotifyFlg & 0x01) != 0 ;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a name typed but not saved is replaced by the cached name on
        // return from a child screen.
        RefreshView();


    }

    private void ViewInit() {

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed by handler message 0 when the result arrives.
                mLoadingDialog.show() ;

                // A copy built from the cached proto; the cached device is changed only once the
                // server reports success.
                DeviceProto.DoorLockDev.Builder _Dev = mDoorLockDevice.Dev.toBuilder() ;

                _Dev.setName(mEtName.getText().toString()) ;

                DeviceProto.DoorLockDev Dev = _Dev.build() ;

                UserApi.DevItem Item = new UserApi.DevItem() ;

                Item.Type = Dev.getDevType().getNumber() ;
                Item.Uid = Dev.getUid() ;
                Item.Data = Dev.toByteArray() ;
                // Rebuilt from the two switches: unlock on and warning off gives 0x02, both on
                // give 0x03, both off leave 0.
                Item.NotifyFlg =0 ;

                if(mUnLockNotify)
                {
                    Item.NotifyFlg |= 0x02 ;
                }

                if(mWarningNotify)
                {
                    Item.NotifyFlg |= 0x01 ;
                }

                // Taken from the text view, so a serial picked in the binding screen is saved with
                // this request.
                Item.ExtData = mTvYsIpcSerialNo.getText().toString() ;

                UserApi.getInstance().AddOrUpdateDev(Item, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int _Result, JSONObject _Data) {

                        // The cache update below is posted to mHandler ahead of the result, so
                        // UserInfo's list is only changed on the main thread, which also reads it,
                        // and is already updated when the handler opens the main screen.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(_Result == 0)
                                {
                                    // Replaces every entry with this uid in the user's list by the
                                    // new proto, then stores the device record with the new name,
                                    // flags and serial.
                                    for (int i = 0; i < UserInfo.getInstance().mDoorLockDevList.size(); i++) {
                                        if (UserInfo.getInstance().mDoorLockDevList.get(i).getUid().equals(mDoorLockDevice.Dev.getUid())) {
                                            UserInfo.getInstance().mDoorLockDevList.set(i, Dev);
                                        }
                                    }

                                    DoorLockDevice Device = DoorLockDevice.LoadDevice(mDoorLockDevice.Dev.getUid());

                                    Device.Dev = Dev;
                                    Device.NotifyFlg = Item.NotifyFlg;
                                    Device.YsIpcSerialNo = Item.ExtData;

                                    DoorLockDevice.StoreDevice(mDoorLockDevice.Dev.getUid(), Device);
                                }
                            }
                        });

                        Message msg = mHandler.obtainMessage() ;
                        msg.what = 0 ;
                        msg.arg1 = _Result ;
                        mHandler.sendMessage(msg) ;

                    }
                } ) ;
            }
        });

        mEtName = (EditText) findViewById(R.id.EtName);
        mTvType = (TextView)findViewById(R.id.type_txt) ;
        mTvUid = (TextView)findViewById(R.id.uid_txt) ;
        mTvVendor =(TextView) findViewById(R.id.changshan_txt) ;
        mTvModel =(TextView)findViewById(R.id.xinghao_txt) ;
        mEtName = (EditText)findViewById(R.id.EtName) ;
        mBtnDel = (Button)findViewById(R.id.delete_device_btn) ;
        mTvGwUid = (TextView) findViewById(R.id.TvGwUid);
        mTvYsIpcSerialNo = (TextView) findViewById(R.id.TvYsIpcSerialNo);

        findViewById(R.id.LayoutYsIpcSerial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = BindYsIpcActivity.BuildIntent(DoorLockInfoActivity.this,mDoorLockDevice.YsIpcSerialNo) ;
                startActivityForResult(intent, 0);
            }
        });


        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the server to delete this uid as a door lock; no dialog is shown here,
                // while message 0's close call is shared with Save.
                UserApi.getInstance().DelDev(mUid, DeviceProto.DEV_TYPE.DOORLOCK.getNumber(), new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(final int _Result) {

                        // As for Save: the removal runs on the main thread, before the result.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(_Result == 0)
                                {
                                    // Removes the first entry with this uid and stores the user;
                                    // the break right after remove keeps the for-each from
                                    // iterating over the changed list.
                                    for (DeviceProto.DoorLockDev info : UserInfo.getInstance().mDoorLockDevList) {
                                        if(info.getUid().equals(mUid))
                                        {
                                            UserInfo.getInstance().mDoorLockDevList.remove(info);

                                            UserInfo.getInstance().StoreUser();

                                            break ;
                                        }
                                    }
                                }
                            }
                        });

                        Message msg = mHandler.obtainMessage() ;
                        msg.what = 0 ;
                        msg.arg1 = _Result ;
                        mHandler.sendMessage(msg) ;

                    }
                });

            }
        });


        findViewById(R.id.LayoutSyncTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorlockSetParamActivity.BuildIntent(DoorLockInfoActivity.this,mUid) ;
                startActivity(intent);
            }
        });

        mIvUnLockRecordNotify = (ImageView) findViewById(R.id.IvUnLockRecordNotify) ;
        mIvUnLockRecordNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Changes only the local flag and icon; nothing reaches the server until Save.
               mUnLockNotify = !mUnLockNotify ;
                RefreshView();
            }
        });

        mIvWarningRecordNotify = (ImageView)findViewById(R.id.IvWarningRecordNotify) ;
        mIvWarningRecordNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWarningNotify = !mWarningNotify ;
                RefreshView();
            }
        });

        findViewById(R.id.LayoutRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorlockRecordActivity.BuildIntent(DoorLockInfoActivity.this,mDoorLockDevice.Dev) ;
                startActivity(intent) ;
            }
        });

        findViewById(R.id.LayoutWarningRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorlockWarningRecordActivity.BuildIntent(DoorLockInfoActivity.this,mDoorLockDevice.Dev) ;
                startActivity(intent) ;
            }
        });

        findViewById(R.id.LayoutTempPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorlockAddTempPwdActivity.BuildIntent(DoorLockInfoActivity.this,mDoorLockDevice.Dev) ;
                startActivity(intent);
            }
        });

        findViewById(R.id.LayoutName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Writes the cached device's fields and the two switch states into the views; the name comes
     * from the cached device, not from earlier edits.
     */
    void RefreshView()
    {
        mEtName.setText(mDoorLockDevice.Dev.getName());

        mTvType.setText("智能锁");

        mTvUid.setText(mDoorLockDevice.Dev.getUid());

        mTvVendor.setText(mDoorLockDevice.Dev.getVendor());

        mTvModel.setText(mDoorLockDevice.Dev.getModel());

        mTvGwUid.setText(mDoorLockDevice.Dev.getGwUid());

        // onActivityResult runs just before onResume, so this line first shows the cached serial;
        // the queued message 2 then replaces it with the returned one.
        mTvYsIpcSerialNo.setText(mDoorLockDevice.YsIpcSerialNo);

        mIvUnLockRecordNotify.setImageResource(mUnLockNotify?R.drawable.shebei_list_turnon:R.drawable.shebei_list_turnoff);

        mIvWarningRecordNotify.setImageResource(mWarningNotify?R.drawable.shebei_list_turnon:R.drawable.shebei_list_turnoff);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 with result 1 from the binding screen carries "YsSerialNo"; any other result
        // leaves the shown serial as it was.
        if( requestCode == 0 && resultCode == 1) {
            mYsSerialNo = data.getStringExtra("YsSerialNo");
            mHandler.sendEmptyMessage(2) ;
        }
    }

    /**
     * Main-thread handler: 0 handles the save or delete result, 1 is handled the same way, and 2
     * shows the returned serial; it always returns false.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // arg1 is the UserApi result, 0 meaning success; success opens MainActivity and
                // finishes this screen, while failure keeps it open with the edits in place.
                case 0: {
                    mLoadingDialog.close() ;

                    if(msg.arg1 == 0)
                    {
                        Toast.makeText(DoorLockInfoActivity.this,"操作成功",Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(DoorLockInfoActivity.this,MainActivity.class) ;
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Toast.makeText(DoorLockInfoActivity.this,"操作失败",Toast.LENGTH_SHORT).show();

                    }

                    break;
                }

                case 1: {
                    mLoadingDialog.close() ;

                    if(msg.arg1 == 0)
                    {
                        Toast.makeText(DoorLockInfoActivity.this,"操作成功",Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(DoorLockInfoActivity.this,MainActivity.class) ;
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Toast.makeText(DoorLockInfoActivity.this,"操作失败",Toast.LENGTH_SHORT).show();

                    }

                    break;
                }

                case 2: {

                    // Only shown here; it is stored on the server by the next Save, which reads
                    // this view.
                    mTvYsIpcSerialNo.setText(mYsSerialNo) ;


                    break;
                }

            }
            return false;
        }
    });
}
