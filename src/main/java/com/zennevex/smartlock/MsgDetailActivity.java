/*
 * Shows one door-lock record passed in through BuildIntent. The record's fields travel as Intent
 * extras, and onCreate reads them back into mRecord. onCreate also starts a worker thread that
 * downloads the record's snapshot and hands the bitmap to mHandler, which runs on the main thread
 * and sets the image view. RefreshView runs on every resume and fills the name, user, unlock-kind
 * and time labels from mRecord, the device store and the nickname store. The delete button asks
 * for confirmation, then removes the record through the shared DoorLockRecord instance and closes
 * the screen.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.activity.MainActivity;
import com.zennevex.activity.SmartLockApp;
import com.daltenix.DoorLock.DoorLockDevice;
import com.daltenix.DoorLock.DoorLockRecord;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MsgDetailActivity extends Activity
{

    /**
     * Starts empty; GetIntentData fills it once, before any view or download uses it.
     */
    DoorLockRecord.Record mRecord = new DoorLockRecord.Record();
    ImageView             mIvSnapShot;
    TextView mTvName;
    TextView              mTvUser;
    TextView              mTvType;
    TextView              mTvTime;
    DoorLockRecord.DoorLockRecordNickName mDoorLockRecordNicName;
    String       mImgUrl;
    /**
     * Created with the activity on the main thread, so this callback runs there and may touch
     * views. When what is 0, obj carries the downloaded Bitmap. When what is 1, arg1 carries a
     * result code: 0 shows a success toast, opens MainActivity and finishes this screen, while any
     * other value only shows a failure toast.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingDialog.close();
                    // decodeStream returns null for data it can't decode, and in that case the
                    // image view is cleared.
                    mIvSnapShot.setImageBitmap((Bitmap) msg.obj);
                    break;
                case 1:
                    mLoadingDialog.close();
                    if ( 0 == msg.arg1 ){
                        Toast.makeText(MsgDetailActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MsgDetailActivity.this, MainActivity.class );
                        startActivity(intent);
                        MsgDetailActivity.this.finish();
                    }else {
                        Toast.makeText(MsgDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    private LoadingDialog mLoadingDialog;

    /**
     * Packs the shown fields into extras under the same keys that GetIntentData reads, so the
     * record can be rebuilt on the other side.
     */
    public static Intent BuildIntent(Context context, DoorLockRecord.Record record) {
        Intent intent = new Intent(context, MsgDetailActivity.class);

        intent.putExtra("Id", record.Id);
        intent.putExtra("DevUid", record.DevUid);
        intent.putExtra("DlUser", record.DlUser);
        intent.putExtra("Type", record.Type );

        intent.putExtra("Evt", record.Evt );
        intent.putExtra("Time", record.Time );

        return intent;
    }

    /**
     * A missing int extra reads back as 0 and a missing string extra as null.
     */
    void GetIntentData() {
        mRecord.Id = getIntent().getIntExtra("Id", 0);
        mRecord.DevUid = getIntent().getStringExtra("DevUid");
        mRecord.DlUser = getIntent().getStringExtra("DlUser");
        mRecord.Type = getIntent().getIntExtra("Type", 0);
        mRecord.Evt = getIntent().getIntExtra("Evt", 0);
        mRecord.Time = getIntent().getStringExtra("Time");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);

        // Must run before the snapshot address is built below, because that address uses
        // mRecord.Id.
        GetIntentData();
        ViewInit();
        // Created here so that it exists before onResume calls RefreshView.
        mDoorLockRecordNicName = new DoorLockRecord.DoorLockRecordNickName(SmartLockApp.mContext );
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");


        // The image name is the record Id plus .jpg, so record 42 fetches 42.jpg from the snapshot
        // folder.
        mImgUrl = "http://lockserver.example/smartlock/SnapShot/" + mRecord.Id + ".jpg";

        // Android does not allow network access on the main thread, so the fetch runs here and
        // only the result goes back through mHandler.
        new Thread(){
            @Override
            public void run() {
                try {

                    URL url = new URL(mImgUrl);
                    Log.d("TAG", mImgUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect phase is limited to five seconds; no read timeout is set
                    // here.
                    conn.setConnectTimeout(5000);
                    int code = conn.getResponseCode();

                    // Any status other than 200 only logs, so the image view keeps what the layout
                    // gives it.
                    if (code == 200) {
                        InputStream inputStream = conn.getInputStream();
                        Bitmap mBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = mBitmap;
                        mHandler.sendMessage(msg);
                    } else {
                        Log.d("TAG", "获取图片失败");
                    }
                    conn.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up device-name or nickname changes made while another
        // screen was in front.
        RefreshView();
    }

    private void ViewInit() {


        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgDetailActivity.this.finish();
            }
        });
        // On "yes", DelRecord is called and the screen closes at once, without waiting for a
        // result.
        findViewById( R.id.Del).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MsgDetailActivity.this).setTitle("提示")
                        .setMessage("您确定要删除此记录吗?")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DoorLockRecord.getInstance().DelRecord(mRecord.Id);
                                MsgDetailActivity.this.finish();
                            }
                        }).setNegativeButton("否", null).show();
            }
        });
        mIvSnapShot = (ImageView) findViewById(R.id.IvSnapShot);
        mTvName = (TextView) findViewById(R.id.TvName);
        mTvUser = (TextView) findViewById( R.id.TvUser);
        mTvType = (TextView) findViewById(R.id.TvType);
        mTvTime = (TextView) findViewById(R.id.TvTime);



    }

    void RefreshView(){
        // The device name falls back to the raw DevUid when it is null or empty.
        String DevName = DoorLockDevice.LoadDevice(mRecord.DevUid).Dev.getName();
        if ( DevName != null && DevName.length() > 0 ){
            mTvName.setText( DevName );
        }else {
            mTvName.setText( mRecord.DevUid );
        }

        // A stored nickname is preferred over the numeric user id.
        String UserName = mDoorLockRecordNicName.getString(mRecord.DevUid, mRecord.DlUser );
        if ( UserName.length() > 0 ){
            mTvUser.setText( UserName );
        }else {
            try {
                // Numeric user ids are zero-padded to three digits, so "7" shows as 用户:007. A
                // non-numeric or null id throws NumberFormatException and is shown as it is.
                mTvUser.setText( "用户:" + String.format("%03d", Integer.valueOf(mRecord.DlUser)) );
            }catch ( NumberFormatException e ) {
                mTvUser.setText( "用户:" + mRecord.DlUser );
            }
        }

        // Evt codes 1 to 6 name the unlock method; any other code keeps this default label.
        String type = "未知开锁类型";
        switch ( mRecord.Evt ) {
            case 0x01:
                type = "密码开锁";
                break;
            case 0x02:
                type = "卡片开锁";
                break;
            case 0x03:
                type = "指纹开锁";
                break;
            case 0x04:
                type = "远程开锁";
                break;
            case 0x05:
                type = "人脸识别开锁";
                break;
            case 0x06:
                type = "临时密码开锁";
                break;
        }
        mTvType.setText( type );
        mTvTime.setText( mRecord.Time );


    }

}
