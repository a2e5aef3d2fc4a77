/*
 * Shows one door lock's status screen. onCreate reads the uid and online flag from the intent,
 * loads the cached DoorLockDevice for the title and battery level, and builds the loading dialog.
 * Each onResume starts a 60-second timer that polls the lock's online status and also logs in to
 * the lock's gateway; onPause stops the timer. Background callbacks reach the views only through
 * mHandler messages: 0 marks the lock open for ten seconds, 1 carries the login result, and 2
 * redraws the view. Unlocking needs a finished login, so a tap made before login records the
 * pending action in mToDo and the login result then starts it.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.DoorLock.DoorLockDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoorLockActivity extends Activity {
    /**
     * Uid from the launching intent; used to load the cached device, for the status poll and for
     * the child screens.
     */
    private String mUid ;
    /**
     * Starts from the intent's "Online" extra (false when absent), then is overwritten by every
     * successful status poll.
     */
    boolean mIsOnline ;
    /**
     * True during the ten seconds after a reported unlock; unlock taps are refused while it is
     * set.
     */
    boolean mIsLockOpen = false ;

    View mLayoutBg1, mLayoutBg2 ;

    TextView mTvTitle ;

    ImageView mIvBattCap ;
    TextView mTvBattCap ;

    ImageView mIvLockStatus ;
    TextView mTvLockStatus ;

    View mLayoutUnlock ;

    View mLayoutTempPwd ;

    /**
     * Percentage drawn by ShowBattery; seeded from the cached device in onCreate and replaced by
     * the poll's "BattCap" field.
     */
    int mBattCap ;

    /**
     * Created in onResume and cancelled and cleared in onPause, so polling runs only while the
     * screen is in the foreground.
     */
    Timer mTimer ;
    TimerTask mTimerTask ;

    DoorLockDevice mDoorLockDevice ;

    // Action to run once the gateway login succeeds: 1 = unlock, 2 = add temporary password
    int mToDo = 0 ;

    private LoadingDialog mLoadingDialog;

    /**
     * Set when the gateway login reports result 0 and never cleared here, so later GwLogin calls
     * return at once.
     */
    boolean mIsLogin = false ;
    /**
     * True from the start of GwLogin until its callback arrives; an unlock tap in that window
     * reopens the dialog instead of starting a second login.
     */
    boolean mIsLoginProgress = false ;

    /**
     * Packs the uid and online flag under the "Uid" and "Online" keys that GetIntentData reads
     * back.
     */
    public static Intent BuildIntent(Context _Context, String _Uid, boolean _IsOnline)
    {
        Intent intent = new Intent(_Context,DoorLockActivity.class);

        intent.putExtra("Uid", _Uid);
        intent.putExtra("Online", _IsOnline);

        return intent;
    }

    void GetIntentData()
    {
        mUid = getIntent().getStringExtra("Uid");
        mIsOnline = getIntent().getBooleanExtra("Online", false) ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorlock);

        GetIntentData();

       ViewInit();

        mDoorLockDevice = DoorLockDevice.LoadDevice(mUid) ;

        // The title falls back to the uid when the stored name is empty.
        if(mDoorLockDevice.Dev.getName().length() > 0) {
            mTvTitle.setText(mDoorLockDevice.Dev.getName());
        }
        else
        {
            mTvTitle.setText(mDoorLockDevice.Dev.getUid());
        }

        mBattCap = mDoorLockDevice.BattCap;

        // Shown by GwLogin, or by an unlock tap while a login is pending; closed by handler
        // message 1.
        mLoadingDialog = new LoadingDialog(this, "正在连接智能锁网关，请稍候...");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh Timer on each resume, since a cancelled Timer cannot be scheduled again; delay 0
        // makes the first poll run at once, then every 60000 ms on the timer's own thread.
        mTimer = new Timer() ;
        mTimerTask = new TimerTask60S();
        mTimer.schedule(mTimerTask, 0, 60000);

         GwLogin() ;

        // Draws with the values known now; the poll's message 2 redraws once fresh data arrives.
        ShowView();

    }


    @Override
    public void onPause() {

        // Cancels task and timer and drops the reference, so the next onResume builds a new pair.
        if(mTimer != null)
        {
            if(mTimerTask != null)
            {
                mTimerTask.cancel();
            }
            mTimer.cancel();
            mTimer = null ;
        }


        super.onPause();
    }

    private void ViewInit() {

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.Setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorLockInfoActivity.BuildIntent(DoorLockActivity.this,mUid) ;
                startActivity(intent);
            }
        });

        mLayoutBg1 = findViewById(R.id.LayoutBg1);
        mLayoutBg2 = findViewById(R.id.LayoutBg2);

        mTvTitle = (TextView)findViewById(R.id.TvTitle);

        mIvBattCap = (ImageView) findViewById(R.id.IvBattCap);
        mTvBattCap = (TextView) findViewById(R.id.TvBattCap);

        mIvLockStatus = (ImageView) findViewById(R.id.IvLockStatus) ;
        mTvLockStatus = (TextView)findViewById(R.id.TvLockStatus) ;

        mLayoutUnlock = findViewById(R.id.LayoutUnlock) ;
        mLayoutUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // While the lock is shown open, the tap only raises a toast.
                if(mIsLockOpen == true)
                {
                    Toast.makeText(DoorLockActivity.this,"锁已经打开，请等锁关闭后再试。",Toast.LENGTH_SHORT).show();
                    return  ;
                }

                // With a login, the control screen opens with request code 0 so onActivityResult
                // can catch a reported unlock; without one, mToDo = 1 lets the login result open
                // it later, or drop it on failure.
                if(mIsLogin == true) {
                    Intent intent = DoorlockCtrlActivity.BuildIntent(DoorLockActivity.this, mUid);
                    startActivityForResult(intent, 0);
                }
                else
                {
                    if(mIsLoginProgress)
                    {
                        mLoadingDialog.show();
                    }
                    else
                    {
                        GwLogin();
                    }
                    mToDo = 1 ;
                }
            }
        });

        mLayoutTempPwd = findViewById(R.id.LayoutTempPwd) ;
        mLayoutTempPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorlockAddTempPwdActivity.BuildIntent(DoorLockActivity.this,mDoorLockDevice.Dev) ;
                startActivity(intent);
            }
        });

        findViewById(R.id.LayoutUnlockRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DoorlockRecordActivity.BuildIntent(DoorLockActivity.this,mDoorLockDevice.Dev) ;
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 on request 0 means the control screen reported an unlock; it is routed
        // through message 0 to show the open state.
        if( requestCode == 0 && resultCode == 1) {
            mHandler.sendEmptyMessage(0);
        }
    }

    void ShowView()
    {
        ShowBattery(mBattCap);

        // Offline greys both backgrounds and disables the unlock row at half opacity; the online
        // branch re-enables the row but leaves the backgrounds as they are.
        if (mIsOnline) {

            mLayoutUnlock.setEnabled(true);
            mLayoutUnlock.setAlpha(1.0f);

            mTvLockStatus.setText("已关锁");

        } else {
            mLayoutBg1.setBackgroundResource(R.color.GRAY1);
            mLayoutBg2.setBackgroundResource(R.color.GRAY1);

            mLayoutUnlock.setEnabled(false);
            mLayoutUnlock.setAlpha(0.5f);

            mTvLockStatus.setText("离线");
        }

    }

    /**
     * Picks the icon by bands: below 10 gives power0, 10 to 24 power1, 25 to 49 power2, 50 to 74
     * power3, 75 and up power4; for example 30 gives power2 and the text ends "30%".
     */
    void ShowBattery(int _Cap)
    {
        String Cap_Str = "门锁电量:" + _Cap + "%" ;

        int ResId = R.drawable.doorlock_icon_power0 ;
        if(_Cap < 10)
        {
            ResId = R.drawable.doorlock_icon_power0 ;
        }
        else if(_Cap < 25 )
        {
            ResId = R.drawable.doorlock_icon_power1 ;
        }
        else if(_Cap < 50 )
        {
            ResId = R.drawable.doorlock_icon_power2 ;
        }
        else if(_Cap < 75 )
        {
            ResId = R.drawable.doorlock_icon_power3 ;
        }
        else
        {
            ResId = R.drawable.doorlock_icon_power4 ;
        }

        mIvBattCap.setImageResource(ResId);
        mTvBattCap.setText(Cap_Str);
    }

    /**
     * Main-thread handler: the timer task and the gateway callback only send messages here, so all
     * view and dialog work happens on this thread; it always returns false.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case 0: {

                    mTvLockStatus.setText("已开锁");
                    mIsLockOpen = true ;

                    // Show the lock as closed again after 10 seconds
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTvLockStatus.setText("已关锁");
                            mIsLockOpen = false ;
                        }
                    }, 10000);

                    break;
                }

                case 1: {

                    // Message 1 comes from GwLogin's callback; arg1 is the gateway result, 0
                    // meaning success.
                    mLoadingDialog.close();

                    if(msg.arg1 == 0)
                    {
                       mIsLogin = true ;
                        ShowView();

                        // Runs the action saved before login and resets mToDo to 0 so it runs
                        // once.
                        if(1 == mToDo)
                        {
                            Intent intent = DoorlockCtrlActivity.BuildIntent(DoorLockActivity.this, mUid);
                            startActivityForResult(intent, 0);

                            mToDo = 0 ;
                        }
                        else if(2 == mToDo)
                        {
                            Intent intent = DoorlockAddTempPwdActivity.BuildIntent(DoorLockActivity.this, mDoorLockDevice.Dev) ;
                            startActivity(intent);

                            mToDo = 0 ;
                        }

                    }
                    else
                    {
                        // A failed login drops the pending action; the user's next tap calls
                        // GwLogin again.
                        Toast.makeText(DoorLockActivity.this,"无法连接到网关。",Toast.LENGTH_SHORT).show();

                        mToDo = 0 ;
                    }
                    break;
                }

                case 2: {

                    ShowView();

                    break;
                }

            }
            return false;
        }
    });

    /**
     * Sends one login request to the gateway that owns this lock, unless a login already
     * succeeded; the callback clears the in-progress flag and forwards the result as message 1.
     */
    void GwLogin()
    {
        if(mIsLogin)
        {
            return;
        }

        mLoadingDialog.show();

        mIsLoginProgress = true ;

        DoorLockApi.MsgLoginCmd Cmd = new DoorLockApi.MsgLoginCmd() ;

        Cmd.User = "admin";

        Cmd.Pwd = "GATEWAY_PASSWORD";

        DoorLockApi.getInstance().Login(mDoorLockDevice.Dev.getGwUid(), Cmd, new DoorLockApi.LoginRsp() {
            @Override
            public void OnResult(String _Uid, int _Result) {

                mIsLoginProgress = false ;

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = _Result;
                mHandler.sendMessage(msg);


            }
        });

    }


    /**
     * Runs on the Timer's thread and queries the status of this uid alone. A non-zero result or
     * null data changes nothing and sends no message. A non-empty "Data" array takes the first
     * entry's BattCap (optInt gives 0 when it is missing) and marks the lock online; an empty
     * array marks it offline. Either way message 2 then redraws.
     */
    class TimerTask60S extends TimerTask {
        @Override
        public void run() {
            List<String> UidList = new ArrayList<String>() ;
            UidList.add(mUid) ;

            DoorLockApi.getInstance().GetOnlineStatus(UidList, new DoorLockApi.GetOnlineStatusRsp() {
                @Override
                public void OnResult(int _Result, JSONObject _Data) {

                    if (_Result == 0) {
                        if (_Data != null) {

                            JSONArray DevList = new JSONArray() ;
                            DevList = _Data.optJSONArray("Data") ;

                            if(DevList.length() > 0)
                            {
                                JSONObject DevItem = DevList.optJSONObject(0) ;

                                mBattCap = DevItem.optInt("BattCap") ;

                               mIsOnline = true ;
                            }
                            else
                            {
                                mIsOnline = false ;
                            }

                            Message msg = new Message();
                            msg.what = 2;
                            msg.arg1 = _Result;
                            msg.obj = _Data;
                            mHandler.sendMessage(msg);

                        }
                    }

                }
            });
        }
    }

}
