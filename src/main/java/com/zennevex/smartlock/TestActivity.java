/*
 * Runs a repeated unlock test against one door lock, chosen from the user's device list by the uid
 * passed in the launching intent. While the activity is started it logs in to the lock's gateway
 * and retries on each failure. Pressing start reads a run count. Each unlock result then arrives
 * as a message on mHandler, which updates the success and failure counts and schedules the next
 * unlock after a delay. Stopping, the back key or the Back view clears the testing flag, so any
 * pending unlock does nothing.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;

public class TestActivity extends Activity {
    String mDoorLockUid;
    EditText mEtPwd;
    EditText mEtTestCnt;
    TextView mTvResult;
    View mBack;
    View mInfo;

    /**
     * Run counters: mTotalCnt is the requested number of unlocks, mCurCnt counts those sent so
     * far, and mSuccessCnt and mFailCnt are tallied from results in mHandler.
     */
    int mTotalCnt;
    int mCurCnt;
    int mSuccessCnt;
    int mFailCnt;
    LoadingDialog mLoadingDialog;
    Button mBtnStart;
    boolean mIsTesting = false;

    DeviceProto.DoorLockDev mDoorLockDev;

    /**
     * Builds the launch intent. The uid goes under the same extra key that GetIntent reads, so the
     * two must change together.
     */
    public static Intent BuildIntent(Context context, String Uid){
        Intent Intent = new Intent(context,TestActivity.class);
        Intent.putExtra("DoorLockUid", Uid);
        return Intent;
    }
    private void GetIntent() {
        mDoorLockUid = getIntent().getStringExtra("DoorLockUid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GetIntent();
        ViewInit();
        // Linear search of the shared device list. If no entry matches, mDoorLockDev stays null,
        // the activity finishes, and onStart then skips the login.
        for(DeviceProto.DoorLockDev Dev : UserInfo.getInstance().mDoorLockDevList){
            if(Dev.getUid().equals(mDoorLockUid)){
                mDoorLockDev = Dev;
                break;
            }
        }
        if(null==mDoorLockDev){
            Toast.makeText(TestActivity.this,"找不到门锁",Toast.LENGTH_SHORT).show();
            finish();
        }
        mLoadingDialog = new LoadingDialog(this, "正在连接锁，请稍候...");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(null!=mDoorLockDev){
            // mShow gates GwLogin, so the login retry loop in mHandler stops once onStop clears
            // it.
            mShow = true;
            GwLogin();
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
        mIsTesting = false;
        super.onBackPressed();
    }

    boolean mShow;
    // Marks the delayed unlocks, so that starting or stopping drops one left from the run before.
    final Object mUnLockToken = new Object();

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // what 0 carries an unlock result and what 1 a gateway login result, both with the
            // return code in arg1.
            switch (msg.what){
                case 0:
                {
                    mLoadingDialog.close();
                    // Codes 0 and 1 both raise mSuccessCnt; any other code counts as a failure.
                    if(0 == msg.arg1){
                        Toast.makeText(TestActivity.this, "开锁成功", Toast.LENGTH_LONG).show();
                        mSuccessCnt++;
                    } else if(1==msg.arg1){
                        Toast.makeText(TestActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                        mSuccessCnt++;
                    }else {
                        Toast.makeText(TestActivity.this, "通信失败", Toast.LENGTH_SHORT).show();
                        mFailCnt++;
                    }
                    mTvResult.setText(String.format("当前进行第%d次测试 成功:%d次 失败:%d次",mCurCnt,mSuccessCnt,mFailCnt));
                    // Each result schedules the next UnLock, 15 s after code 0 and 10 s otherwise.
                    // The runnable is tagged with mUnLockToken so the start button can cancel it,
                    // and UnLock itself ends the run once mCurCnt reaches mTotalCnt or mIsTesting
                    // is false.
                    if(msg.arg1 == 0){
                        mHandler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                UnLock();
                            }
                        }, mUnLockToken, SystemClock.uptimeMillis() + 15*1000);
                    }else {
                        mHandler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                UnLock();
                            }
                        }, mUnLockToken, SystemClock.uptimeMillis() + 10*1000);
                    }
                    break;
                }
                case 1:{
                    if(0 == msg.arg1){
                        Log.d("TAG","登录网关成功");
                    }else{
                        // A failed login retries at once, with no delay or limit, for as long as
                        // mShow is true.
                        GwLogin();
                    }
                }break;
                default:
                    break;
            }
            return false;
        }
    });

    void ViewInit(){
        mBack = findViewById(R.id.Back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsTesting = false;
                finish();
            }
        });
        mEtPwd = (EditText) findViewById(R.id.EtPwd);
        mEtTestCnt = (EditText) findViewById(R.id.EtTestCnt);
        mTvResult = (TextView) findViewById(R.id.TvResult);
        mBtnStart = (Button)findViewById(R.id.BtnStart);
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts and stops the run. The flag is flipped first, so the else
                // branch is the stop case.
                mIsTesting = !mIsTesting;
                if(mIsTesting){
                    try {
                        // Empty or non-numeric input throws here, which undoes the flip and leaves
                        // nothing sent.
                        mTotalCnt = Integer.valueOf(mEtTestCnt.getText().toString());
                    } catch (NumberFormatException e) {
                        mIsTesting = false;
                        Toast.makeText(TestActivity.this, "请输入测试次数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mCurCnt = 0;
                    mSuccessCnt=0;
                    mFailCnt=0;
                    mTvResult.setText("开始测试...");
                    mBtnStart.setText("停止");
                }else {
                    mTvResult.setText(String.format("总共进行第%d次测试 成功:%d次 失败:%d次",mCurCnt,mSuccessCnt,mFailCnt));
                    mBtnStart.setText("开始");
                }
                // Drops any unlock still pending from the earlier run, then calls UnLock. On start
                // this sends the first attempt; on stop it returns at once because mIsTesting is
                // false.
                mHandler.removeCallbacksAndMessages(mUnLockToken);
                UnLock();
            }
        });
    }
    void UnLock(){
        // mCurCnt is raised before the request, so it counts attempts sent. With mTotalCnt 3,
        // calls send attempts 1, 2 and 3, and the call scheduled after the third result returns
        // here without showing the dialog.
        if(mIsTesting && mCurCnt<mTotalCnt){
            mLoadingDialog.show();
            mCurCnt++;
        }else {
            return;
        }
        DoorLockApi.getInstance().NzUnlock(mDoorLockDev.getGwUid(),
                mDoorLockDev.getUid(), mEtPwd.getText().toString(), new DoorLockApi.NzUnlockRsp() {
                    @Override
                    public void OnResult(int nRet) {
                        // The result is handed to mHandler, which is bound to the thread that
                        // built the activity, so counters and views change only inside
                        // handleMessage.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = nRet;
                        mHandler.sendMessage(msg);
                    }
                });

    }

    void GwLogin(){
        if(!mShow){
            return;
        }
        // Login uses fixed credentials, and its return code comes back as a what 1 message.
        DoorLockApi.MsgLoginCmd Cmd = new DoorLockApi.MsgLoginCmd();
        Cmd.User = "admin";
        Cmd.Pwd = "GATEWAY_PASSWORD";
        DoorLockApi.getInstance().Login(mDoorLockDev.getGwUid(), Cmd, new DoorLockApi.LoginRsp() {
            @Override
            public void OnResult(String msg, int nRet) {
                Message Msg = new Message();
                Msg.what = 1;
                Msg.arg1 = nRet;
                mHandler.sendMessage(Msg);
            }
        });
    }
}
